package se.valsara.scandinavianwind;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.afree.chart.AFreeChart;
import org.afree.graphics.geom.RectShape;

/** Class containing view defining a wind spot. */
class WindSpotView extends RelativeLayout implements WindServiceInterface {

	/**
	 * The context passed to init; used for preferences and to bind the wind service.
	 */
	private Context context;								// Context to use
	private WindSpot ws = null;								// Current wind spot to view
	private int defaultheight = 300;						// Default height if undefined
	private Bitmap chartbitmap;								// Chart bitmap to draw
	private int chartmargin = 10;							// Pixel margin for chart
	private int nameheight = 20;							// Pixel height of name
	private boolean showname = true;						// True if show name
	private DisplayMetrics displaymetrics = null;			// Display metrics
	private int index = 0;									// Index number to display
	private AFreeChart chart = null;						// Current chart
	private WindTimeStamp wts = null;						// Time stamp to see if we need to refresh
	private ProgressBar progressbar; 						// Progress bar view
	private WindService windservice = null;					// Service to do actual bg work
	private boolean servicebound = false; 					// True if service is bound
	private boolean refreshinprogress = false;				// True if refresh in progress
	private Paint bgpaint = null;							// Background paint
	private Paint innerpaint = null;						// Inner background paint
	private Paint textpaint = null;							// Text paint
	private RectF sizerect = null; 							// Outer size rectangle
	private RectF innersizerect = null; 					// Inner size rectangle
	private WindService.SunTimes suntimes = null;			// Sun times
	private boolean isclosest = false; 						// True if the closest spot

	/** Handler to set progress  */
	private Handler progressHandler = new Handler() {
		// Only values below 100 are shown; WindChartDone hides the bar instead of filling it.
		public void handleMessage(Message msg) {
			if (msg.what < 100)
				progressbar.setProgress(msg.what);
		}
	};

	/** Service connection handler for service */
	private ServiceConnection sc = new ServiceConnection() {
		// Bound only to start one analysis. The job and sun times are handed over, then the
		// service is unbound at once, and results arrive through WindChartProgress and
		// WindChartDone.
		public void onServiceConnected(ComponentName className, IBinder service) {
			windservice = ((WindService.WindBinder) service).getService();
			windservice.AnalyzeWindChart(ws, WindSpotView.this);
			suntimes = windservice.calcSunTimes(ws.getLat(), ws.getLon());
			stopAnalyzeService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			windservice = null;
		}
	};

	/** Constructor */
	public WindSpotView(Context context) {
		super(context);
		init(context, null, 0, false);
	}

