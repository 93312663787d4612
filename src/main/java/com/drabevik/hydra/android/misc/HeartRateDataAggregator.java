/*
 * Accumulates a weighted sum and a total weight. For 60 at 1.0 and 90 at 0.5, the average is (60 +
 * 45) / 1.5 = 70; with no weight it returns 0.
 */
package com.drabevik.hydra.android.misc;

// The average of a measurement: each BPM counts as much as its accuracy.
public class HeartRateDataAggregator {

	private double weightedSum, weights;

	public void addValue(int bpm, float acc) {
		weightedSum += bpm * acc;
		weights += acc;
	}

	public int getAverageBPM() {
		return weights > 0 ? (int) Math.round(weightedSum / weights) : 0;
	}

	public void clearData() {
		weightedSum = weights = 0;
	}
}
