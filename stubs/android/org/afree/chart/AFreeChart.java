/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: a chart of one
 * plot over a background, inside a border.
 */
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.afree.chart.plot.CategoryPlot;
import org.afree.graphics.geom.RectShape;

public class AFreeChart {
	private final CategoryPlot plot;
	private Paint backgroundPaint = new Paint();
	private Paint borderPaint = new Paint();

	public AFreeChart(CategoryPlot plot) {
		this.plot = plot;
		backgroundPaint.setColor(Color.WHITE);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public CategoryPlot getPlot() {
		return plot;
	}

	/** Null draws no background. */
	public void setBackgroundPaintType(Paint paint) {
		backgroundPaint = paint;
	}

	/** Null draws no border. */
	public void setBorderPaintType(Paint paint) {
		borderPaint = paint;
	}

	public void draw(Canvas canvas, RectShape area) {
		if (backgroundPaint != null)
			canvas.drawRect(area.getMinX(), area.getMinY(), area.getMaxX(), area.getMaxY(), backgroundPaint);
		plot.draw(canvas, new RectShape(area.getMinX() + 2, area.getMinY() + 2, area.getWidth() - 4, area.getHeight() - 4));
		if (borderPaint != null)
			canvas.drawRect(area.getMinX(), area.getMinY(), area.getMaxX() - 1, area.getMaxY() - 1, borderPaint);
	}
}
