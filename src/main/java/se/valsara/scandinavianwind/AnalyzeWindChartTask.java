/*
 * Runs GetWindChart for one spot on a background thread, passing the same wsi that later gets the
 * result. On the main thread it saves the service state first, then hands WindChartDone the chart
 * and the spot's time stamp, which is read after the chart was built.
 */
package se.valsara.scandinavianwind;

import android.os.AsyncTask;

import org.afree.chart.AFreeChart;

/**
 * Builds a spot's wind chart off the main thread; progress goes to the caller as it comes, the
 * chart and its time stamp on the main thread.
 */
class AnalyzeWindChartTask extends AsyncTask<Void,Void,AFreeChart> {
	private WindSpot ws;
	private WindServiceInterface wsi;
	private WindService service;

	public AnalyzeWindChartTask(WindSpot ws, WindServiceInterface wsi, WindService service) {
		this.ws = ws;
		this.wsi = wsi;
		this.service = service;
	}

	@Override
	protected AFreeChart doInBackground(Void... voids) {
		return ws.GetWindChart(wsi);
	}

	@Override
	protected void onPostExecute(AFreeChart chart) {
		// The measurements are stored with the spot settings, so a restart shows them.
		service.saveState();
		wsi.WindChartDone(chart, ws.GetTimeStamp());
	}
}
