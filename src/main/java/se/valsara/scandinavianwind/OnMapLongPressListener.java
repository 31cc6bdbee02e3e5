/*
 * Callback for a long press on a MapView, given the pressed point and the view.
 */
package se.valsara.scandinavianwind;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

//Interface for the longclick on touch
interface OnMapLongPressListener {
	public void onMapLongPress(GeoPoint p, MapView mapview);
}
