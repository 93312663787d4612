/*
 * Readout for the main screen: a large reading line on top, then a row with the two LEDs, the
 * battery and the clock. The reading shows either the BPM or the measurement details.
 * updateDisplay rebuilds both strings each time and setInfoMode picks which one is shown, so
 * toggling never loses data. Battery and clock change only when their methods are called.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevik.hydra.android.R;

import java.util.Date;

public class DisplayContainer extends LinearLayout {

	private final TextView reading, battery, clock;
	private final TextView[] leds;
	/**
	 * Both texts are kept ready, so a mode switch needs no new numbers.
	 */
	private String bpmText, infoText;
	private boolean infoMode;
	/**
	 * Stays -1 until a level arrives, and -1 shows no battery text.
	 */
	private int batteryLevel = -1;

	public DisplayContainer(Context context, float density, View.OnClickListener listener) {
		super(context);
		setOrientation(VERTICAL);
		// A tap on the reading (id 24) toggles info mode.
		reading = addText(this, 0);
		reading.setTextSize(32);
		reading.setId(24);
		reading.setOnClickListener(listener);
		LinearLayout status = new LinearLayout(context);
		addView(status);
		leds = new TextView[] {addText(status, R.string.led_measure), addText(status, R.string.led_sound)};
		battery = addText(status, 0);
		clock = addText(status, 0);
		// Starts with dashes and zero details, so the reading is never empty.
		updateDisplay(0, 0, 0, 0);
	}

	private TextView addText(LinearLayout parent, int text) {
		TextView view = new TextView(getContext());
		if(text != 0) {
			view.setText(text);
		}
		// In the vertical column an item takes its own width. In the status row, width 0 with
		// weight 1 splits the row into four equal parts.
		parent.addView(view, new LayoutParams(parent == this ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, 1));
		return view;
	}

	// LED 1 is measuring, LED 2 is sound.
	public void setLEDState(int led, boolean on) {
		// Only 1 and 2 are valid; any other value throws ArrayIndexOutOfBoundsException.
		leds[led - 1].setTextColor(on ? 0xff40e040 : 0xff505050);
	}

	public void setInfoMode(boolean infoMode) {
		this.infoMode = infoMode;
		reading.setText(infoMode ? infoText : bpmText);
	}

	public void setDisplayEnabled(boolean enabled, boolean keepReading) {
		// Dimmed to 60% when disabled; unless keepReading is true, the reading falls back to
		// dashes.
		setAlpha(enabled ? 1f : 0.6f);
		if(!keepReading) {
			updateDisplay(0, 0, 0, 0);
		}
	}

	public void updateDisplay(int bpm, int totalFrames, int totalPeaks, float acc) {
		Context ctx = getContext();
		// A bpm of 0 or less shows "--". acc is a 0 to 1 fraction shown as a rounded percent, so
		// 0.876 gives 88.
		bpmText = (bpm > 0 ? String.valueOf(bpm) : "--") + " " + ctx.getString(R.string.display_bpm_label);
		infoText = ctx.getString(R.string.display_info, totalFrames, totalPeaks, Math.round(acc * 100));
		setInfoMode(infoMode);
	}

	// -1 (power intents carry none) keeps the last level.
	public void setBatteryLevel(int level, boolean isCharging) {
		if(level >= 0) {
			batteryLevel = level;
		}
		Context ctx = getContext();
		// For example, level 90 while charging gives the battery label with 90 plus the charging
		// label, as in "Battery 90% charging". A later call with -1 and false keeps 90 and drops
		// the charging part.
		battery.setText((batteryLevel >= 0 ? ctx.getString(R.string.battery_label, batteryLevel) : "") + (isCharging ? ctx.getString(R.string.charging_label) : ""));
	}

	public void onTimeChanged() {
		// Formats the present time in the user's 12 or 24 hour setting.
		clock.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
	}
}
