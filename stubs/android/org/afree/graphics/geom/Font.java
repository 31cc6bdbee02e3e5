/*
 * Stand-in for AFreeChart (org.afree), a chart renderer that no registry serves: a typeface and
 * its size in pixels.
 */
package org.afree.graphics.geom;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private final Typeface typeface;
	private final int size;

	public Font(String name, int style, int size) {
		this.typeface = Typeface.create(name, style);
		this.size = size;
	}

	/** A paint for text in this font. */
	public Paint paint(int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTypeface(typeface);
		p.setTextSize(size);
		p.setColor(color);
		return p;
	}
}
