/*
 * Feeds every touch on the map to a GestureDetector. Its long-press callback turns the touch's
 * pixel position into a map point through the view's current projection.
 */
package se.valsara.scandinavianwind;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Hands a long press on the map to the listener with the pressed point; other touches go on to the
 * map.
 */
class MapGestureDetectorOverlay extends Overlay {
	private GestureDetector detector;

	public MapGestureDetectorOverlay(final OnMapLongPressListener listener, final MapView mapview) {
		detector = new GestureDetector(mapview.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				listener.onMapLongPress(mapview.getProjection().fromPixels((int)e.getX(), (int)e.getY()), mapview);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapview) {
		detector.onTouchEvent(e);
		// Returning false leaves the event unconsumed, so panning and taps keep working while
		// presses are watched.
		return false;
	}
}
