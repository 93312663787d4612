/*
 * Notified once a PaperPainter's delayed stop runs out, on the UI thread.
 */
package com.drabevik.hydra.android.misc;

public interface PaperPainterCallback {
	void onPaperPainterFinished();
}
