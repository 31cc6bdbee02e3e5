/*
 * Shows one wind spot chosen by a URI in the launching intent, with a map marker, a minimum-wind
 * seek bar, eight wind direction toggles and a chat list. onCreate wires the listeners and binds
 * to WindService. onStart reads the spot id and settings index from the URI and loads the matching
 * WindSpotSetting into wss, which the seek bar and direction buttons then edit before the settings
 * list is set back on WindApp. onStart and onServiceConnected each register this activity with the
 * C2DM handler for the spot, and whichever runs once both the spot id and the handler are known
 * does the registering. Chat messages are fetched by ChatMessagesTask on start, on pushed messages
 * while visible, and after a post; each task gets this activity as its handler, and
 * onChatMessagesUpdated rebuilds the list.
 */
package se.valsara.scandinavianwind;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WindSpotActivity extends SherlockMapActivity  implements View.OnClickListener,
			ServiceConnection, C2DMMessageHandler, ChatMessageHandler, SeekBar.OnSeekBarChangeListener {
	/**
	 * Set in onServiceConnected and cleared again in onServiceDisconnected.
	 */
	private WindService service=null;
	/**
	 * -1 means no spot has been opened yet, and onServiceConnected skips C2DM registration while
	 * it holds that value.
	 */
	private int windspotid=-1;
    private C2DMHandler c2dmhandler=null;
    /**
     * True only between onResume and onPause, so pushed messages trigger a chat refetch only while
     * the screen is showing.
     */
    private boolean isVisible	=false;	
    /**
     * Number of chat posts asked for by every ChatMessagesTask started here.
     */
    private int maxposts=5;
    /**
     * Assigned to the WindSpotView in onCreate so that onClick can recognise it by id.
     */
    static int WS_ID=0x1002;
    private WindSpotView wsv;
    private DisplayMetrics displaymetrics=null;
    List<Overlay> mapOverlays;
    Drawable drawable;
    /**
     * Index t names the direction of dirbuttons[t], in 45 degree steps from north as the button
     * ids run. The same order is used to write and to read alertwinddirs.
     */
    private String[] winddirs=new String[] {"N","NE","E","SE","S","SW","W","NW"};
    private DirButton[] dirbuttons=new DirButton[8];
    /**
     * Setting of the opened spot, loaded in onStart; it stays null until a URI has been parsed.
     */
    private WindSpotSetting wss;

    @Override
    protected boolean isRouteDisplayed() {
            return false;
    }

    /**
     * Delegates to WindApp, which holds the list of spot settings.
     */
    public void addWindSpotSetting(WindSpotSetting ws) {
    	WindApp app = (WindApp)getApplication();

    	app.addWindSpotSetting(ws);
    }

   
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.windspot);
       
        // The screen metrics are measured once here and handed to the spot view.
        displaymetrics = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        dirbuttons[0]=(DirButton)findViewById(R.id.dirButton0);
        dirbuttons[1]=(DirButton)findViewById(R.id.dirButton45);
        dirbuttons[2]=(DirButton)findViewById(R.id.dirButton90);
        dirbuttons[3]=(DirButton)findViewById(R.id.dirButton135);
        dirbuttons[4]=(DirButton)findViewById(R.id.dirButton180);
        dirbuttons[5]=(DirButton)findViewById(R.id.dirButton225);
        dirbuttons[6]=(DirButton)findViewById(R.id.dirButton270);
        dirbuttons[7]=(DirButton)findViewById(R.id.dirButton315);
        
        // Every direction button reports to onClick, which tells them apart by reference rather
        // than by id.
        for (int t=0;t<dirbuttons.length;t++) {
        	dirbuttons[t].setOnClickListener(this);
        }
        
        wsv=(WindSpotView)findViewById(R.id.windSpotView2);
        // Replaces the layout id, so onClick has to compare against WS_ID.
        wsv.setId(WS_ID);
    	wsv.setOnClickListener(this);
    	wsv.setDisplayMetrics(displaymetrics);
        
        Button button=(Button)findViewById(R.id.chatSendButton);
        button.setOnClickListener(this);
              
        SeekBar bar=(SeekBar)findViewById(R.id.windlimitseek);

        bar.setOnSeekBarChangeListener(this);
        
    	LinearLayout ll=(LinearLayout)findViewById(R.id.chatMsgsLayout);
    	ll.setOnClickListener(this);
        
    	// With flags 0 the service is not created by the binding, so onServiceConnected runs only
    	// once WindService is running.
    	bindService(new Intent(this,WindService.class),this,0);
    }

    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// The binding from onCreate stands whether or not a connection was made.
    	unbindService(this);
    	// The handler is known only if the service has connected at some point.
    	if (c2dmhandler!=null) {
    		c2dmhandler.removeMessageHandler(this);
    	}
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.windspot, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onServiceConnected(ComponentName name,IBinder ibinder) {
	    service = ((WindService.WindBinder)ibinder).getService();
	    c2dmhandler=service.getC2DMHandler();
	    
	    // onStart may run before or after the connection, so both places check for a spot id and a
	    // handler before registering.
	    if ((windspotid!=-1)&&(c2dmhandler!=null)) {
	    	c2dmhandler.setWindSpot(windspotid);
	    	c2dmhandler.addMessageHandler(this);
	    }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
    	// c2dmhandler is left as it is, so onDestroy can still remove this activity from it.
    	service = null;
    }

    // Remove the wind spot setting with the given index and store the updated list
    public void removeWindSpotSetting(int index) {
    	WindApp app = (WindApp)getApplication();

    	ArrayList<WindSpotSetting> spots;
    	spots=app.getWindSpotSettings();
    	// The index is a position in WindApp's list, the same value onStart took from the URI
    	// path. Removing it shifts every later setting down by one.
    	spots.remove(index);
    	// The shortened list is set back so WindApp holds the removal.
    	app.setWindSpotSettings(spots);
    }       
    
    
	@Override
	public void onC2DMMessage(Intent i) {
		if (isVisible) {
			// Empty strings fill the message, device and nickname slots of a "get" request.
			new ChatMessagesTask(wsv.getWindSpot(),this,"get","","",maxposts,"").execute();	
		}
	}  
	
	/* 
	 * SeekBar callbacks
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		WindApp app=(WindApp)getApplication();
		String windunit=app.getWindUnit();

        TextView tv=(TextView)findViewById(R.id.windlimittext);
        String mintext=getString(R.string.minwind)+" "+windunit;
        double windconv=app.getWindConv();
        // mintext is a format string that takes one integer. For example, progress 10 with
        // windconv 2.0 shows 20, while alertminwind keeps the raw progress 10.
        tv.setText(String.format(mintext, (int)(progress*windconv)));
        if (wss!=null) {
        	wss.alertminwind=progress;
        }
        
        // The list is fetched and set back unchanged, so saving the new threshold relies on wss
        // being one of its elements.
        ArrayList<WindSpotSetting> spots=app.getWindSpotSettings();
        app.setWindSpotSettings(spots);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/*
	 * Menu item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId()==R.id.menu_removespot) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Removal is asked for first, because confirming it also closes the screen.
			builder.setMessage("Are you sure you want to remove this spot from your list?")
					.setTitle(wsv.getWindSpot().getName())
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           // Removal confirmed
					   removeWindSpotSetting(wsv.getIndex());
					   finish();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.cancel();
			           }
			       });
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (item.getItemId()==R.id.menu_settings) {
            Intent myIntent = new Intent(this, SettingsActivity.class);
            startActivity(myIntent);		
		}
		
		// Both menu items still pass through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
			
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.chatSendButton) {
			// Find out if we can send the chat message
			EditText et=(EditText)findViewById(R.id.chatText);
			String message=et.getText().toString();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String nickname=sp.getString("chatnick", "");
			// The default of "" means no nickname was ever saved, and posting is refused with a
			// dialog.
			if (nickname.length()==0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No chat nickname is set - please go to settings and select one.")
						.setTitle(getString(R.string.nickname))
				       .setNeutralButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();

			} else {
			
				// An empty message is ignored without any notice.
				if (message.length()>0) {
					// The device's ANDROID_ID is sent along with the post.
					String device_id = Settings.Secure.getString(getContentResolver(),
		                       Settings.Secure.ANDROID_ID); 

					new ChatMessagesTask(wsv.getWindSpot(),this,"post",message,device_id,maxposts,nickname).execute();
					// The text field is cleared only once a post has been started.
					et.getText().clear();
				}
			}
		} else if (v.getId()==R.id.chatMsgsLayout) {
	        Intent myIntent = new Intent("se.valsara.scandinavianwind.chat",
	                Uri.parse("spot://"+Uri.encode(""+wsv.getWindSpot().getId())),this,ChatActivity.class);
	        startActivity(myIntent);
		} else if (v.getId()==WS_ID) {
    		WindSpotView wsview=(WindSpotView)v;
    		Uri uri=wsview.getWindSpot().getMapWebURI();
    		Intent myIntent = new Intent(Intent.ACTION_VIEW,uri);
    		startActivity(myIntent);    				
		} else {
			// Only the eight direction buttons are handled below, and any other view does nothing.
			boolean found=false;
			for (int t=0;t<dirbuttons.length;t++) {
				if (v==dirbuttons[t]) found=true;
			}
			if (found) {
				// Each selected name is followed by a comma. For example, N and E selected build
				// ",N,E," and that becomes "N,E"; with none selected, "," becomes "".
				String dirs=",";
				
				for (int t=0;t<dirbuttons.length;t++) {
					if (dirbuttons[t].getState()) dirs=dirs+winddirs[t]+",";
				}
				// Strip the leading and trailing comma; no directions selected gives an empty list
				dirs=dirs.length()>1 ? dirs.substring(1,dirs.length()-1) : "";
				// Written into wss, and saved the same way as the seek bar value.
				wss.alertwinddirs=dirs;
				WindApp app=(WindApp)getApplication();
				ArrayList<WindSpotSetting> spots=app.getWindSpotSettings();
				app.setWindSpotSettings(spots);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		isVisible=true;
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		isVisible=false;
	}
	
	@Override
	public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        
        WindApp app = (WindApp)getApplication();
        
        Uri uri = intent.getData();

        if (uri!=null) {
        	int spotid = Integer.parseInt(uri.getHost());
        	// substring(1) drops the path's leading slash.
        	int index = Integer.parseInt(uri.getPath().substring(1));
        	WindSpot ws;
    	
        	ws=app.getWindSpot(spotid);
        	// Loaded before the null check on ws, so wss is set even when the spot is unknown.
        	wss=app.getWindSpotSettings().get(index);
        	
            if (ws!=null) {
            	// Open this spot
            	
            	wsv.setWindSpot(ws);
            	wsv.setIndex(index);
            	wsv.setFocusable(true);
            	wsv.setFocusableInTouchMode(true);
            	wsv.requestFocus();
                setTitle(ws.getName());
                
                SeekBar bar=(SeekBar)findViewById(R.id.windlimitseek);
                // The cast drops any fraction of the stored float.
                bar.setProgress((int)wss.alertminwind);
                
                // Set the selected buttons so we can see them
                String [] dirs=wss.alertwinddirs.split(",");
                for (int t=0;t<winddirs.length;t++) {
                	boolean found=false;
                	for (int s=0;s<dirs.length;s++) {
                		if (dirs[s].equals(winddirs[t])) found=true;
                	}
                	dirbuttons[t].setState(found);
                }
                
                LinearLayout chatlayout=(LinearLayout)findViewById(R.id.ChatLayout);

                // Chat is hidden for the user's own spots.
                if (wss.own) {
                	chatlayout.setVisibility(View.GONE);
                } else {
                	chatlayout.setVisibility(View.VISIBLE);
                }
                
                // Kept so that a later onServiceConnected can register for this spot.
                windspotid=ws.getId();
                if (c2dmhandler!=null) {
                	c2dmhandler.setWindSpot(ws.getId());
                	c2dmhandler.addMessageHandler(this);
                }

                MapView mapView = (MapView) findViewById(R.id.mapview2);

                MapController mc = mapView.getController();
                
                // Update the map
                mapOverlays = mapView.getOverlays();
                // onStart runs again on each return to the screen; the marker is added anew.
                mapOverlays.clear();
                
            	drawable = getResources().getDrawable(R.drawable.spotmarker);
                SpotItemizedOverlay itemizedOverlay = new SpotItemizedOverlay(drawable);
                
                // GeoPoint takes microdegrees, so a latitude of 59.3 becomes 59300000.
                GeoPoint point = new GeoPoint((int)(ws.getLat()*1E6),(int)(ws.getLon()*1E6));
                
                OverlayItem overlayitem = new OverlayItem(point, ws.getName(), "");
                itemizedOverlay.addOverlay(overlayitem);
                mapOverlays.add(itemizedOverlay);
                mc.animateTo(point);
	  	        mc.setZoom(10); 
            	
            	// Immediate update of chat messages
            	new ChatMessagesTask(ws,this,"get","","",maxposts,"").execute();
            }
        }
	}

	/*
	 * @see se.valsara.scandinavianwind.ChatMessageHandler#onChatMessagesUpdated(java.util.ArrayList)
	 */
	@Override
	public void onChatMessagesUpdated(ArrayList<String> msgs) {
		// We should update the view with new data
    	LinearLayout ll=(LinearLayout)findViewById(R.id.chatMsgsLayout);
    	// Each update replaces the whole list rather than adding to it.
    	ll.removeAllViews();
    	
    	Iterator<String> itr=msgs.iterator();
    	while (itr.hasNext()) {
    		String msg=itr.next();
    		TextView tv=new TextView(this);
    		tv.setText(msg);
    		tv.setTextColor(Color.BLACK);
    		ll.addView(tv);
    	}		
	}
	
}
