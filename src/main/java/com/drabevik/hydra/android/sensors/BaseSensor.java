/*
 * Shared shape of a sensor: start and stop report whether the state changed, and running records
 * the state.
 */
package com.drabevik.hydra.android.sensors;

public abstract class BaseSensor {

	protected boolean running;

	public boolean isRunning() {
		return running;
	}

	public abstract boolean start();

	public abstract boolean stop();
}
