package se.valsara.scandinavianwind;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * The server's spots on the map: tapping an active spot adds it to my spots, tapping a new spot
 * opens it for review; either way the map closes.
 */
class WindItemizedOverlay extends SpotItemizedOverlay {
	private WindSpotsActivity activity;

	public WindItemizedOverlay(Drawable defaultMarker, WindSpotsActivity activity) {
		super(defaultMarker);
		this.activity = activity;
	}

	@Override
	protected boolean onTap(int index) {
		WindOverlayItem item = (WindOverlayItem)createItem(index);
		WindSpot ws = ((WindApp)activity.getApplication()).getWindSpot(item.getId());
		if (item.getStatus().equals("new")) {
			Intent myIntent = new Intent("se.valsara.scandinavianwind.newspot",
					Uri.parse("spot://" + Uri.encode(ws.getName()) + "/" + ws.getLat() + "/" + ws.getLon() + "/" + ws.getId()),
					activity, NewWindSpotActivity.class);
			activity.startActivity(myIntent);
		}
		else {
			WindSpotSetting wss = new WindSpotSetting(ws.getName());
			wss.setId(ws.getId());
			activity.addWindSpotSetting(wss);
		}
		activity.finish();
		return true;
	}
}
