/*
 * Lets the user choose which saved wind spot a newly placed widget shows. onStart reads the widget
 * id and sets a cancelled result in advance, so leaving without a choice does not add the widget.
 * The spot list is rebuilt in onResume and whenever the settings preferences change. onClick
 * stores the choice under keys that end in the widget id, renders the widget once through
 * WindWidget using the bound service, and then returns RESULT_OK.
 */
package se.valsara.scandinavianwind;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class WindWidgetConfigureActivity extends SherlockActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * One shared id is set on every spot view, so onClick can tell spot taps apart from other
	 * views.
	 */
	static int WS_ID = 0x00001001; // 4097
	WindService service = null;
	private DisplayMetrics displaymetrics = null;
	/**
	 * Stays -1 when the launching intent has no extras.
	 */
	private int appWidgetId = -1;
	private AppWidgetManager appWidgetManager = null;
	
	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			service = ((WindService.WindBinder)iservice).getService();
			service.hideNotifications();
		}
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        WindApp app = (WindApp) getApplication();
        SharedPreferences sp = app.getSharedPreferences(app.WS_SETTINGS_NAME , MODE_PRIVATE);
        // This is the same preferences file that onClick writes to, so saving a choice also
        // triggers a rebuild of the list just before the activity finishes.
        sp.registerOnSharedPreferenceChangeListener(this);
        
    	Intent startservice = new Intent(this, WindService.class);
    	// Binding is asynchronous, so service stays null until onServiceConnected. onClick hands
    	// it to WindWidget, which dereferences it, so a tap before then is ignored.
    	bindService(startservice, sc, BIND_AUTO_CREATE);
	} // onCreate()

	@Override
	public void onResume() {
		super.onResume();
        
        WindApp app = (WindApp) getApplication();
        ArrayList<WindSpotSetting> myspots = app.getWindSpotSettings();
        
        TextView addHintView = (TextView)findViewById(R.id.addHintTextView);
        
        // The hint asking the user to add spots shows only while no spots are saved.
        if (myspots.size() == 0)
			addHintView.setVisibility(View.VISIBLE);
		else
			addHintView.setVisibility(View.GONE);
        
        showSpots(myspots);
	} // onResume()

	public void onDestroy() {
		// Paired with the bindService and the listener registration in onCreate.
		unbindService(sc);
		WindApp app = (WindApp) getApplication();
		app.getSharedPreferences(app.WS_SETTINGS_NAME , MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	// Falls back to INVALID_APPWIDGET_ID when the extras lack the widget id.
        	appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        appWidgetManager = AppWidgetManager.getInstance(this);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Cancelled is the result until a spot is tapped, which covers the back button and a
        // dismissed dialog.
        setResult(RESULT_CANCELED, resultValue);
    } // onStart()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.widgetconfigure, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    	// get spots list from scratch & show:
    	WindApp app = (WindApp) getApplication();
    	ArrayList<WindSpotSetting> myspots = app.getWindSpotSettings();
    	showSpots(myspots);
	} // onSharedPreferenceChanged()

	private void showSpots(ArrayList<WindSpotSetting> spots) {
		ArrayList<WindSpotView> windspotviews = new ArrayList<WindSpotView>();
		WindApp app = (WindApp) getApplication();

		ViewGroup vg = (ViewGroup) this.findViewById(R.id.spotLayout);
		// Cleared first, because this runs on every resume and every preference change.
		vg.removeAllViews();
        
        // One layout parameter object with a 10-pixel bottom margin is shared by all spot views.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(this, null);
        lp.setMargins(0,0,0,10);
        
        int pos = 0;
        for (int t = 0; t < spots.size(); t++) {
	        WindSpot ws = app.getWindSpot(spots.get(t).id);
	        // Settings whose id has no matching WindSpot are skipped. pos counts only the added
	        // views, while t keeps the index in the settings list. With three settings where the
	        // second is missing, the views go to positions 0 and 1, with indexes 0 and 2.
	        if (ws != null) {
		        WindSpotView wsv = new WindSpotView(app, ws, t, spots.get(t).isclosest);
		        wsv.setId(WS_ID);
		        wsv.setOnClickListener(this);
		        wsv.setDisplayMetrics(displaymetrics);
		        windspotviews.add(wsv);
		        vg.addView(wsv, pos, lp);
		        pos++;
	        }
		} // for all spotids we need to have
	} // showSpots()
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The spot picker is opened on top of this activity. Returning to it calls onResume, which
		// rebuilds the list.
		if (item.getItemId() == R.id.menu_addspot) {
				Intent myIntent = new Intent(WindWidgetConfigureActivity.this, WindSpotsActivity.class);
				startActivity(myIntent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == WS_ID && service != null) {
			// save this wind spot as selected for the widget:
			WindSpotView wsview = (WindSpotView)v;
			WindApp app = (WindApp) getApplication();
			SharedPreferences sp = app.getSharedPreferences(app.WS_SETTINGS_NAME , MODE_PRIVATE);
	        SharedPreferences.Editor edit = sp.edit();
	        // Keys are suffixed with the widget id, for example "widgetWindId42", so several
	        // widgets can each keep their own spot.
	        edit.putInt("widgetWindId" + appWidgetId, wsview.getWindSpot().getId());
	        edit.putBoolean("widgetIsClosest" + appWidgetId, wsview.getIsClosest());
	        // commit writes synchronously, so the choice is already stored before the widget is
	        // drawn below.
	        edit.commit();
	        // The activity serves as the widget's Context. Rendering continues through the service
	        // callbacks even after finish().
	        WindWidget ww = new WindWidget(this, appWidgetId, wsview.getWindSpot(), wsview.getIsClosest(), service);
	        ww.update();
	        
	        // finish dialog
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        setResult(RESULT_OK, resultValue);
	        finish(); 
		}
	} // onClick()
}
