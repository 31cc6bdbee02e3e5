/*
 * Converts between latitude/longitude and pixel positions on one regional wind-forecast map,
 * downloads that map's forecast images and reads wind speed and direction at a point from them.
 * The constructor picks a pair of quadratic fits (lat/lon to pixel x and to pixel y) and the image
 * size for the region. LoadMetaData fetches a JSON list of image URLs, at most once every five
 * minutes. LoadImage picks the speed and direction images for an hour index and downloads their
 * bytes. Measure keeps those bytes in bitmapcache by hour index, and a Handler task empties that
 * cache five minutes after the first load. The methods that touch the cache or the URL list lock
 * on the instance.
 */
package se.valsara.scandinavianwind;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimerTask;

import org.json.JSONArray;

public class WindMap {
	/**
	 * Only the three listed names set coefficients and a size. Any other name is logged, and mapw
	 * and maph stay 0, so both isInside methods return false for every point; the metadata URL is
	 * still built from the name.
	 */
	public WindMap(String name)
	{
		if (name.equals("danmark"))
		{
			// Pixel x = xlatlat*lat² + xlatlon*lat*lon + xlonlon*lon² + xlat*lat + xlon*lon +
			// xconst, and the y coefficients below work the same way; LatLonToXY and XYToLatLon
			// both rely on this form.
			xlatlat= 0.024316;
			xlonlon= 0.0083;
			xlatlon= -0.078698;
			xlat= -2.468431;
			xlon= 62.041727;
			xconst= -282.203786;
			
			ylatlat= -1.35477;
			ylonlon= 0.00681;
			ylatlon= -0.020337;
			ylat= 48.573187;
			ylon= 0.983715;
			yconst= 1911.509934;
			
			// Pixel width and height of this region's images; they bound isInside, getMapCorners
			// and the map centre.
			mapw = 640;
			maph = 635;
			
			weburl = "http://www.dmi.dk/hav/udsigter/havprognoser/";
		}else if (name.equals("baltic"))
		{
			xlatlat= -0.077269;
			xlonlon= -0.015881;
			xlatlon= -1.432973;
			xlat= 33.079602;
			xlon= 135.651288;
			xconst= -2227.522146;
			
			ylatlat= -0.052873;
			ylonlon= -0.436557;
			ylatlon= 0.030970;
			ylat= -92.168747;
			ylon= 12.977472;
			yconst= 5684.422825;
			
			mapw = 640;
			maph = 667;
			
			weburl = "http://www.dmi.dk/hav/udsigter/havprognoser/";
		}else if (name.equals("northsea"))
		{
			xlatlat= 0.051366;
			xlonlon= 0.034520;
			xlatlon= -1.197123;
			xlat= 0.214633;
			xlon= 113.412393;
			xconst= 6.071216;
			
			ylatlat= -0.000346;
			ylonlon= -0.238501;
			ylatlon= -0.045813;
			ylat= -82.830864;
			ylon= 5.508044;
			yconst= 4894.336538;
			
			mapw = 640;
			maph = 715;
			
			weburl = "http://www.dmi.dk/hav/udsigter/havprognoser/";
		}else
		{
			Log.e("LBWS", "Map name not found!");
		}
		
		// The region name replaces the %s at the end; the response is the JSON array that
		// LoadMetaData parses.
		String baseurl = "http://www.dmi.dk/hav/udsigter/havprognoser/?type=100102&tx_dmiseaforecast_seaforecastplugin[action]=ajaxUrlSeaForecast&tx_dmiseaforecast_seaforecastplugin[controller]=SeaForecast&cHash=24e4f94d56989bda8b4916fca5e&url_region=fileadmin/SeaForecast/%s";
		url = String.format(baseurl, name);
		
		
		// Handler() binds to the Looper of the thread running the constructor, so the constructor
		// must run on a thread with a Looper, and cachekilltask later runs on that thread.
		handler = new Handler();
		// Drops every cached image. It runs on the thread whose Looper this Handler was built on,
		// locked like Measure, which works on the cache from other threads.
		cachekilltask = new TimerTask(){
			@Override
			public void run() {
				synchronized (WindMap.this) {
					bitmapcache.clear();
					cachekillscheduled = false;
				}
				Log.d("LBWS", "Cleared wind cache.");
			}
		};
	}
	
