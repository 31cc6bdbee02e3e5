/*
 * Shows the wind spots on a map centred on a fixed start point, and fetches the spot list from the
 * web with GetWindSpotListTask. When the list arrives through onWindSpotList, it is stored in the
 * WindApp application object and updateOverlays rebuilds every map layer from it. Spots become
 * markers in one of two overlays according to their status, and the corners of each wind map
 * become boundary lines. A long press inside a wind map opens NewWindSpotActivity with the
 * coordinates packed in a spot URI, and the menu can add the closest spot; both paths finish this
 * activity.
 */
package se.valsara.scandinavianwind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WindSpotsActivity extends SherlockMapActivity implements
		View.OnClickListener, OnMapLongPressListener, 
		WindSpotListHandler {

	/**
	 * MapActivity requires this override; returning false means no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    /**
     * Delegates to the application object, so the setting outlives this activity.
     */
    public void addWindSpotSetting (WindSpotSetting ws) {
		WindApp app = (WindApp) getApplication();
		app.addWindSpotSetting (ws);
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.windspots);
		WindApp app = (WindApp) getApplication();

		// Get current map view
		MapView mv = (MapView) findViewById(R.id.mapview);

		// Move map to start position
		MapController mc = mv.getController();
		// GeoPoint takes integer microdegrees, which is the same scale that updateOverlays gets by
		// multiplying by 1E6.
		GeoPoint gp = new GeoPoint(55676810, 13038025);
	    mc.animateTo(gp);
	    mc.setZoom(7);

		// Add callbacks/defaults
		mv.setOnClickListener(this);

		// Set built-in zoom controls
		mv.setBuiltInZoomControls(true);

		// Update overlays
		updateOverlays();
		
		// Get wind spot list from web
		new GetWindSpotListTask(this, app).execute();
		
		// Notify user
		Toast toast = Toast.makeText(this, "Select a wind spot or long press on the map to add your own spot.\nTap the location icon for the closest spot.", Toast.LENGTH_LONG);
        toast.show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.windspots, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_addclosestspot) {
			final WindApp app = (WindApp) getApplication();
			// A null spot takes the else branch, which asks the user to wait until the spots have
			// loaded.
			final WindSpot ws = app.getClosestWindSpot(app.getLocation());
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			if (ws != null) {
				dialog.setTitle("Closest Spot");
				dialog.setMessage(String.format("The current closest spot to you is '%s'.\n\nWould you like to add the closest spot, updated as you move around?", ws.getName()));
				final WindSpotsActivity activity = this;
				dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int id) {
						WindSpotSetting wss = new WindSpotSetting (ws.getName());
						wss.setId(ws.getId());
						// Marks the setting as the closest spot rather than a fixed spot; the id
						// of the spot found now is stored as well.
						wss.setClosestSpot(true); 
						app.addWindSpotSetting(wss);
						activity.finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
			else {
				dialog.setTitle("Closest Spot");
				dialog.setMessage("Please wait until the wind spots have been loaded.");
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}); 
				dialog.show();
			}
		}
	    // The item is still passed on to the superclass, and its result is what gets returned.
	    return super.onOptionsItemSelected(item);
	}

	/** Update map overlays */
	public void updateOverlays() {

		WindApp app = (WindApp) getApplication();
		ArrayList<WindSpot> windspots = app.getWindSpots();

		// Get current map view
		MapView mv = (MapView) findViewById(R.id.mapview);

		// Get current overlays and clear them
		List<Overlay> mapOverlays = mv.getOverlays();
		// Clearing first means each call rebuilds the layers from scratch, so calls from both
		// onCreate and onWindSpotList don't stack duplicate overlays.
		mapOverlays.clear();

		// Create overlays
		Drawable activedrawable = this.getResources().getDrawable(R.drawable.spotmarker);
		WindItemizedOverlay activeItemizedOverlay = new WindItemizedOverlay(activedrawable, this);
		Drawable newdrawable = this.getResources().getDrawable(R.drawable.spotmarkernew);
		WindItemizedOverlay newItemizedOverlay = new WindItemizedOverlay(newdrawable, this);

		// Add gesture detector overlay
		mapOverlays.add(new MapGestureDetectorOverlay(this, mv));

		// Update wind markers
		if (windspots != null) {
			// Degrees are scaled by 1E6 and truncated to int, so a latitude of 57.7 becomes
			// 57700000. Only the statuses "active" and "new" get a marker.
			for (int t = 0; t < windspots.size(); t++) {
				WindSpot ws = windspots.get(t);
				GeoPoint point = new GeoPoint((int) (ws.getLat() * 1E6),
						(int) (ws.getLon() * 1E6));
				String status = ws.getStatus();
				OverlayItem overlayitem = new WindOverlayItem(point, ws.getName(), "", ws.getId(), ws.getStatus()); 
				if (status.equals("active")) 
					activeItemizedOverlay.addOverlay(overlayitem);
				else if (status.equals("new"))
					newItemizedOverlay.addOverlay(overlayitem);
			}
			// The marker overlays are added only when a spot list exists, while the gesture
			// overlay was already added first in every case.
			mapOverlays.add(activeItemizedOverlay);
			mapOverlays.add(newItemizedOverlay);
		}

		// Draw all maps 
		Iterator<WindMap> itr = app.getWindMaps().iterator();
		MapBoundaryOverlay mbo = new MapBoundaryOverlay();
		ArrayList<MapBoundaryOverlay.MapLine> boundaries = new ArrayList<MapBoundaryOverlay.MapLine>();
		while (itr.hasNext()) {
			WindMap wm = itr.next();

			// Get and draw map corners
			ArrayList<WindMap.LatLon> points = wm.getMapCorners();
			Iterator<WindMap.LatLon> pitr = points.iterator();
			// Starting from the last corner closes the polygon: corners A, B, C give the lines
			// C-A, A-B and B-C.
			WindMap.LatLon prevlatlon = points.get(points.size()-1); 
			while (pitr.hasNext()) {
				WindMap.LatLon latlon = pitr.next();
				MapBoundaryOverlay.MapLine line = mbo.new MapLine(prevlatlon.lat, prevlatlon.lon, latlon.lat, latlon.lon);
				line.wm = wm;
				mbo.addLine(line);
				boundaries.add(line);
				prevlatlon = latlon;
			}
		}

		// Each ordered pair of lines from different maps is tested, with a fresh LatLon for each
		// pair, so n lines take n*n inner iterations.
		Iterator<MapBoundaryOverlay.MapLine> outeritr = boundaries.iterator();
		while (outeritr.hasNext()) {
			MapBoundaryOverlay.MapLine line1 = outeritr.next();
			Iterator<MapBoundaryOverlay.MapLine> inneritr = boundaries.iterator();
			while (inneritr.hasNext()) {
				MapBoundaryOverlay.MapLine line2 = inneritr.next();
				WindMap.LatLon inter = line1.wm.new LatLon();
				if (line1 != line2 && line1.wm != line2.wm) 
					calcMapLineIntersection(line1, line2, inter);
			}
		}

		mapOverlays.add(mbo);
	}
	
	/** Calculate line intersections */
	private boolean calcMapLineIntersection (MapBoundaryOverlay.MapLine line1, MapBoundaryOverlay.MapLine line2, WindMap.LatLon inter) {

		// Construct equations
		double a00 = line1.lat1 - line1.lat0;
		// Solves line1.p0 + t*(line1.p1 - line1.p0) = line2.p0 + s*(line2.p1 - line2.p0) as a 2x2
		// system, with latitude in row 0 and longitude in row 1.
		double a01 = line2.lat0 - line2.lat1;
		double a10 = line1.lon1 - line1.lon0;
		double a11 = line2.lon0 - line2.lon1;
		double b0 = line2.lat0 - line1.lat0;
		double b1 = line2.lon0 - line1.lon0;

		// Solve matrix eq
		double det = a00*a11 - a01*a10;
		// A zero determinant means the lines are parallel or collinear, so there is no single
		// crossing.
		if (det == 0)
			return false;
		// Inverts the 2x2 matrix. For example, line1 from (0,0) to (2,2) and line2 from (0,2) to
		// (2,0) give det 8, t = 0.5 and s = 0.5.
		double t = a11/det*b0 + -a01/det*b1;
		double s = -a10/det*b0 + a00/det*b1;

		// See if line within range
		if (!(t >= 0 && t <= 1 && s >= 0 && s <= 1))
			return false;

		// Calc intersection
		inter.lat = line1.lat0*(1 - t) + line1.lat1*t;
		// Interpolates along line1 at t; in the example above this gives lat 1 and lon 1.
		inter.lon = line1.lon0*(1 - t) + line1.lon1*t;

		// All good
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * On long press handler
	 */
	public void onMapLongPress(GeoPoint gp, MapView view) {
		// Converts microdegrees back to degrees for the map test and for the URI.
		double lon = gp.getLongitudeE6() / 1E6;
		double lat = gp.getLatitudeE6() / 1E6;

		// Check if the point is inside any wind map
		boolean foundmap = false; 
		WindApp app = (WindApp) getApplication();
		ArrayList<WindMap> windmaps = app.getWindMaps();
		Iterator<WindMap> itr = windmaps.iterator();
		while (itr.hasNext()) {
			WindMap wm = itr.next();
			// No break is taken here, so a point inside any one of the maps is enough.
			if (wm.isInside(lat, lon))
				foundmap = true;
		}

		// Start new wind spot activity or warn
		if (foundmap) {
			// The URI path carries the latitude, the longitude and -1. Calling finish afterwards
			// removes the map from the back stack.
			Intent myIntent = new Intent(
					"se.valsara.scandinavianwind.newspot",
					Uri.parse("spot://newspot/" + lat + "/" + lon + "/-1"), 
					this, NewWindSpotActivity.class);
			startActivity(myIntent);
			finish();
		}
		else {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
			builder.setMessage("There is no wind forecast available for the selected spot.")
			.setCancelable(true)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/** Wind spot list retrieved from server task */
	@Override
	public void onWindSpotList(ArrayList<WindSpot> wss) {
		WindApp app = (WindApp) getApplication();
		// The list is stored before updateOverlays runs, because updateOverlays reads the spots
		// back through getWindSpots.
		app.updateWindSpots(wss);
		updateOverlays();
	}

}
