/*
 * Events a sensor sends: beat ticks, BPM updates with counters and accuracy, errors, and a
 * resource-id hint to show or hide.
 */
package com.drabevik.hydra.android.sensors;

public interface SensorCallback {
	void onSensorTick();
	void onSensorUpdate(int bpm, int totalFrames, int totalPeaks, float acc);
	void onSensorError(String error);
	void onSensorMessage(int message);
	void onSensorHideMessage();
}
