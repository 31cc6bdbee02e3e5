/*
 * A LinearLayout that paints its own background. Two translucent vertical gradients are drawn, one
 * filling the view and a second inset by three pixels, and then the children are drawn over them
 * as usual.
 */
package se.valsara.scandinavianwind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class WindSpotLayout extends LinearLayout {
		
	public void init() {
		// Without this, a ViewGroup skips onDraw and the background would never be painted.
		this.setWillNotDraw(false);
	}
	
	public WindSpotLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WindSpotLayout(Context context) {
		super(context);
		init();		
	}
 
	@Override
	protected void onDraw(Canvas canvas) {
		float w=this.getWidth();
		float h=this.getHeight();

		Paint p=new Paint();
		Paint t=new Paint();
		
		t.setTextSize(20);
		
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setShader(new LinearGradient(0,0,0,h,Color.argb(128, 240, 240, 240),Color.argb(128, 144,144,144), Shader.TileMode.CLAMP));
		t.setColor(Color.BLACK);
		t.setFlags(Paint.ANTI_ALIAS_FLAG);
		// A corner radius of 0 gives square corners.
		canvas.drawRoundRect(new RectF(0,0,w,h), 0, 0, p);
		p.setShader(new LinearGradient(0,0,0,h,Color.argb(128, 192, 192, 192),Color.argb(128, 240,240,240), Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(3,3,w-3,h-3), 0, 0, p);

		super.onDraw(canvas);
	}
}
