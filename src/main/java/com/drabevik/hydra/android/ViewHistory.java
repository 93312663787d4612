/*
 * Builds, once in its constructor, a scrolling list of the current profile's saved measurements,
 * newest first. Each line holds the local date and time, two spaces, then the BPM and its label.
 * history_date is read as milliseconds since the epoch, and an empty history gives an empty
 * screen.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

public class ViewHistory extends ViewBase {

	public ViewHistory(Context context) {
		super(context);
		StringBuilder text = new StringBuilder();
		String label = context.getString(R.string.display_bpm_label);
		Cursor cursor = getDB().rawQuery("SELECT history_date, history_bpm FROM history WHERE profile_id = ? ORDER BY history_date DESC",
				new String[] {String.valueOf(getActivity().getProfileId())});
		while(cursor.moveToNext()) {
			text.append(DateUtils.formatDateTime(context, cursor.getLong(0), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))
				.append("  ").append(cursor.getInt(1)).append(' ').append(label).append('\n');
		}
		cursor.close();
		addScrollText(text);
	}
}