	/** Constructor */
	public WindSpotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With the name hidden, nameheight becomes 0, so the chart starts at the top margin and
		// gets the full height.
		showname = attrs.getAttributeBooleanValue("http://schemas.valsara.se", "showname", true);
		if (!showname)
			nameheight = 0;
		init(context, null, 0, false);
	}

	/** Constructor */
	public WindSpotView(Context context, WindSpot ws,
			int index, boolean isclosest) {
		super(context);
		init(context, ws, index, isclosest);
	}

	/** Set display metrics to get dpi/density */
	public void setDisplayMetrics(DisplayMetrics dm) {
		displaymetrics = dm;
		// Height grows with the square root of density: 1.0 gives 250 px and 2.0 gives about 353
		// px. Only later measure passes see it.
		if (dm != null)
		    defaultheight = (int) (250 * (float)Math.sqrt(dm.density));
	}

	/** Init method to set up view */
	public void init(Context context, WindSpot ws,
			int index, boolean isclosest) {

		// Save context and windspot
		this.context = context;		// Context to use
		this.ws = ws;
		this.index = index;
		this.isclosest = isclosest;

		// Create params
		LayoutParams l = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Full width, and height from onMeasure (defaultheight unless the parent fixes it).
		setLayoutParams(l);

		// Add progress bar
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressbar.setProgress(0);
        progressbar.setIndeterminate(false);
        progressbar.setMax(100);
        // Fixed 200 x 5 px bar, centred over where the chart is drawn.
        LayoutParams lp = new LayoutParams (200, 5);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressbar, lp);

		// A ViewGroup skips onDraw by default; without this neither the background, the name nor
		// the chart is painted.
		setWillNotDraw(false);
		refreshChart();
	}

	/** Start service to analyze chart */
	void startAnalyzeService() {
		refreshinprogress = true;
		progressbar.setProgress(0);
		progressbar.setVisibility(VISIBLE);
		Intent serviceintent = new Intent(context, WindService.class);
		// BIND_AUTO_CREATE creates the service if needed. Binding is asynchronous, so the work
		// starts in onServiceConnected.
		context.bindService (serviceintent, sc, Context.BIND_AUTO_CREATE);
		servicebound = true;
	}

	/** Stop service */
	void stopAnalyzeService() {
		// The flag keeps the connection from being unbound twice.
		if (servicebound) {
			context.unbindService(sc);
			servicebound = false;
		}
	}

	/** Get wind spot for this view */
	public WindSpot getWindSpot() {
		return ws;
	}

	/** Set wind spot for this view
	 * @param ws Wind spot to set for this view
	 */
	public void setWindSpot(WindSpot ws) {
		this.ws = ws;
		refreshChart();
	}

	/** Get index for this view */
	public int getIndex() {
		return index;
	}

	/** Set index for this view
	 * @param index Index to set for this view
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/** Set if this is the view for the closest spot */
	public void setClosest(boolean isclosest) {
		this.isclosest = isclosest;
	}

	/** Return true if this is view for closest spot */
	public boolean getIsClosest() {
		return isclosest;
	}

	/** On measure override */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get width/height
		int nwidth = MeasureSpec.getSize(widthMeasureSpec);
		int nheightmode = MeasureSpec.getMode(heightMeasureSpec);
		int nheight = MeasureSpec.getSize(heightMeasureSpec);
		// Width is always taken from the parent. Height is defaultheight unless the parent demands
		// an exact size, and children are measured against that fixed size.
		if (nheightmode != MeasureSpec.EXACTLY)
			nheight = defaultheight;

		// Set New Measurement
		super.onMeasure(MeasureSpec.makeMeasureSpec(nwidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(nheight, MeasureSpec.EXACTLY));
		setMeasuredDimension(nwidth, nheight);
	}

	/** On draw override */
	protected void onDraw(Canvas canvas) {
		
		// Check if need to refresh chart
		if (wts != null && ws != null && ws.needsRefresh(wts))
			refreshChart();

		// Draw background
		if (bgpaint != null) {
			canvas.drawRoundRect (sizerect, 0, 0, bgpaint);
			canvas.drawRoundRect (innersizerect, 0, 0, innerpaint);
		}

		// Draw name
		if (showname) {
			String name = "";
			if (isclosest)
				name += "Closest Spot: ";
			name += ws.getName();
			// The text is placed by its baseline, so y = 5 + nameheight keeps it inside the name
			// strip.
			canvas.drawText(name, 10, 5 + nameheight, textpaint);
		}
		
		// If chart, draw
		if (chartbitmap != null)
			canvas.drawBitmap(chartbitmap, chartmargin, nameheight + chartmargin, null);
		
		// Forward
		super.onDraw(canvas);
	}

	/** Size changed override */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The paints are rebuilt here because the gradients span the new height h.
		bgpaint = new android.graphics.Paint();
		textpaint = new android.graphics.Paint();
		textpaint.setTextSize(20);
		bgpaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		bgpaint.setShader(
				new android.graphics.LinearGradient
				(0, 0, 0, h, android.graphics.Color.argb(128, 240, 240, 240), 
						android.graphics.Color.argb(128, 144, 144, 144), 
						android.graphics.Shader.TileMode.CLAMP));
		textpaint.setColor(android.graphics.Color.BLACK);
		textpaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		sizerect = new RectF (0, 0, w, h);
		innerpaint = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);
		innerpaint.setShader(
				new android.graphics.LinearGradient
				(0, 0, 0, h, android.graphics.Color.argb(128, 192, 192, 192), 
						android.graphics.Color.argb(128, 240, 240, 240), 
						android.graphics.Shader.TileMode.CLAMP));
		// A 3 px inset on every side leaves a visible band of the outer rectangle.
		innersizerect = new RectF (3, 3, w - 3, h - 3);
		// Re-render so the chart bitmap matches the new size.
		renderChart();
	}

	/** Render/refresh current chart on screen bitmap */
	public void renderChart() {
		if (chart != null) {

			// Get width/height
			int w = getWidth() - chartmargin * 2;
			// The bitmap fills what is left after the margins and name strip. A 480 x 300 view
			// with margin 10 and name 20 gives 460 x 260, drawn at (10, 30) in onDraw.
			int h = getHeight() - chartmargin * 2 - nameheight;

			// Make sure we're initialized
			if (w > 0 && h > 0 && chart != null) {

				if (displaymetrics != null)
					ws.setChartFontSize (chart, displaymetrics.density);

				// Get preferences
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// Settings are read on every render, so a changed preference shows up on the next
				// render.
				boolean annotations = sp.getBoolean ("windchartannotations", true);
				ws.setWindAnnotations(annotations);
				ws.setSunTimes(suntimes);
				ws.setWindUnit(sp.getString("windunit", "m/s"));

				// Create new bitmap + canvas to draw the chart
				RectShape rs = new RectShape (0, 0, w, h);
				// A fresh bitmap per render; the one being drawn is replaced only once the new one
				// is complete.
				Bitmap bm = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
				Canvas b = new android.graphics.Canvas (bm); 
				chart.draw (b, rs);
				chartbitmap = bm;
			}
		}
		else
			chartbitmap = null;
	}

	/** Refresh chart from wind service */
	public void refreshChart() {
		// Get preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (ws != null)
			ws.setWindUnit(sp.getString("windunit", "m/s"));

		// Only one analysis at a time; the flag is cleared in WindChartDone. The wind unit above
		// is still applied when a refresh is already running.
		if (!refreshinprogress) {
			refreshinprogress = true;
			progressbar.setProgress(0);
			progressbar.setVisibility(VISIBLE);
			if (windservice != null) {
				windservice.AnalyzeWindChart(ws, this);
				suntimes = windservice.calcSunTimes(ws.getLat(), ws.getLon());
			}
			else
				startAnalyzeService();
		}
	}

	/** WindService progress callback */
	public void WindChartProgress(int p) {
		// The bar is updated on the handler's thread.
		progressHandler.sendEmptyMessage(p);
	}

	/** Chart/wind analysis done callback */
	public void WindChartDone(AFreeChart chart, WindTimeStamp wts) {
		this.chart = chart;
		this.wts = wts;
		// Cleared before rendering so a later refreshChart can start a new analysis.
		refreshinprogress = false;
		renderChart();
		progressbar.setVisibility(INVISIBLE);
		invalidate();
	}

}
