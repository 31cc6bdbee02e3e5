/*
 * Holds one wind location with its cached 24 hourly measurements and turns them into a line chart.
 * The constructor picks, among the given wind maps that contain the point, the one whose center is
 * nearest. getWindMeas fills each hourly slot from that map, measuring again only slots that are
 * empty or from another period. CreateChart plots from and to speeds in the chosen unit and
 * attaches WindDirAnnotation, which draws direction arrows, optional speed labels and night
 * shading from the sun times given to setSunTimes. getState and setState carry the measurement
 * list as a save string.
 */
package se.valsara.scandinavianwind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.annotations.CategoryAnnotation;
import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

/**
 * Represents a specific location to look at the wind.
 * Also handles charting of the wind history.
 */

public class WindSpot {
  /**
   * Set by getWindMeas or restored by setState; null until one of them runs.
   */
  private WindMeasList measlist = null; // measurements
  private int id; 						// id of the wind spot
  private String name; 					// short name of the wind spot
  private double lat;					// latitude (deg)
  private double lon;			// longitude (deg)
  private boolean own = false; // owned by the user
  /**
   * Stays null when no map contains the spot, which makes getWindMeas and getMapWebURI return
   * null.
   */
  private WindMap wmap = null; 			// the windmap containing this spot with the closest center
  private ArrayList<WindMap> windmaps; // the windmaps to search for closest
  /**
   * Set by setChartFontSize and reused as the annotation text size.
   */
  private int chartfontsize = 10;
  private boolean windannotations = false;
  private WindService.SunTimes suntimes = null;
  private String status = "";
  /**
   * Only "knots" and "km/h" change the conversion; any other value leaves speeds in m/s.
   */
  private String windunit = "m/s";


  public void setWindUnit(String unit) {
     windunit = unit;
  }
  public void setState(String savestring) {
    // Replaces the whole list; getWindMeas later reuses its slots only if it holds exactly 24.
    measlist = new WindMeasList(savestring);
  }
  public void setStatus(String status) { this.status = status; }
  public String getStatus() { return status; }
  public String getState() {
    String res = "";
    // Empty string when nothing has been measured yet.
    if (measlist != null) res = measlist.toSaveString();
    return res;
  }
  /**
   * Copies only descriptive fields; the id, maps, measurements and chart settings stay, so cached
   * measurements survive a spot list refresh.
   */
  public void updateFrom(WindSpot newspot) {
    name = newspot.name;
    lat = newspot.lat;
    lon = newspot.lon;
    own = newspot.own;
    status = newspot.status;
  }

  /**
   * Constructor
   * @param id
   * @param name
   * @param lat
   * @param lon
   * @param windmaps
   */
  public WindSpot(int id,String name, double lat, double lon, ArrayList<WindMap> windmaps) {

    this.id = id;
    this.name = name;
    this.lat = lat;	this.lon = lon;
    this.windmaps = windmaps;

    // Any real distance is below this start value; on equal distances the earlier map in the list
    // is kept.
    double mindist = 1e10;

    for (int t=0;t<this.windmaps.size();t++) {
      if (this.windmaps.get(t).isInside(this.lat,this.lon)) {
        double dist = this.windmaps.get(t).getDistFromCenter(this.lat,this.lon);
        if (dist < mindist) {
          wmap = this.windmaps.get(t);
          mindist = dist;
        }
      }
    }
  }

  public int getId() { return id; }
  public String getName() { return name; }
  public double getLat() { return lat; }
  public double getLon() { return lon; }
  public boolean getOwn() { return own; }
  public void setOwn(boolean own) { this.own = own; }
  public WindMap getWindMap() { return wmap; }
  public void setWindAnnotations(boolean windannotations) { this.windannotations = windannotations; }

