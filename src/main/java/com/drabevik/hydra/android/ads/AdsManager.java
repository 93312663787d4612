/*
 * Banner view with the resume, pause and destroy calls of an ad view. loadAd shows a fixed text
 * from resources, resume and pause do nothing, and destroy hides the view so it takes up no layout
 * space.
 */
package com.drabevik.hydra.android.ads;

import android.widget.TextView;

import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;

// A plain stand-in for the ad service: a placeholder banner, no ads.
public class AdsManager extends TextView {

	public AdsManager(MainActivity activity) {
		super(activity);
		setBackgroundColor(0xffe0e0e0);
		setTextColor(0xff202020);
	}

	public void loadAd() {
		setText(R.string.ad_placeholder);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		setVisibility(GONE);
	}
}
