/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: moves a
 * MapView's centre and zoom at once.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// Jumps at once here, whereas Google Maps v1 animates the pan.
		mapView.center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
	}
}
