/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: a rectangle in
 * canvas pixels.
 */
package org.afree.graphics.geom;

public class RectShape {
	private final float x, y, width, height;

	public RectShape(double x, double y, double width, double height) {
		this.x = (float) x;
		this.y = (float) y;
		this.width = (float) width;
		this.height = (float) height;
	}

	public float getMinX() {
		return x;
	}

	public float getMaxX() {
		return x + width;
	}

	public float getMinY() {
		return y;
	}

	public float getMaxY() {
		return y + height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
