/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: an axis of
 * values between a lower and an upper bound, drawn upward along the left edge.
 */
package org.afree.chart.axis;

import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public abstract class ValueAxis extends Axis {
	public double lower = 0, upper = 1;

	protected ValueAxis(String label) {
		super(label);
	}

	public void setRange(double lower, double upper) {
		// Nothing here checks that lower is below upper, whereas the library's setRange throws on
		// an empty or inverted range.
		this.lower = lower;
		this.upper = upper;
	}

	/** The y pixel of a value in the area; the stand-in's value axis is always on the left. */
	public double valueToJava2D(double value, RectShape area, RectangleEdge edge) {
		return area.getMaxY() - (value - lower) / (upper - lower) * area.getHeight();
	}
}
