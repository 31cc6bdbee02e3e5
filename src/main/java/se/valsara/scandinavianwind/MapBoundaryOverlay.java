/*
 * Draws faint straight segments between pairs of latitude and longitude points on a Google
 * MapView. Lines are collected with addLine and all of them are redrawn on every draw call, after
 * both ends are projected to screen pixels.
 */
package se.valsara.scandinavianwind;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

//Mainly used to add lines for region borders.
class MapBoundaryOverlay extends Overlay {
	private ArrayList<MapLine> maplines = new ArrayList<MapLine>();
	Paint linepaint = new Paint();
	
	public MapBoundaryOverlay(){
		super();
		// Color 0 sets every channel to zero, alpha included, so the alpha is set after it; the
		// result is black at 32 of 255 opacity, 4 pixels wide.
		linepaint.setColor(0);
		linepaint.setAlpha(32);
		linepaint.setAntiAlias(true);
		linepaint.setStrokeWidth(4.0f);
	}
	
	public void addLine(MapLine l){
		maplines.add(l);
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		Projection proj = mapview.getProjection();
		
		//Rita linjerna i maplines
		Iterator<MapLine> itr = maplines.iterator();
		while(itr.hasNext()){
			MapLine ml = itr.next();
			// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated; 55.6761
			// becomes 55676100.
			GeoPoint gp0 = new GeoPoint((int)(ml.lat0*1E6),(int)(ml.lon0*1E6));
			Point p0 = new Point();
			proj.toPixels(gp0,p0);
			GeoPoint gp1 = new GeoPoint((int)(ml.lat1*1E6),(int)(ml.lon1*1E6));
			Point p1 = new Point();
			proj.toPixels(gp1,p1);
			canvas.drawLine(p0.x,p0.y,p1.x,p1.y,linepaint);
		}
	}
	
	/** 
	 * Line between two lat/lon-positions.
	 * */
	class MapLine{
		public double lat0=0,lon0=0,lat1=0,lon1=0;
		public WindMap wm = null;
		public MapLine(){
			
		}
		public MapLine(double lat0,double lon0,double lat1,double lon1){
			this.lat0 = lat0;
			this.lon0 = lon0;
			this.lat1 = lat1;
			this.lon1 = lon1;
		}
	}
}