	public String getWebURL()
	{
		return weburl;
	}
	
	/**
	 * Posts the clear task 5*60*1000 = 300000 ms ahead on the uptime clock, unless one is already
	 * pending. The flag is only reset by the task itself, so the cache is emptied five minutes
	 * after the first load in a cycle, not after the last use.
	 */
	public synchronized void StartKillCacheTask()
	{
		if (!cachekillscheduled)
		{
			handler.postAtTime(cachekilltask, SystemClock.uptimeMillis() + 5*60*1000);
			cachekillscheduled = true;
		}
	}
	
	private double xlatlat=0;
	private double xlonlon=0;
	private double xlatlon=0;
	private double xlat;
	private double xlon;
	private double xconst;
	
	private double ylatlat=0;
	private double ylonlon=0;
	private double ylatlon=0;
	private double ylat;
	private double ylon;
	private double yconst;
	
	private int mapw=0;
	private int maph=0;
	
	private String url;
	/**
	 * Time of the last metadata attempt, used to throttle LoadMetaData.
	 */
	private Date lastcheck;
	/**
	 * Parsed from the first URL of the last listing that loaded; LoadImage counts hour indices
	 * from its update date.
	 */
	WindTimeStamp timestampcache = null;
	Handler handler = null;
	/**
	 * True while a clear task is posted; read and written under the instance lock.
	 */
	boolean cachekillscheduled = false;
	TimerTask cachekilltask = null;
	
	String weburl = "";
	
	
	/**
	 * Mutable pixel position, filled in as an out-parameter by LatLonToXY.
	 */
	class XY{
		public int x; //x ordinate in map with origin in upper left
		public int y; //y ordinate in map with origin in upper left
		
		public XY(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
		public XY()
		{}
	}
	
	class LatLon{
		public double lat;
		public double lon;
		
		public LatLon(double lat, double lon)
		{
			this.lat = lat;
			this.lon = lon;
		}
		public LatLon()
		{}
	}	
	
	/**
	 * The int cast truncates toward zero, so a computed x of -0.7 becomes 0 and counts as column
	 * 0.
	 */
	public void LatLonToXY(double lat, double lon, XY xy)
	{
		xy.x =  (int) (xlatlat*lat*lat + xlatlon*lat*lon + xlonlon*lon*lon + xlat*lat + xlon*lon + xconst);
		xy.y =  (int) (ylatlat*lat*lat + ylatlon*lat*lon + ylonlon*lon*lon + ylat*lat + ylon*lon + yconst);
	}
	
	/**
	 * Inverts the quadratic fits by gradient descent on half the squared pixel error, starting at
	 * 55, 11. Each step moves lat/lon by -0.0001 times the gradient, so a gradient of 1000 moves
	 * it 0.1. The loop stops after 30 steps, or once a step is shorter than 0.001, and the result
	 * is wherever it stopped.
	 */
	public synchronized void XYToLatLon(XY xy, LatLon latlon)
	{
		double lat = 55;
		double lon = 11;
		double stepl = 1;
		for( int t = 0; t < 30 && stepl > 0.001; t++){
			double x = xlatlat*lat*lat + xlatlon*lat*lon + xlonlon*lon*lon + xlat*lat + xlon*lon + xconst;
			double y = ylatlat*lat*lat + ylatlon*lat*lon + ylonlon*lon*lon + ylat*lat + ylon*lon + yconst;
			double dsdx = (x - xy.x);
			double dsdy = (y - xy.y);
			// Chain rule: the x error times dx/dlat plus the y error times dy/dlat; dsdlon is
			// built the same way for longitude.
			double dsdlat = (2*xlatlat*lat + xlatlon*lon + xlat)*dsdx + 
					        (2*ylatlat*lat + ylatlon*lon + ylat)*dsdy;
			double dsdlon = (2*xlonlon*lon + xlatlon*lat + xlon)*dsdx + 
					        (2*ylonlon*lon + ylatlon*lat + ylon)*dsdy;
			double dlat = -dsdlat * 0.0001;
			double dlon = -dsdlon * 0.0001;
			
			stepl = Math.sqrt(dlat*dlat + dlon*dlon);
			lat += dlat;
			lon += dlon;
		}
		
		latlon.lat = lat;
		latlon.lon = lon;
	}
	
