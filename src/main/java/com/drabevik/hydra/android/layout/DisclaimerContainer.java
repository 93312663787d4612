/*
 * Text view that shows the disclaimer text from resources and holds no other state.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.widget.TextView;

import com.drabevik.hydra.android.R;

public class DisclaimerContainer extends TextView {

	public DisclaimerContainer(Context context, float density) {
		super(context);
		setText(R.string.disclaimer);
	}
}
