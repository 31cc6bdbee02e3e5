/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: an axis label
 * and the fonts of the label and the ticks.
 */
package org.afree.chart.axis;

import android.graphics.Paint;

import org.afree.graphics.geom.Font;

public abstract class Axis {
	public final String label;
	private Font labelFont = new Font("SansSerif", 0, 12);
	private Font tickLabelFont = new Font("SansSerif", 0, 10);

	protected Axis(String label) {
		this.label = label;
	}

	public void setLabelFont(Font font) {
		labelFont = font;
	}

	public void setTickLabelFont(Font font) {
		tickLabelFont = font;
	}

	/** A paint for the label in its font. */
	public Paint labelFont(int color) {
		return labelFont.paint(color);
	}

	/** A paint for the tick labels in their font. */
	public Paint tickLabelFont(int color) {
		return tickLabelFont.paint(color);
	}
}