  /**
   * Creates a wind chart given the wind measurement list
   * @param wms
   * @return the chart, null if there are no measurements
   */
  public AFreeChart CreateChart(WindMeasList wms) {
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    // No chart is built for a null or empty list.
    if ((wms == null) || (wms.meas.size() == 0)) return null;

    Calendar cal = Calendar.getInstance();
    double windconv = 1;
    // Speeds are stored in m/s: 10 m/s becomes 10*3.6/1.852 ≈ 19.4 knots or 36 km/h.
    if (windunit.equals("knots")) windconv = 3.6/1.852;
    if (windunit.equals("km/h")) windconv = 3.6;
    for (int t=0;t<wms.meas.size();t++) {
      // Null slots are skipped, so the column count matches the non-null count that
      // WindDirAnnotation uses for positions.
      if (wms.meas.get(t) != null) {
        Date date = wms.meas.get(t).timestamp.getDate();
        cal.setTime(date); // set the time
        // The column label is just the hour of day, for example "14".
        String x = ""+cal.get(Calendar.HOUR_OF_DAY);
        dataset.addValue(wms.meas.get(t).windfrom*windconv, "From", x);
        dataset.addValue(wms.meas.get(t).windto*windconv, "To", x);
      }
    }
    AFreeChart chart = ChartFactory.createLineChart(null,
        "Time [h]","Wind ["+windunit+"]",dataset,
        PlotOrientation.VERTICAL, false,true,false);

    CategoryPlot plot = (CategoryPlot)chart.getPlot();
    plot.addAnnotation(new WindDirAnnotation(wms));

    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    CategoryAxis cataxis = plot.getDomainAxis();

    // Fixed scale of 0 to 21 m/s in the display unit; in km/h the top is 75.6.
    rangeAxis.setRange(0,21.0*windconv);
    cataxis.setMaximumCategoryLabelWidthRatio(2.0f);
    cataxis.setUpperMargin(0.01);
    cataxis.setLowerMargin(0.01);

    chart.setBackgroundPaintType(null);
    chart.setBorderPaintType(null);

    return chart;
  }

  public AFreeChart GetWindChart(WindServiceInterface wsi) {
    return CreateChart(getWindMeas(wsi));
  }

  public void setChartFontSize(AFreeChart chart,float scale) {
    // Font size grows with the square root of the scale: scale 1 gives 11 and scale 4 gives 22,
    // with the fraction truncated.
    chartfontsize = (int)(11*(float)Math.sqrt(scale));
    Font font = new Font("SansSerif",0,chartfontsize); // plain style
    CategoryPlot plot = (CategoryPlot)chart.getPlot();
    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    CategoryAxis catAxis = plot.getDomainAxis();
    rangeAxis.setTickLabelFont(font);
    rangeAxis.setLabelFont(font);
    catAxis.setLabelFont(font);
    catAxis.setTickLabelFont(font);
  }

  /*
	* Gets a time stamp for the last measurement, returns null if there
	* is no measurement.
	*/
  public WindTimeStamp GetTimeStamp() {
    WindTimeStamp wts = null;
    WindMeasList wms = measlist;
    if (wms != null) wts = wms.timestamp;
    return wts;
  }

  public boolean needsRefresh(WindTimeStamp wts) {
    WindMeasList wms = measlist;
    // Without a cached list a refresh is always needed; otherwise wts decides against the stored
    // stamp, so it must not be null then.
    if (wms == null) return true;
    return wts.newPeriod(wms.timestamp);
  }


  /**
   * Returns the windmap web URI for detailed view, null if no windmap exists
   * @return the web URI or null
   */
  public Uri getMapWebURI() {
    Uri uri = null;
    if (wmap != null) {
      uri = Uri.parse(wmap.getWebURL());
    }
    return uri;
  }

  /**
   * Gets the wind measurements for this place,
   * measuring missing or outdated hours from the wind map
   * @param wsi receives progress, may be null
   * @return the measurements, null if none are available
   */
  synchronized public WindMeasList getWindMeas(WindServiceInterface wsi) {
    // Synchronized on this spot, so concurrent callers take turns reading and replacing measlist.
    Log.d("LBWS",name+": Get Wind Meas");
    WindMeasList wms;
    if (wmap == null) return null;
    // When this is null, nothing is measured and the cached list is returned as it stands, if it
    // has a stamp.
    WindTimeStamp wts = wmap.LoadMetaData();
    wms = measlist;
    if (wts != null) {
      // A cache that does not hold exactly 24 slots is dropped for a fresh 24-slot list.
      if ((wms == null) || (wms.meas.size() != 24)) {
        wms = new WindMeasList(24);
      }
      wms.timestamp = wts;
      for (int t=0;t<24;t++) {
        WindMeas wm = wms.meas.get(t);
        // A slot is measured again when it is empty or when its own stamp's newPeriod reports the
        // map's stamp as a new period.
        if ((wm == null) || wm.timestamp.newPeriod(wts)) {
          wm = wmap.Measure(t,lat,lon);
          wms.meas.set(t, wm);
        }
        // Reported before each later slot, so progress peaks at 23*100/24 = 95 and never reaches
        // 100 here.
        if (wsi != null) wsi.WindChartProgress(t*100/24);
      }
    }

    // Stored before the checks below, so a new list becomes the cache even when it is returned.
    measlist = wms;
    if ((wms != null) && (wms.timestamp != null) && (wms.meas != null)) {
      return wms;
    }
    return null;
  }

