/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: makes charts.
 */
package org.afree.chart;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.category.DefaultCategoryDataset;

public class ChartFactory {

	/** A line per dataset row over its columns. This stand-in draws no title, legend, tool tips or links. */
	public static AFreeChart createLineChart(String title, String categoryAxisLabel, String valueAxisLabel,
			DefaultCategoryDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
		// Orientation goes unused and the value axis keeps 0 to 1 until setRange, whereas the
		// library's fits its range to the data.
		return new AFreeChart(new CategoryPlot(dataset, new CategoryAxis(categoryAxisLabel), new NumberAxis(valueAxisLabel)));
	}
}
