/*
 * A ToggleButton whose checked state is read and set through getState and setState, so a
 * direction's alert on/off is simply whether the button is checked.
 */
package se.valsara.scandinavianwind;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A wind direction that alerts are on or off for; a click flips it before the click listener
 * runs.
 */
class DirButton extends ToggleButton {

	public DirButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getState() {
		return isChecked();
	}

	public void setState(boolean state) {
		setChecked(state);
	}
}
