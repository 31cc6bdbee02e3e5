/*
 * Draws nothing itself. Each update passes all the given widget ids to WindService in one start
 * intent, so the service handles them together.
 */
package se.valsara.scandinavianwind;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: an update hands the widget ids to WindService, which draws each
 * widget's spot.
 */
public class WindWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent("se.valsara.scandinavianwind.updatewidgets", null, context, WindService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
}