	/**
	 * Returns 40 lat/lon points, 10 per edge, in clockwise order: the top edge left to right, then
	 * the right edge, then the bottom edge right to left, then the left edge upward. With mapw
	 * 640, the top x values are 0, 64, …, 576, and the bottom and left runs start at mapw and
	 * maph.
	 */
	public ArrayList<LatLon> getMapCorners()
	{
		ArrayList<LatLon> res = new ArrayList<LatLon>(0);
		
		int N = 10;
		
		for( int t = 0; t < N; t++){
			int x = (mapw*t)/N;
			XY xy = new XY(x,0);
			LatLon latlon = new LatLon(0,0); 
			XYToLatLon(xy,latlon);
			res.add(latlon);
		}
		for( int t = 0; t < N; t++){
			int y = (maph*t)/N;
			XY xy = new XY(mapw-1,y);
			LatLon latlon = new LatLon(0,0);
			XYToLatLon(xy,latlon);
			res.add(latlon);
		}
		for( int t = 0; t < N; t++){
			int x = mapw - (mapw*t)/N;
			XY xy = new XY(x,maph-1);
			LatLon latlon = new LatLon(0,0);
			XYToLatLon(xy,latlon);
			res.add(latlon);
		}
		for( int t = 0; t < N; t++){
			int y = maph - (maph*t)/N;
			XY xy = new XY(0,y);
			LatLon latlon = new LatLon(0,0);
			XYToLatLon(xy,latlon);
			res.add(latlon);
		}
		
		return res;
	}
	
	/**
	 * Half-open bounds: x in [0, mapw) and y in [0, maph).
	 */
	public boolean isInside(XY xy)
	{
		return xy.x >= 0 && xy.x < mapw && xy.y >= 0 && xy.y < maph;
	}
	
	public boolean isInside(double lat, double lon)
	{
		XY xy = new XY();
		LatLonToXY(lat,lon,xy);
		return xy.x >= 0 && xy.x < mapw && xy.y >= 0 && xy.y < maph;
	}
	
	//Returns pixel distance from center of map to specified lat/lon
	public double getDistFromCenter(double lat, double lon)
	{
		XY xy = new XY();
		LatLonToXY(lat,lon,xy);
		return Math.sqrt(Math.pow(xy.x - mapw/2.0,2)+Math.pow(xy.y-maph/2.0, 2));
	}	
	
	
	/**
	 * One image from the listing, with its forecast time parsed from its URL.
	 */
	class WindMapUrl{
		public WindTimeStamp timestamp = new WindTimeStamp();
		String url = null;
	}
	
	/**
	 * Encoded image bytes for the speed and direction layers, decoded again on each Measure; wind
	 * being null means no usable load.
	 */
	class WindMapBitmap{
		public byte[] wind = null;
		public byte[] winddir = null;

		public WindTimeStamp timestamp = null;
	}
	
	/**
	 * Indexed by hour index, may hold nulls, and is emptied by cachekilltask; windmapurls is
	 * replaced on each successful metadata refresh.
	 */
	private ArrayList<WindMapBitmap> bitmapcache = new ArrayList<WindMapBitmap>(0);
	private ArrayList<WindMapUrl> windmapurls = new ArrayList<WindMapUrl>(0);
	
