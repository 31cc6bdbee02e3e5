/*
 * On any broadcast, starts WindService with the checkwind action when the windalertservice
 * preference is true or unset, and does nothing when the preference is false.
 */
package se.valsara.scandinavianwind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WindCheckReceiver extends BroadcastReceiver {

    WindService service;
	
    @Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean servicestarted = sharedPreferences.getBoolean("windalertservice", true);
		if (servicestarted) {
			// Passing the WindService class makes the intent explicit, so it starts only that
			// service.
			Intent windintent = new Intent("se.valsara.scandinavianwind.checkwind", null, context, WindService.class);
			context.startService(windintent);
		}
	}


}
