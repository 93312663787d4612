/*
 * Pulse sensor built on the camera. start opens the camera with the torch on and adds a preview
 * SurfaceView to the given container, and the preview starts once that surface exists. Each
 * frame's mean red is compared with a running mean, and a downward crossing counts as a beat.
 * Beats are turned into a BPM and an accuracy from the spread of the last six intervals, and all
 * of it goes to the SensorCallback. stop releases the camera and empties the container.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.drabevik.hydra.android.R;

import java.io.IOException;
import java.util.ArrayDeque;

// With the torch on and a fingertip on the lens, the mean red of each frame dips on each beat.
public class LightSensor extends BaseSensor implements Camera.PreviewCallback, SurfaceHolder.Callback {

	// Darker, or less red over the other colours: no lit fingertip.
	private final static double MIN_RED = 60, MIN_REDNESS = 16;
	// Beats closer than 300 ms (200 BPM) are noise.
	private final static long MIN_INTERVAL_MS = 300;
	/**
	 * The BPM comes from the mean of at most this many recent intervals.
	 */
	private final static int INTERVALS = 6;

	private final SensorCallback callback;
	private final ViewGroup container;
	private final ArrayDeque<Long> intervals = new ArrayDeque<>();
	private Camera camera;
	private int frames, peaks;
	/**
	 * 0 means there is no previous beat, so the next beat starts fresh without adding an interval.
	 */
	private long lastBeat;
	private double baseline;
	private boolean below, uncovered;

	public LightSensor(Context context, SensorCallback callback, ViewGroup container) {
		this.callback = callback;
		this.container = container;
	}

	@Override
	public boolean start() {
		if(running) {
			return false;
		}
		try {
			camera = Camera.open();
		} catch(RuntimeException e) {
			callback.onSensorError(e.getMessage());
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(params);
		// Counters and detection state are reset so each run starts fresh.
		frames = peaks = 0;
		lastBeat = 0;
		baseline = 0;
		below = uncovered = false;
		intervals.clear();

		SurfaceView surface = new SurfaceView(container.getContext());
		surface.getHolder().addCallback(this);
		container.addView(surface);
		// Frames arrive only after startPreview, which waits for surfaceCreated.
		camera.setPreviewCallback(this);
		running = true;
		return true;
	}

	@Override
	public boolean stop() {
		if(!running) {
			return false;
		}
		// Releasing the camera also puts the torch out.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		// Removes the preview surface added by start, along with anything else in the container.
		container.removeAllViews();
		running = false;
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch(IOException e) {
			callback.onSensorError(e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// NV21: the luma of each pixel, then V and U for each 2x2 block.
		int pixels = data.length * 2 / 3;
		long luma = 0, v = 0;
		for(int i = 0; i < pixels; i++) {
			luma += data[i] & 0xff;
		}
		for(int i = pixels; i < data.length; i += 2) {
			v += data[i] & 0xff;
		}
		// v sums one V per 2x2 block, pixels/4 of them, so v*4/pixels is the mean V; red is then Y
		// + 1.402 (V - 128), the usual YUV-to-RGB red. A mean V of 170 gives a redness of about
		// 58.9, while a neutral 128 gives 0, below MIN_REDNESS.
		double redness = 1.402 * (v * 4.0 / pixels - 128);
		double red = (double) luma / pixels + redness;
		// Every frame is counted, covered or not.
		frames++;

		if(red < MIN_RED || redness < MIN_REDNESS) {
			if(!uncovered) {
				uncovered = true;
				callback.onSensorMessage(R.string.sensor_cover_hint);
			}
			// An interval across an uncovered stretch would be false.
			lastBeat = 0;
			baseline = 0;
			return;
		}
		if(uncovered) {
			uncovered = false;
			callback.onSensorHideMessage();
		}

		// A beat is where the red falls below its running mean.
		baseline = baseline == 0 ? red : baseline * 0.9 + red * 0.1;
		boolean wasBelow = below;
		below = red < baseline;
		long now = SystemClock.elapsedRealtime();
		// Only the first frame below the mean after being above it counts, and only 300 ms or more
		// after the last beat; a lastBeat of 0 lets the first beat through. The mean moves a tenth
		// of the way toward each frame and is seeded by the first covered frame.
		if(below && !wasBelow && now - lastBeat >= MIN_INTERVAL_MS) {
			onBeat(now);
		}
	}

	private void onBeat(long now) {
		peaks++;
		callback.onSensorTick();
		// The first beat after a start or an uncovered stretch only sets lastBeat.
		if(lastBeat > 0) {
			intervals.addLast(now - lastBeat);
			if(intervals.size() > INTERVALS) {
				intervals.removeFirst();
			}
			long sum = 0, min = Long.MAX_VALUE, max = 0;
			for(long interval : intervals) {
				sum += interval;
				min = Math.min(min, interval);
				max = Math.max(max, interval);
			}
			// For example, intervals of 760, 800 and 840 ms give a mean of 800, so 75 BPM, and an
			// accuracy of 1 - 80/800 = 0.9; a spread as large as the mean gives 0.
			double mean = (double) sum / intervals.size();
			// Even intervals give 1, spread ones less.
			callback.onSensorUpdate((int) Math.round(60000 / mean), frames, peaks, (float) Math.max(0, 1 - (max - min) / mean));
		}
		lastBeat = now;
	}
}
