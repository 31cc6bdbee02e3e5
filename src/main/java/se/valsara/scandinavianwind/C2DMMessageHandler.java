/*
 * C2DMHandler calls this with every push intent it is given, once per added handler.
 */
package se.valsara.scandinavianwind;

import android.content.Intent;

/**
 * Callback that receives push messages.
 */
public interface C2DMMessageHandler {
	void onC2DMMessage(Intent intent);
}
