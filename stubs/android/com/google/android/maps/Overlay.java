/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a layer that
 * MapView draws and hands touches and taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Called twice per frame, first with shadow true. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True consumes the event. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** True consumes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