	/**
	 * Target time = update date + hourindex + 6 hours, so index 0 means six hours after the
	 * update. Speed uses the first URL with exactly that time containing "Wind." (which
	 * "WindDirection." does not contain), and direction uses the first containing
	 * "WindDirection.". Any exception, including no listing or no match, returns false and leaves
	 * wb.wind null.
	 */
	protected synchronized boolean LoadImage(WindMapBitmap wb, int hourindex)
	{
		// If no listing has ever loaded, timestampcache is null and the next line throws, which
		// ends in false.
		LoadMetaData();
		try{		
			Date basedate = timestampcache.getUpdateDate();
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(basedate);
			cal.add( Calendar.HOUR, hourindex+6);
			basedate = cal.getTime();
			Iterator<WindMapUrl> itr = windmapurls.iterator();
			String windurl = null;
			String winddirurl = null;						
			while(itr.hasNext())
			{
				WindMapUrl wmu = itr.next();				
				if (windurl == null && wmu.timestamp.getDate().compareTo(basedate) == 0 && wmu.url.contains("Wind."))
				{
					windurl = wmu.url;
					wb.timestamp = wmu.timestamp;
				}
				
				if (winddirurl == null && wmu.timestamp.getDate().compareTo(basedate) == 0 && wmu.url.contains("WindDirection."))
				{
					winddirurl = wmu.url;
				}
			}
			
			HttpFetcher fetcher = new HttpFetcher();
			// The speed image is kept only once the direction image has come too.
			byte[] wind = fetcher.fetchHttpBytes(windurl);						
			wb.winddir = fetcher.fetchHttpBytes(winddirurl);
			wb.wind = wind;
			
			return true;
		}catch(Exception e)
		{
			
		}
		return false;
	}
	
	/**
	 * Within 300000 ms of the last attempt, returns timestampcache unchanged, which is null if
	 * nothing has loaded yet. Otherwise it downloads the listing, turns each relative "../../../"
	 * URL into an absolute one, rebuilds windmapurls and returns a fresh timestamp from element 0.
	 * Any failure, including an empty array, returns null.
	 */
	public synchronized WindTimeStamp LoadMetaData()
	{
		Date now = new Date();
		if (lastcheck == null || now.getTime() - lastcheck.getTime() > 5*60*1000)
		{
			// Set before the download, so failed attempts are also throttled to one per five
			// minutes.
			lastcheck = now;
			try{
				//join URL content from "url" into a StringBuilder
				StringBuilder builder = new StringBuilder();
				HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader= new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String instr = builder.toString();
				
				JSONArray jsonArray = new JSONArray(instr);
				// Cleared only after the body has parsed as JSON, so a failed download or parse
				// keeps the previous list.
				windmapurls.clear();
				for (int t = 0;t<jsonArray.length();t++){					
					String imageurl = jsonArray.getString(t);
					
					WindMapUrl wmu = new WindMapUrl();
					imageurl = imageurl.replace("../../../", "http://www.dmi.dk/");
					wmu.timestamp.setFromUrl(imageurl);
					wmu.url = imageurl;
					windmapurls.add(wmu);
				}
				
				String imageurl = jsonArray.getString(0);
				
				timestampcache = new WindTimeStamp();
				timestampcache.setFromUrl(imageurl);
				return 	timestampcache;
								
			}catch(Exception e){				
			}
		}else
		{
			return timestampcache;
		}
		return null;
	}
	
	/**
	 * Returns the speed band and direction at lat/lon for an hour index, or null if the speed
	 * image could not be loaded; index must not be negative. A cached entry with bytes is used as
	 * is, and anything else triggers a load and starts the clear timer.
	 */
	public synchronized WindMeas Measure(int index, double lat, double lon){
		// Palette index t stands for the band winds[t] to winds[t+1]; winds has 17 entries, so t+1
		// exists for all 16 colours.
		int colors[] = {0x9696ff,0xff, 0x80ff,0xffff,0xff32,0xaaff55,0xffff00,0xffb100,0xff8000,0xff0000,0xc80000,0x960000,0xff00ff,0xa000ff,0x6400ff,0x4600ff};
		float winds[] = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32};		
		WindMeas wm = new WindMeas();
		// Slots are pre-set to 100 so unused ones sort after the matched indices; valid counts the
		// matches, at most 25.
		int indices[] = new int[100];
		
		XY xy = new XY();
		LatLonToXY(lat,lon,xy);
		
		for(int t = 0; t < indices.length; t++)
			indices[t] = 100;
		
		WindMapBitmap wbm = new WindMapBitmap();
		if (bitmapcache.size() > index)
		{
			wbm = bitmapcache.get(index);			
			if (wbm != null)
			{
				wm.timestamp = wbm.timestamp;
			}
		}
		
