/*
 * Screen that shows the help text from resources in a scrolling view.
 */
package com.drabevik.hydra.android;

import android.content.Context;

public class ViewHelp extends ViewBase {

	public ViewHelp(Context context) {
		super(context);
		addScrollText(context.getText(R.string.help_text));
	}
}
