/*
 * Screen for adding profiles and choosing the current one. A vertical list holds a name field and
 * an Add button, followed by one tappable row per profile tagged with its row id. Add inserts the
 * trimmed name and rebuilds the rows. Tapping a row stores that id as the current profile and
 * returns to ViewMain.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ViewProfiles extends ViewBase {

	private final static int ADD_ID = 1;

	private final EditText name;
	private final LinearLayout list;

	public ViewProfiles(Context context) {
		super(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		addView(scroll);

		name = new EditText(context);
		name.setHint(R.string.profile_hint);
		Button add = new Button(context);
		add.setId(ADD_ID);
		add.setText(R.string.button_add);
		add.setOnClickListener(this);
		list.addView(name);
		list.addView(add);
		showProfiles();
	}

	private void showProfiles() {
		// The field and the button are children 0 and 1; everything after them is profile rows, so
		// a rebuild drops only those.
		list.removeViews(2, list.getChildCount() - 2);
		Cursor cursor = getDB().rawQuery("SELECT _id, profile_name FROM profiles", null);
		while(cursor.moveToNext()) {
			TextView item = new TextView(getContext());
			item.setText(cursor.getString(1));
			// The tag is a boxed Long, which the cast in onClick reads back.
			item.setTag(cursor.getLong(0));
			item.setOnClickListener(this);
			list.addView(item);
		}
		cursor.close();
	}

	@Override
	public void onClick(View view) {
		// Profile rows get no id, so any click other than Add is a row tap.
		if(view.getId() == ADD_ID) {
			String text = name.getText().toString().trim();
			// An empty name adds nothing.
			if(text.length() > 0) {
				getActivity().addProfile(text);
				name.setText("");
				showProfiles();
			}
		} else {
			getActivity().setProfileId((Long) view.getTag());
			// Returns to ViewMain the same way the Back key does.
			getActivity().onBackPressed();
		}
	}
}
