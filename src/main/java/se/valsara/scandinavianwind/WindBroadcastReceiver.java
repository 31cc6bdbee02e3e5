/*
 * On any broadcast it receives, starts WindService with the checkwind action unless the
 * windalertservice preference is false; a missing preference counts as enabled.
 */
package se.valsara.scandinavianwind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WindBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean servicestarted = sharedPreferences.getBoolean("windalertservice", true);
		if (servicestarted) {
			// The explicit component ensures only WindService receives this intent.
			Intent windintent = new Intent("se.valsara.scandinavianwind.checkwind", null, context, WindService.class);
			context.startService(windintent);
		}
	}

}
