/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: only vertical
 * plots, values upward.
 */
package org.afree.chart.plot;

public enum PlotOrientation {
	VERTICAL
}