		// A cached entry without speed bytes is reloaded, so a failed load is retried on the next
		// call.
		if (wbm == null || wbm.wind == null)
		{
			if (wbm == null)
				wbm = new WindMapBitmap();
			LoadImage(wbm, index );
			wm.timestamp = wbm.timestamp;
			StartKillCacheTask();
		}
		
		// Pads with nulls so set(index) works, and stores the entry even after a failed load.
		while (bitmapcache.size() <= index)
			bitmapcache.add(null);
		
		bitmapcache.set(index,wbm);
		
		if (wbm.wind != null){			
			int valid = 0;
			
			Bitmap wind = BitmapFactory.decodeByteArray(wbm.wind, 0, wbm.wind.length);
			Bitmap winddir = BitmapFactory.decodeByteArray(wbm.winddir, 0, wbm.winddir.length);
						
			// Samples a 5×5 grid at offsets -8, -4, 0, 4, 8 around the point, skipping positions
			// off the map.
			for( int xdelta = -8; xdelta <= 8; xdelta+=4)
				for( int ydelta = -8; ydelta <= 8; ydelta+=4)
				{
					if (isInside(new XY(xy.x+xdelta, xy.y+ydelta)))
					{
						int c = wind.getPixel(xy.x+xdelta,xy.y+ydelta) & 0x00FFFFFF;
						int mint = 100;
						int mindiff = 60;
						for( int t = 0; t < colors.length; t++){
							
							// Manhattan RGB distance. Example: pixel 0xffff00 against colors[6]
							// gives 0, so mint = 6 and the band is 12–14. Only colours closer than
							// the starting mindiff of 60 count.
							int d = Math.abs( (c >> 16) - (colors[t] >> 16) ) + Math.abs( ((c >> 8) & 0x000000FF) - ((colors[t] >> 8) & 0x000000FF) ) + Math.abs( ((c) & 0x000000FF) - ((colors[t]) & 0x000000FF));
							
							if (d<0) d = -d;
							
							if (d < mindiff)
							{
								mindiff = d;
								mint = t;
							}
		
						}
						if (mint < 100)
						{
							indices[valid] = mint;
							++valid;
						}
					}
			}
			
			Arrays.sort(indices);
			
			{
				// The median match: with 25 matches it is indices[12], and with an even count it
				// is the upper middle. With no matches, indices[0] is 100, which gives the -1/-1
				// result.
				int idx = indices[valid/2];
				if (idx < winds.length)
				{
					wm.windfrom = winds[indices[valid/2]];
					wm.windto = winds[indices[valid/2]+1];
				}				
				else{
					wm.windfrom = -1;
					wm.windto = -1;
				}
			}						
			
			WindDirMeas(winddir, xy, wm);
			return wm;						
			
		}else{
			Log.d("LBWS","wind Failed to load bitmap!");
		}
		return null;
	}
	
	class doubleXY{
		public double x;
		public double y;
		
		public doubleXY(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
		public doubleXY()
		{}
	}
	
	// Flood fill from xy over non-transparent pixels, clearing visited ones
	private void findArrow(Bitmap bm, XY xy, ArrayList<XY> poses)
	{
		// Recursive 8-neighbour fill. Writing 0xFFFFFF sets alpha 0, so filled pixels read as
		// transparent and are not entered again; recursion stops adding pixels once 200 are
		// collected.
		int xdeltas[] = {-1, 0, 1, -1, 1, -1, 0, 1};
		int ydeltas[] = {-1, -1, -1, 0, 0, 1, 1, 1};
		bm.setPixel(xy.x, xy.y, 0xFFFFFF);
		poses.add(xy);
		for ( int t = 0; t < xdeltas.length; t++){
			XY pos = new XY(xy.x + xdeltas[t], xy.y + ydeltas[t]);
			if (isInside(pos))
			{
				// The shift is signed, but the result is non-zero exactly when alpha is non-zero.
				int c = (bm.getPixel(pos.x, pos.y) & 0xFF000000) >> 24;
				if ( poses.size() < 200 && c != 0)
					findArrow(bm, pos,poses);
			}
		}			
	}
	
