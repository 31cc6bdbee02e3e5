/*
 * Lets the user review a wind spot passed in the launching intent's URI, see it marked on a map,
 * name it and save it. onStart rebuilds the WindSpot and the map marker from the URI each time the
 * screen becomes visible. The add item in the menu then branches on the spot id. A negative id is
 * a new spot of the user's own, stored locally and optionally posted to the server. Any other id
 * is a server spot that the user either activates or deletes through ModifyWindSpotTask. Either
 * way the activity finishes once the user answers the dialog.
 */
package se.valsara.scandinavianwind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class NewWindSpotActivity extends SherlockMapActivity implements View.OnClickListener {

	private WindSpotView wsv;
	private DisplayMetrics displaymetrics = null; 
	private WindSpot ws = null;
	
	List<Overlay> mapOverlays;
	Drawable drawable;
	
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is shown on this map.
		return false;
	}
	public void addWindSpotSetting(WindSpotSetting ws){
		WindApp app = (WindApp)getApplication();
		app.addWindSpotSetting(ws);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newwindspot);

		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
		wsv = (WindSpotView)findViewById(R.id.newWindSpotView);
		wsv.setDisplayMetrics(displaymetrics);
	}

	/**
	 * Removes by position in the app's list and writes the whole list back; pos must be a valid
	 * index or remove throws.
	 */
	public void removeWindSpotSetting(int pos){
		WindApp app = (WindApp)getApplication();
		ArrayList<WindSpotSetting> spots = app.getWindSpotSettings();
		spots.remove(pos);
		app.setWindSpotSettings(spots);
	}

	@Override
	public void onClick(View v) {
	}
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.newwindspot, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId()==R.id.menu_addspot){
    		//Lagg till spot!
    		final EditText et = (EditText)findViewById(R.id.windSpotNameText);
    		final String name = et.getText().toString();

    		//Lägg till denna i appen!
    		final WindApp app = (WindApp)getApplication();
    		// A negative id marks a spot the server does not know yet, so it is posted as new;
    		// other ids address an existing server spot.
    		if(ws.getId()<0){
    			final WindSpotSetting wss = new WindSpotSetting(name);
    			wss.setOwnSpot(true);	
    			wss.setPosition(ws.getLat(),ws.getLon());
    			// The setting is saved locally before the dialog appears, so it stays saved
    			// whichever button is chosen; the dialog only decides whether it is also posted.
    			app.addWindSpotSetting(wss);
    			
    			//Lägg till alternativet att lägga ut spotten på internet!
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Would you like to submit this wind spot for others to use?").setTitle(name)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Lägg till spotten.
			    		new PostWindSpotTask(app,name,wss.lat,wss.lon).execute();
						NewWindSpotActivity.this.finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NewWindSpotActivity.this.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
    		}
    		else{
    			//Berätta vad som är nu och ändra status.
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Would you like to activate this wind spot? (If 'no' it gets deleted)").setTitle(name)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			    		// Both answers send the same modify request and differ only in the status
			    		// string; this branch adds no local setting.
			    		new ModifyWindSpotTask(app,ws.getId(),name,"active").execute();
						NewWindSpotActivity.this.finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//remove spot.
			    		new ModifyWindSpotTask(app,ws.getId(),name,"deleted").execute();
						NewWindSpotActivity.this.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
    		}
    	}
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onStart(){
        super.onStart();

        Intent intent = getIntent();
		WindApp app = (WindApp)getApplication();

		Uri uri = intent.getData();
		if(uri!=null){
			// The host gives the name, and the first three path segments give latitude, longitude
			// and id in that order. A host of newspot with path /57.7/11.9/-1 yields a new spot at
			// 57.7, 11.9 with id -1. Missing or non-numeric segments throw.
			String name = uri.getHost();
			List<String> params = uri.getPathSegments();
			double lat = Double.parseDouble(params.get(0));
			double lon = Double.parseDouble(params.get(1));
			int id = Integer.parseInt(params.get(2));
        
			ArrayList<WindMap> windmaps = app.getWindMaps();
			ws = new WindSpot(id,name,lat,lon,windmaps);
			wsv.setWindSpot(ws);
        
			// The placeholder name newspot is never copied in, so the field stays blank for a new
			// spot.
			EditText et = (EditText)findViewById(R.id.windSpotNameText);
			// Kept on a return to the screen, so that a typed name stays.
			if(!name.equals("newspot") && et.length()==0) et.setText(name);
		
			//Get the map view and mark the spot on it
			MapView mv = (MapView)findViewById(R.id.newWindMapView);
			MapController mc = mv.getController();
			mapOverlays = mv.getOverlays();
			// onStart runs again on every return to the screen, so old overlays are cleared first
			// to avoid stacking markers.
			mapOverlays.clear();
			drawable = getResources().getDrawable(R.drawable.spotmarker);
			SpotItemizedOverlay itemizedOverlay = new SpotItemizedOverlay(drawable);
			
			// Same microdegree scaling as for the map lines: degrees times 1E6, truncated to an
			// int.
			GeoPoint point = new GeoPoint((int)(ws.getLat()*1E6), (int)(ws.getLon()*1E6));
			OverlayItem overlayitem = new OverlayItem(point, ws.getName(), "");
			itemizedOverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlay);
        
			mc.animateTo(point);
			// The map pans smoothly to the marker and uses a fixed zoom level.
			mc.setZoom(10);
		}
        
	}

}
