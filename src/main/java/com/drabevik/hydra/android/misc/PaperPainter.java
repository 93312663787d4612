/*
 * Drawn view fed by a measurement. addTick marks a beat, a posted step every 40 ms moves the trace
 * one column, and onDraw paints the 150 newest columns left to right with the newest at the right
 * edge, so the trace spans 6 seconds. startPaper starts or clears the trace, and stopPaperDelayed
 * lets it run 50 more steps (2 seconds) before stopping and calling back. Text entries are all
 * kept, but only the last three are drawn below the trace.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

// A trace that scrolls while measuring, a spike a beat, over the last lines written.
public class PaperPainter extends View {

	private final static int STEP_MS = 40, TRACE_LENGTH = 150, DELAYED_STEPS = 50, LINES = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<String> entries = new ArrayList<>();
	// A column a step, true on a beat; head is the newest.
	private final boolean[] trace = new boolean[TRACE_LENGTH];
	/**
	 * head indexes the newest column; delayedSteps counts the steps left before a delayed stop and
	 * is 0 when none is pending.
	 */
	private int head, delayedSteps;
	private boolean running, beat;
	private PaperPainterCallback callback;

	/**
	 * A single runnable instance, so removeCallbacks in startPaper can cancel a pending step.
	 */
	private final Runnable scroll = this::step;

	public PaperPainter(Context context, float density, PaperPainterCallback callback, boolean running) {
		super(context);
		this.callback = callback;
		paint.setTextSize(16 * density);
		paint.setStrokeWidth(2 * density);
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (160 * density)));
		startPaper(running);
	}

	public void startPaper(boolean start) {
		// Drops any pending step first, so calling this twice never runs two step loops; it also
		// cancels a pending delayed stop.
		removeCallbacks(scroll);
		running = start;
		delayedSteps = 0;
		if(start) {
			postDelayed(scroll, STEP_MS);
		} else {
			// Stopping blanks the trace, so the next measurement starts from a flat line.
			Arrays.fill(trace, false);
			invalidate();
		}
	}

	// Runs on a while, so the last beats scroll into view.
	public void stopPaperDelayed(PaperPainterCallback callback) {
		this.callback = callback;
		// The count only goes down while steps run; if the paper is stopped, the callback never
		// comes.
		delayedSteps = DELAYED_STEPS;
	}

	public boolean inDelayedStop() {
		return delayedSteps > 0;
	}

	private void step() {
		head = (head + 1) % TRACE_LENGTH;
		// Ticks between two steps collapse into one spike, since beat is only a flag.
		trace[head] = beat;
		beat = false;
		// Stops on the step that brings the count to 0; that step is still drawn.
		if(delayedSteps > 0 && --delayedSteps == 0) {
			running = false;
			callback.onPaperPainterFinished();
		}
		if(running) {
			postDelayed(scroll, STEP_MS);
		}
		invalidate();
	}

	public void addTick() {
		beat = true;
	}

	public void addBPM(long date, int bpm, String label) {
		addEntry(DateFormat.getTimeFormat(getContext()).format(new Date(date)) + "  " + bpm + " " + label);
	}

	public void addProfileName(String name, String label) {
		addEntry(label + " " + name);
	}

	private void addEntry(String entry) {
		entries.add(entry);
		showEntries();
	}

	public void clearEntries() {
		entries.clear();
		showEntries();
	}

	private void showEntries() {
		// For accessibility, as the lines are only drawn.
		setContentDescription(TextUtils.join("\n", entries));
		invalidate();
	}

	public void getSnapshot(ImageView image) {
		// The view must be laid out first, because Bitmap.createBitmap throws on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		image.setImageBitmap(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// For a view 320 px tall, the baseline is at y 112, a spike runs from about 138.7 up to
		// 32, and the text lines start at 224, each 1.2 text heights lower.
		float base = h * 0.35f, peak = h * 0.25f, dx = (float) w / TRACE_LENGTH;
		canvas.drawColor(0xfff6ecd9);
		paint.setColor(0xffc02020);
		canvas.drawLine(0, base, w, base, paint);
		for(int i = 0; i < TRACE_LENGTH; i++) {
			// i 0 reads the oldest column (head + 1) and i 149 reads head, so beats appear at the
			// right and drift left.
			if(trace[(head + 1 + i) % TRACE_LENGTH]) {
				canvas.drawLine(i * dx, base + peak / 3, i * dx, base - peak, paint);
			}
		}
		paint.setColor(0xff202020);
		// Only the last three entries are drawn; the content description holds all of them.
		int first = Math.max(0, entries.size() - LINES);
		for(int i = first; i < entries.size(); i++) {
			canvas.drawText(entries.get(i), paint.getTextSize() / 2, h * 0.7f + (i - first) * paint.getTextSize() * 1.2f, paint);
		}
	}
}
