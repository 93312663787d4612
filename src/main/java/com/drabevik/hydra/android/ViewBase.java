/*
 * Base screen that MainActivity stacks and slides: an opaque RelativeLayout with no-op lifecycle
 * hooks that MainActivity calls on the screen in front, plus shortcuts to the activity's database
 * and view switching. Subclasses override only the hooks they need.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ViewBase extends RelativeLayout implements View.OnClickListener {

	/**
	 * Display density, used by subclasses to turn dp sizes into pixels.
	 */
	protected final float density;

	public ViewBase(Context context) {
		super(context);
		density = getResources().getDisplayMetrics().density;
		// Opaque, so a screen sliding in covers the one it replaces.
		setBackgroundResource(R.drawable.background);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void release() {
	}

	public void enterAnimationFinished() {
	}

	// False keeps the screen for its next visit.
	public boolean doViewRelease() {
		return true;
	}

	public boolean handleVolumeButton() {
		return false;
	}

	/**
	 * One listener serves all child views; subclasses tell them apart by id or tag.
	 */
	public void onClick(View view) {
	}

	protected MainActivity getActivity() {
		// Assumes the view was built with a MainActivity context, which loadView always passes;
		// any other context throws ClassCastException.
		return (MainActivity) getContext();
	}

	protected SQLiteDatabase getDB() {
		return getActivity().getDB();
	}

	protected void loadView(Class<? extends ViewBase> cls, boolean reverse, boolean onX, boolean isGoingBack) {
		getActivity().loadView(cls, reverse, onX, isGoingBack);
	}

	protected void addScrollText(CharSequence text) {
		// The text is wrapped in a ScrollView so long text scrolls inside the screen.
		TextView view = new TextView(getContext());
		view.setText(text);
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(view);
		addView(scroll);
	}
}
