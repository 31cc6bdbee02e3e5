/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: draws one
 * marker per item and reports a tap on a marker by the item's index.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Bounds the marker so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items from createItem after they change. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	/** Marker bounds around the item's point on the screen. */
	private Rect markerBounds(Item item, MapView mapView) {
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		Rect r = new Rect(marker.getBounds());
		r.offset(p.x, p.y);
		return r;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No marker shadow is drawn on the shadow pass here, unlike Google Maps v1, which draws
		// each marker's shadow there.
		if (shadow)
			return;
		Rect bounds = marker.copyBounds();
		for (Item item : items) {
			marker.setBounds(markerBounds(item, mapView));
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--)
			if (markerBounds(items.get(i), mapView).contains(tap.x, tap.y))
				return onTap(i);
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