	// Adds the unit direction of the arrow's principal axis to dirvec
	private void measArrow(ArrayList<XY> poses, doubleXY dirvec)
	{
		double xmean = 0;
		double ymean = 0;
		// Fewer than 5 pixels add nothing.
		if (poses.size() >= 5)
		{
			for(Iterator<XY> itr = poses.iterator();itr.hasNext();)
			{
				XY xy = itr.next();
				xmean += xy.x;
				ymean += xy.y;
			}
			xmean /= poses.size();
			ymean /= poses.size();
			
			
			double a00 = 0;
			double a01 = 0;
			double a11 = 0;
			
			for(Iterator<XY> itr = poses.iterator();itr.hasNext();)
			{
				XY xy = itr.next();
				double dx = (xy.x-xmean);
				double dy = (xy.y-ymean);
				a00 += dx*dx;
				a01 += dx*dy;
				a11 += dy*dy;
				
			}
			
			// l0 is the larger eigenvalue of the 2×2 scatter matrix, and (ax, ay) is its
			// eigenvector. Example: pixels (0,0) to (4,0) give mean 2, a00 = 10, a01 = a11 = 0, l0
			// = 5 + √25 = 10, and the axis (10, 0).
			double l0 = (a00+a11)/2 + Math.sqrt((a00+a11)*(a00+a11)/4 - (a00*a11-a01*a01));
						
			// Of the two forms of the axis, the one that does not vanish when the arrow lies along x.
			double ax = a00 >= a11 ? l0 - a11 : a01;
			double ay = a00 >= a11 ? a01 : -(a00 - l0);

			double s = 0;
			double inertia = 0;
			
			// Sums s·|s| along the axis, a signed third moment. The flip below makes that sum zero
			// or negative, so the vector points away from the side where the pixels reach further.
			for(Iterator<XY> itr = poses.iterator();itr.hasNext();)
			{
				XY xy = itr.next();				
				double dx = (xy.x-xmean);
				double dy = (xy.y-ymean);
				s = dx*ax + dy*ay;
				if (s > 0)
					inertia += s*s;
				else
					inertia -= s*s;
			}
			
			if (inertia > 0)
			{
				ax = -ax;
				ay = -ay;
			}

			double len = Math.sqrt(ax*ax+ay*ay);
			if (!(Math.abs(len) < 0.001))
			{
				ax /= len;
				ay /= len;

				dirvec.x += ax;
				dirvec.y += ay;
			}
		}
	}
	
	/**
	 * True when the Manhattan RGB distance is at most 6.
	 */
	private boolean compareColors(int col1, int col2)
	{
		return Math.abs( (col1 >> 16) - (col2 >> 16) ) + 
			   Math.abs( ((col1 >> 8) & 0x000000FF) - ((col2 >> 8) & 0x000000FF) ) + 
			   Math.abs( ((col1) & 0x000000FF) - ((col2) & 0x000000FF)) <= 2*3;
	}
	
	/**
	 * Scans offsets -30..29 in both directions and fills each opaque pixel of the original image
	 * within a mutable copy. Clearing in the copy persists between fills, while the opaque test
	 * reads the unmodified image; each fill of at least five pixels adds one unit vector to
	 * dirvec.
	 */
	private void WindDirMeas(Bitmap bm, XY xy, WindMeas wm){
		final int range = 30;
		Bitmap modbm = bm.copy(Bitmap.Config.ARGB_8888, true);
		
		doubleXY dirvec = new doubleXY(0, 0);
		
		for( int dx = -range; dx < range; dx++)
			for( int dy=-range; dy < range; dy++){
				XY pos = new XY(xy.x + dx,xy.y + dy);
				if (isInside(pos))
				{
					int c = (bm.getPixel(pos.x, pos.y) & 0xFF000000) >> 24;
					if ( c != 0)
					{
						ArrayList<XY> poses = new ArrayList<XY>();
						findArrow(modbm, pos, poses);
						measArrow(poses,dirvec);
					}
				}
			}
		
		// Angle in degrees, clockwise from image up, since y grows downward; it lies in -180..180.
		// Example: dirvec (1, 0) gives 90, and (0, -1) gives 0.
		double dir = Math.atan2(dirvec.x,-dirvec.y) / Math.PI*180.0;
		wm.dir = (float) dir;
		
	}
}
