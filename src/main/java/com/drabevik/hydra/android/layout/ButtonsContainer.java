/*
 * Row of the main screen's four buttons, all reporting to one click listener.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drabevik.hydra.android.R;

public class ButtonsContainer extends LinearLayout {

	/**
	 * Each pair is a view id and its label. The listener tells the buttons apart by id, so these
	 * ids must not clash with others it sees, such as the reading's 24.
	 */
	private final static int[][] BUTTONS = {{23, R.string.button_measure}, {25, R.string.button_help}, {27, R.string.button_profiles}, {29, R.string.button_history}};

	public ButtonsContainer(Context context, View.OnClickListener listener, float density) {
		super(context);
		for(int[] button : BUTTONS) {
			Button view = new Button(context);
			view.setId(button[0]);
			view.setText(button[1]);
			view.setOnClickListener(listener);
			// Width 0 with weight 1 gives each button an equal quarter of the row.
			addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
