/*
 * Draws a wind chart for one spot into a bitmap and places it, with the spot name and a tap
 * action, into a home-screen widget. For a closest-spot widget, update refreshes the location and,
 * if the stored spot list is more than a day old, first fetches a new list; onWindSpotList then
 * resumes the same path. updateWindSpot sets annotations and sun times on the spot and passes this
 * widget to the service as the chart callback. WindChartDone renders the chart at a fixed widget
 * size and pushes the views through AppWidgetManager.
 */
package se.valsara.scandinavianwind;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.afree.chart.AFreeChart;
import org.afree.graphics.geom.RectShape;

// generate bitmap and set as widget image...
public class WindWidget implements WindServiceInterface, WindSpotListHandler {
	private int widgetid = -1;
	private Context context = null;
	private WindSpot ws = null;
	private WindService windservice = null;
	/**
	 * When true, the spot is replaced by the service's current closest spot on every update.
	 */
	private boolean isclosest = false;
	
	public WindWidget(Context context, int appWidgetId, WindSpot ws, boolean isclosest, WindService windservice) {
		this.widgetid = appWidgetId;
		this.context = context;
		this.ws = ws;
		this.isclosest = isclosest;
		this.windservice = windservice;
	}
	
	public void setWindSpot(WindSpot ws) {
		this.ws = ws;
	}

	
	// TODO: private?
	public void update() {
		WindApp app = (WindApp) windservice.getApplication();
		boolean windspotfound = true;
		if (isclosest) {
			windservice.updateLocation();
			if (app.getWindSpotsAge() > 86400000L) {
				// if this is the closest spot and the spot list is older than a day, get wind spots first
				GetWindSpotListTask getwindspotlist = new GetWindSpotListTask(this, app);
				getwindspotlist.execute();
				// Rendering is deferred: the task gets this widget as its WindSpotListHandler, and
				// onWindSpotList finishes the update.
				windspotfound = false;
			}
		}

		if (windspotfound) {
			updateWindSpot();
		}
	} // update()

	@Override
	public void onWindSpotList(ArrayList<WindSpot> wss) {
		// Stored first: updateWindSpot reads the closest spot from the service again.
		((WindApp) windservice.getApplication()).updateWindSpots(wss);
		updateWindSpot();
	} // onWindSpotList()

	public void updateWindSpot() {
		// Annotations default to on when the preference has never been set.
		boolean annotations = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("windchartannotations", true);
		if (isclosest)
			ws = windservice.getClosestWindSpot();

		ws.setWindAnnotations(annotations);
		ws.setSunTimes(windservice.calcSunTimes(ws.getLat(), ws.getLon()));
		// This widget is passed as the WindServiceInterface, so the chart result arrives in
		// WindChartDone.
		windservice.AnalyzeWindChart(ws, this);
	} // updateWindSpot()

	
	
	@Override
	public void WindChartDone(AFreeChart c, WindTimeStamp wts) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);       
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		// map dp to gridcolumns & grid rows:
		int w = (int)((dm.densityDpi * 4 * 74 * 1.1) / 160.0);
		int h = (int)((dm.densityDpi * 2 * 74 * 1.1) / 160.0);
		
		Log.d("LBWS", "W" + w + " H" + h);
		
		// If there is no chart, or the size rounds to zero, the widget keeps its previous content.
		if (w > 0 && h > 0 && c != null) {
			ws.setChartFontSize(c, dm.density);
			
			RectShape rs = new RectShape(0,0,(double)w,(double)h);
			
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bm);
	        c.draw(canvas, rs);
			
			remoteViews.setImageViewBitmap(R.id.widgetWindSpotImage, bm);
			String name = "";
			if (isclosest)
				name += "Closest Spot: ";
			name += ws.getName();
			remoteViews.setTextViewText(R.id.widgetWindSpotName, name);
			Intent intent = new Intent(context, MainWindAlertActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every widget,
			// and each update refreshes it.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			        intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widgetWindSpotImage, pendingIntent);
			
			appWidgetManager.updateAppWidget(widgetid, remoteViews);
		}
	} // WindChartDone()

	@Override
	public void WindChartProgress(int p) {
	}
}
