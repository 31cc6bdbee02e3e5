/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: categories
 * side by side along the bottom, in equal widths between the lower and upper margins.
 */
package org.afree.chart.axis;

import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class CategoryAxis extends Axis {
	private double lowerMargin = 0.05, upperMargin = 0.05;
	private float maxLabelWidthRatio = 0;

	public CategoryAxis(String label) {
		super(label);
	}

	public void setLowerMargin(double margin) {
		lowerMargin = margin;
	}

	public void setUpperMargin(double margin) {
		upperMargin = margin;
	}

	/** A tick label may be this many category widths wide; 0 means one. */
	public void setMaximumCategoryLabelWidthRatio(float ratio) {
		maxLabelWidthRatio = ratio;
	}

	public float getMaximumCategoryLabelWidthRatio() {
		// Gives 1 for a stored ratio of 0 or less, unlike the library, whose getter returns the
		// stored ratio, which is 0 by default.
		return maxLabelWidthRatio > 0 ? maxLabelWidthRatio : 1;
	}

	/** The x pixel of the category's middle in the area. */
	public double getCategoryMiddle(int category, int categoryCount, RectShape area, RectangleEdge edge) {
		double start = area.getMinX() + lowerMargin * area.getWidth();
		double width = area.getWidth() * (1 - lowerMargin - upperMargin) / categoryCount;
		return start + (category + 0.5) * width;
	}
}
