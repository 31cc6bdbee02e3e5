/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: drawing that a
 * CategoryPlot adds over its data.
 */
package org.afree.chart.annotations;

import android.graphics.Canvas;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.graphics.geom.RectShape;

public interface CategoryAnnotation {
	void draw(Canvas canvas, CategoryPlot plot, RectShape dataArea, CategoryAxis domainAxis, ValueAxis rangeAxis);
}
