/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: a value axis
 * with ticks at round numbers.
 */
package org.afree.chart.axis;

public class NumberAxis extends ValueAxis {

	public NumberAxis(String label) {
		super(label);
	}

	/** The tick step: 1, 2 or 5 times a power of ten, giving at most about six ticks. */
	public double tickUnit() {
		double raw = (upper - lower) / 6;
		double step = Math.pow(10, Math.floor(Math.log10(raw)));
		for (double m : new double[] { 1, 2, 5, 10 })
			if (m * step >= raw)
				return m * step;
		return 10 * step;
	}
}
