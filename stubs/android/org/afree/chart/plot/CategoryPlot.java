/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: a line per
 * series of the dataset over its categories, with value grid lines and tick labels, axis labels,
 * then the added annotations over the data area.
 */
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import org.afree.chart.annotations.CategoryAnnotation;
import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class CategoryPlot {
	private static final int[] SERIES_COLORS = { Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA };
	private final DefaultCategoryDataset dataset;
	private final CategoryAxis domainAxis;
	private final NumberAxis rangeAxis;
	private final ArrayList<CategoryAnnotation> annotations = new ArrayList<CategoryAnnotation>();

	public CategoryPlot(DefaultCategoryDataset dataset, CategoryAxis domainAxis, NumberAxis rangeAxis) {
		this.dataset = dataset;
		this.domainAxis = domainAxis;
		this.rangeAxis = rangeAxis;
	}

	public CategoryAxis getDomainAxis() {
		return domainAxis;
	}

	public ValueAxis getRangeAxis() {
		return rangeAxis;
	}

	public void addAnnotation(CategoryAnnotation annotation) {
		annotations.add(annotation);
	}

	public void draw(Canvas canvas, RectShape area) {
		Paint tick = rangeAxis.tickLabelFont(Color.DKGRAY);
		Paint label = rangeAxis.labelFont(Color.BLACK);
		double step = rangeAxis.tickUnit();
		ArrayList<Double> ticks = new ArrayList<Double>();
		float tickWidth = 0;
		for (double v = Math.ceil(rangeAxis.lower / step) * step; v <= rangeAxis.upper + step / 1e6; v += step) {
			ticks.add(v);
			tickWidth = Math.max(tickWidth, tick.measureText(String.format("%.0f", v)));
		}
		Paint catTick = domainAxis.tickLabelFont(Color.DKGRAY);
		Paint catLabel = domainAxis.labelFont(Color.BLACK);
		float left = area.getMinX() + label.getTextSize() + tickWidth + 8;
		float top = area.getMinY() + tick.getTextSize() / 2 + 2;
		float bottom = area.getMaxY() - catTick.getTextSize() - catLabel.getTextSize() - 8;
		RectShape data = new RectShape(left, top, area.getMaxX() - 5 - left, bottom - top);

		Paint grid = new Paint();
		grid.setColor(Color.LTGRAY);
		tick.setTextAlign(Paint.Align.RIGHT);
		for (double v : ticks) {
			float y = (float) rangeAxis.valueToJava2D(v, data, RectangleEdge.LEFT);
			canvas.drawLine(left, y, data.getMaxX(), y, grid);
			canvas.drawText(String.format("%.0f", v), left - 4, y + tick.getTextSize() / 3, tick);
		}
		label.setTextAlign(Paint.Align.CENTER);
		canvas.save();
		canvas.rotate(-90, area.getMinX() + label.getTextSize(), (top + bottom) / 2);
		canvas.drawText(rangeAxis.label, area.getMinX() + label.getTextSize(), (top + bottom) / 2, label);
		canvas.restore();

		int n = dataset.getColumnCount();
		float widest = 0;
		for (int c = 0; c < n; c++)
			widest = Math.max(widest, catTick.measureText(dataset.getColumnKey(c).toString()));
		// Labels wider than their room shrink to fit; labels are spaced so that they don't overlap.
		float categoryWidth = data.getWidth() / Math.max(n, 1);
		float room = domainAxis.getMaximumCategoryLabelWidthRatio() * categoryWidth;
		if (widest > room) {
			catTick.setTextSize(catTick.getTextSize() * room / widest);
			widest = room;
		}
		int every = Math.max(1, (int) Math.ceil((widest + 4) / categoryWidth));
		catTick.setTextAlign(Paint.Align.CENTER);
		for (int c = 0; c < n; c += every)
			canvas.drawText(dataset.getColumnKey(c).toString(), x(c, data), bottom + catTick.getTextSize() + 2, catTick);
		catLabel.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(domainAxis.label, (left + data.getMaxX()) / 2, area.getMaxY() - 4, catLabel);

		Paint axis = new Paint();
		axis.setColor(Color.GRAY);
		canvas.drawLine(left, top, left, bottom, axis);
		canvas.drawLine(left, bottom, data.getMaxX(), bottom, axis);

		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(2);
		for (int r = 0; r < dataset.getRowCount(); r++) {
			Path path = new Path();
			boolean started = false;
			for (int c = 0; c < n; c++) {
				Double v = dataset.getValue(r, c);
				// A missing value is skipped, and the line runs straight on to the next present
				// value, unlike the library's line renderer, which leaves a gap at a null.
				if (v == null)
					continue;
				float y = (float) rangeAxis.valueToJava2D(v, data, RectangleEdge.LEFT);
				if (started)
					path.lineTo(x(c, data), y);
				else
					path.moveTo(x(c, data), y);
				started = true;
			}
			line.setColor(SERIES_COLORS[r % SERIES_COLORS.length]);
			canvas.drawPath(path, line);
		}

		for (CategoryAnnotation a : annotations)
			a.draw(canvas, this, data, domainAxis, rangeAxis);
	}

	private float x(int column, RectShape data) {
		return (float) domainAxis.getCategoryMiddle(column, dataset.getColumnCount(), data, RectangleEdge.BOTTOM);
	}
}
