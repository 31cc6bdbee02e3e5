/*
 * Forwards every push broadcast to WindService as a start intent that carries all the original
 * extras. Any action other than REGISTRATION is passed on as a message.
 */
package se.valsara.scandinavianwind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the phone's push broadcasts to WindService: a registration as c2dmregister, a message as
 * c2dmmessage, with their extras.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())
				? "se.valsara.scandinavianwind.c2dmregister" : "se.valsara.scandinavianwind.c2dmmessage";
		Intent windintent = new Intent(action, null, context, WindService.class);
		// Copying the extras lets the service read registration_id or message from the new intent.
		windintent.putExtras(intent);
		context.startService(windintent);
	}
}
