/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a plain view
 * with no map tiles that keeps a centre and zoom, draws its overlays and hands touches and taps to
 * them, the topmost first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/** This stand-in draws no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(170, 211, 223));
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, true);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> top = new ArrayList<Overlay>(overlays);
		for (int i = top.size() - 1; i >= 0; i--)
			if (top.get(i).onTouchEvent(e, this))
				return true;
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
			for (int i = top.size() - 1; i >= 0; i--)
				if (top.get(i).onTap(p, this))
					return true;
		}
		// A drag never pans the map in this stub, unlike Google Maps v1, where dragging moves the
		// centre.
		super.onTouchEvent(e);
		return true;
	}
}
