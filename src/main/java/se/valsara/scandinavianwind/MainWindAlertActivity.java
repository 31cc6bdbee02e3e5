/*
 * Shows the user's chosen wind spots as a list of WindSpotView rows, rebuilt on every resume and
 * whenever either of two preference stores changes. onCreate registers this activity as a listener
 * on both the app's named settings and the default preferences. It binds WindService only long
 * enough to hide its notifications, and shows the about dialog once per intro version. Tapping a
 * row opens WindSpotActivity for that spot, and the menu leads to adding spots, to settings or to
 * the about dialog. onDestroy unregisters from the same two stores.
 */
package se.valsara.scandinavianwind;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class MainWindAlertActivity extends SherlockActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	//UI
	static int WS_ID = 0x1001;
	
	//From service
	WindService service = null;
	
	//Display metrics
	private DisplayMetrics displaymetrics = null; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		displaymetrics = new DisplayMetrics();
		// Filled once here and handed to each WindSpotView in showSpots, so the rows are sized
		// from this screen's metrics.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		WindApp app = (WindApp)getApplication();
		SharedPreferences sp = app.getSharedPreferences(app.WS_SETTINGS_NAME,Context.MODE_PRIVATE);
		// A change in either store, whatever the key, rebuilds the whole spot list through
		// onSharedPreferenceChanged.
		sp.registerOnSharedPreferenceChangeListener(this);
		
		// From here sp is the default store, which is also where the intro dialog version below is
		// read and written.
		sp= PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);

		//Start the service.
		bindService(new Intent(this,WindService.class), sc, Context.BIND_AUTO_CREATE);

		//Kolla om vi har visat popuppen eller ej
		if(sp.getInt("introdialogversion", 0)<2){
			// Runs when the stored version is below 2, including the first launch, when the key is
			// missing and reads as 0; storing 2 keeps it from showing again.
			onAbout();
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("introdialogversion",2);
			edit.commit();
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		WindApp app = (WindApp)getApplication();
		app.getSharedPreferences(app.WS_SETTINGS_NAME,Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	//Get settings
    	WindApp app = (WindApp)getApplication();
    	ArrayList<WindSpotSetting> myspots = app.getWindSpotSettings();
    	
    	//Kolla om vi har spots eller ej.
    	TextView addhintview = (TextView)findViewById(R.id.addHintTextView);
    	// With no spots saved the hint to add one is shown; showSpots still runs and leaves the
    	// container empty.
    	if(myspots.size()==0){
    		addhintview.setVisibility(View.VISIBLE);
    	}
    	else{
    		addhintview.setVisibility(View.GONE);
    	}
        
        //Skapa ett antal windviews
        showSpots(myspots);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		WindApp app = (WindApp)getApplication();
		ArrayList<WindSpotSetting> myspots = app.getWindSpotSettings();
    	// Rereads the full settings list and rebuilds every row, even when the changed key has
    	// nothing to do with spots.
    	showSpots(myspots);
	}

	/**
	 * Clears the container and adds one WindSpotView for each setting whose id resolves through
	 * app.getWindSpot; settings that resolve to null are skipped. The index given to each view is
	 * its position t in the settings list, while pos counts only the rows actually added. So with
	 * settings A, a missing B and C, the views get indices 0 and 2 but sit at container slots 0
	 * and 1.
	 */
	private void showSpots(ArrayList<WindSpotSetting> spots){
		ArrayList<WindSpotView> windspotviews = new ArrayList<WindSpotView>();
		
    	WindApp app = (WindApp)getApplication();
    	
    	//Tabellayout
    	ViewGroup vg = (ViewGroup)findViewById(R.id.spotLayout);
    	vg.removeAllViews();
    	// One params object with a 10 pixel bottom margin is shared by every row.
    	ViewGroup.LayoutParams lp = new TableLayout.LayoutParams(this,null);
		((TableLayout.LayoutParams)lp).setMargins(0,0,0,10);

		int pos=0;
    	for(int t=0;t<spots.size();t++){
    		WindSpot ws = app.getWindSpot(spots.get(t).id);
    		if(ws!=null){
    			//Lägg till denna view
    			WindSpotView wsv = new WindSpotView(app,ws,t,spots.get(t).isclosest);
    			wsv.setId(WS_ID);
    			wsv.setOnClickListener(this);
    			wsv.setDisplayMetrics(displaymetrics);
    			windspotviews.add(wsv);

    			//Add this view to tablelayout
    			vg.addView(wsv,pos,lp);
    			pos++;
    		}
    	}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId()==R.id.menu_addspot){
    		Intent myIntent = new Intent(this, WindSpotsActivity.class);
    		startActivity(myIntent);
    	}
    	else if(item.getItemId()==R.id.menu_settings){
    		Intent myIntent = new Intent(this, SettingsActivity.class);
    		startActivity(myIntent);
    	}
    	else if(item.getItemId()==R.id.menu_about){
    		onAbout();
    	}
        // All three items fall through to the superclass, so its result is returned rather than
        // true.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the about text by string concatenation and shows it in a dialog whose single OK
     * button only dismisses it.
     */
    public void onAbout(){
    	//Om-dialog. Visa copyright-tillstånd från DMI.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  String msg = "Copyright © 2012-2014 Erik Varden";
		  msg+="\n\nWind data is fetched from images at Danish Metrological Institute http://www.dmi.dk and consumes about 10 Mbyte data per day when notifications or a widget is enabled.";
		  msg+="\n\nContact: windapp@author.example";
		  
		  builder.setMessage(msg).setTitle(getString(R.string.about)).setNeutralButton("OK", null);
		  AlertDialog dialog = builder.create();
		  dialog.show();
    }
    
    
	@Override
	public void onClick(View v) {
		//Vi har tryckt på någon windsspot. 
		if(v.getId()==WS_ID){
			WindSpotView wsview = (WindSpotView)v;
			//Ladda in activityn WindSpotActivity med denna spot.
			Intent myIntent = new Intent("se.valsara.scandinavianwind.showspot",Uri.parse("spot://"+Uri.encode(""+wsview.getWindSpot().getId())+"/"+wsview.getIndex()),this,WindSpotActivity.class);
			startActivity(myIntent);		}
	}
	
	//Listener to the service
	private ServiceConnection sc = new ServiceConnection(){	 
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {
			// The binder is cast to WindService.WindBinder to reach the service object directly.
			MainWindAlertActivity.this.service = ((WindService.WindBinder) service).getService();
			//Hide any notifications in the notification bar.
			MainWindAlertActivity.this.service.hideNotifications();
			// The binding exists only to make the one call above, so it is released at once.
			unbindService(MainWindAlertActivity.this.sc);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops the reference when the connection is lost.
			MainWindAlertActivity.this.service = null;
		} 
			
	}; 
	
}