  public void setSunTimes(WindService.SunTimes suntimes) { this.suntimes = suntimes; }

  private class WindDirAnnotation implements CategoryAnnotation {
    private WindMeasList wms;
    public WindDirAnnotation(WindMeasList wms) {
      this.wms = wms;
    }
    public void draw(Canvas canvas, CategoryPlot catplot,
        RectShape drawarea, CategoryAxis cataxis,
        ValueAxis valueaxis) {

      // Nothing is drawn for a missing or empty list.
      if ((wms == null) || (wms.meas == null) || (wms.meas.size() == 0)) return;
      double windconv = 1;
      if (windunit.equals("knots")) windconv = 3.6/1.852;
      if (windunit.equals("km/h")) windconv = 3.6;

      Iterator<WindMeas> itr = wms.meas.iterator();
      int index = 0;
      // The chart has a category per measurement, null slots left out.
      int category = 0, categories = 0;
      // Positions come from getCategoryMiddle over non-null slots only, matching the columns
      // CreateChart created.
      for (WindMeas m : wms.meas) if (m != null) categories++;


      Paint arrowpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      arrowpaint.setColor(Color.BLACK);


      arrowpaint.setStrokeWidth(1);

      Path arrow = new Path();
      // Arrow 10 px long pointing along +x, with a 6 px wide head, centred on the origin so
      // rotation turns it about its middle.
      arrow.moveTo(-5,0); arrow.lineTo(-5,1);
      arrow.lineTo(2,1); arrow.lineTo(2,3);
      arrow.lineTo(5,0); arrow.lineTo(2,-3);
      arrow.lineTo(2,-1); arrow.lineTo(-5,-1);
      arrow.close();

      arrowpaint.setTextAlign(Paint.Align.CENTER);
      arrowpaint.setTextSize(chartfontsize);

      // With no sun times both stay at 24, which never falls in an interval ending at hours 0 to
      // 23, so no night is drawn.
      double sunset = 24.0,sunrise = 24.0;

      if (suntimes != null) {
        sunset = suntimes.sunsethour;
        sunrise = suntimes.sunrisehour;
      }

      // Zero means no sunset is pending; a nonzero value is the x of a sunset still waiting for
      // its sunrise.
      float sunsetx = 0;

      // remember the time hour for the most recent piece of data
      double lasthour = -1;
      float lastcx = 0;
      int lastwindindex = 0;
      while (itr.hasNext()) {

        WindMeas wm = itr.next();
        if (wm != null) {
          // calculate the current position among the categories,
          // in pixels
          float cx = (float)cataxis.getCategoryMiddle(category,categories,drawarea,RectangleEdge.BOTTOM);
          float cy = drawarea.getMaxY()-10;

          Date date =  wm.timestamp.getDate();
          Calendar cal = Calendar.getInstance();
          cal.setTime(date);
          double hour = cal.get(Calendar.HOUR_OF_DAY);
          // The first measurement starts with lasthour equal to its own hour, so its interval is
          // empty.
          if (lasthour < 0) lasthour = hour;

          if ((sunset >= lasthour) && (sunset < hour)) {
            // if sunset is located in the interval between last and the current hour,
            // then calculate sunset's pixel position
            float alpha = (float)sunset-(float)lasthour;
            // alpha is how far the sunset lies past the last hour: sunset 20.5 between hours 20
            // and 21 gives 0.5, midway between the two columns.
            sunsetx = alpha*cx + (1-alpha)*lastcx;
          }
          boolean sunriseinterval = (sunrise >= lasthour) && (sunrise < hour);
          // A night is drawn when the sunrise lies in this interval, or at the last measurement
          // while a sunset is still pending, which leaves the night open to the right edge.
          if (sunriseinterval || ((sunsetx > 0) && !itr.hasNext())) {
            // draw the night

            float alpha = (float)sunrise-(float)lasthour;
            float sunrisex = alpha*cx + (1-alpha)*lastcx;
            float h1 = drawarea.getMaxY();
            float h2 = drawarea.getMinY();
            Paint nightpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            Path nightpath = new Path();
            float setxoffset=10,risexoffset=10;
            if (sunsetx == 0) {
              // No sunset seen before this sunrise: the night starts at the plot's left edge with
              // no fade-in band.
              sunsetx = drawarea.getMinX();
              setxoffset = 0;
            }
            else {
              nightpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

              nightpath = new Path();
              // A 20 px band centred on sunset fades from transparent to the night colour.
              nightpath.moveTo(sunsetx-10,h1);nightpath.lineTo(sunsetx+10,h1);
              nightpath.lineTo(sunsetx+10,h2);nightpath.lineTo(sunsetx-10,h2);
              nightpath.lineTo(sunsetx-10,h1);

              LinearGradient nighton =
                  new LinearGradient(sunsetx-10,0,sunsetx+10,0,0,0x18000000,Shader.TileMode.CLAMP);
              nightpaint.setColor(Color.BLACK); nightpaint.setShader(nighton);
              canvas.drawPath(nightpath,nightpaint);
            }
            if (!itr.hasNext() && !sunriseinterval) {
              // At the last measurement with no sunrise in view, the night runs to the right edge
              // with no fade-out band.
              sunrisex = drawarea.getMaxX();
              risexoffset = 0;
            }
            else {
              nightpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

              nightpath = new Path();
              nightpath.moveTo(sunrisex-10,h1);nightpath.lineTo(sunrisex+10,h1);
              nightpath.lineTo(sunrisex+10,h2);nightpath.lineTo(sunrisex-10,h2);
              nightpath.lineTo(sunrisex-10,h1);
              LinearGradient nightoff =
                  new LinearGradient(sunrisex-10,0,sunrisex+10,0,0x18000000,0,Shader.TileMode.CLAMP);
              nightpaint.setColor(Color.BLACK); nightpaint.setShader(nightoff);
              canvas.drawPath(nightpath,nightpaint);
            }

            nightpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nightpaint.setColor(0x18000000);

            nightpath = new Path();
            // The body lies between the fade bands, inset 10 px on each side that has a band so
            // the two do not overlap.
            nightpath.moveTo(sunsetx+setxoffset,h1);nightpath.lineTo(sunrisex-risexoffset,h1);
            nightpath.lineTo(sunrisex-risexoffset,h2);nightpath.lineTo(sunsetx+setxoffset,h2);
            nightpath.lineTo(sunsetx+setxoffset,h1);
            canvas.drawPath(nightpath, nightpaint);

            // Cleared so the next night waits for another sunset.
            sunsetx = 0;
          }
          lastcx = cx;
          lasthour = hour;

          Matrix rot = new Matrix();
          // The arrow points along +x, so dir 0 draws it pointing up and dir 90 pointing right.
          rot.setRotate(wm.dir-90);
          Path rotarrow = new Path();
          arrow.transform(rot,rotarrow);
          // Placed at the column centre, 10 px above the bottom of the plot.
          rotarrow.offset(cx,cy);

          canvas.drawPath(rotarrow,arrowpaint);

          // only add windspeed if switch is requested
          if (windannotations) {
            // add speed values where the wind changes, and at the end
            boolean addspeeds = !itr.hasNext();
            if (itr.hasNext()) {
              // index counts every slot, including nulls, so the next raw slot decides whether the
              // current run of equal from-speeds ends here.
              if ((wms.meas.get(index+1) == null) || (wms.meas.get(index+1).windfrom != wm.windfrom)) addspeeds = true;
            }
            if (addspeeds) {
              // add average x position for max & min text
              cx = (float)(cataxis.getCategoryMiddle(lastwindindex,categories,drawarea,RectangleEdge.BOTTOM)+
                  cataxis.getCategoryMiddle(category,categories,drawarea,RectangleEdge.BOTTOM))/2;
              // add wind speeds - min speed
              cy = (float)valueaxis.valueToJava2D(wm.windfrom*windconv,drawarea,RectangleEdge.LEFT);
              // Rounded to whole numbers and drawn 5 px above the line point.
              canvas.drawText(String.format("%.0f",wm.windfrom*windconv),cx,cy-5,arrowpaint);
              // add wind speeds - max speed
              cy = (float)valueaxis.valueToJava2D(wm.windto*windconv,drawarea,RectangleEdge.LEFT);
              canvas.drawText(String.format("%.0f",wm.windto*windconv),cx,cy-5,arrowpaint);

              // The next run starts with the following measurement.
              lastwindindex = category+1;
            }
          }
          // category counts only drawn measurements, while index below counts every slot.
          category++;
        }
        index++;
      }
    }
  }
}
