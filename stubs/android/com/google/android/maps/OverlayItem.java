/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: one marker of
 * an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	/** This stand-in shows no title or snippet. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		// Title and snippet are dropped here, whereas Google Maps v1 keeps them for getTitle and
		// getSnippet.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
