/*
 * Callbacks for chart work: percent progress, then the finished chart and stamp.
 */
package se.valsara.scandinavianwind;

import org.afree.chart.AFreeChart;

public interface WindServiceInterface {

  public void WindChartProgress(int progress);
	public void WindChartDone(AFreeChart chart,WindTimeStamp wts);
}
