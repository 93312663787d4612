/*
 * Keeps one database and one preferences file for the whole app, and stacks screens in a single
 * FrameLayout with the newest on top. ViewMain is built once and reused. Every other screen is
 * built by reflection on each visit and slides in over it through loadView, while Back always
 * slides ViewMain back in from the opposite side. Lifecycle and volume-key calls go only to the
 * screen in front. Views reach the database, the current profile and the result intent through the
 * public methods.
 */
package com.drabevik.hydra.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

	/**
	 * Key of the int extra that setBPM puts in the result intent; a calling app reads the average
	 * under it.
	 */
	public final static String EXTRA_BPM = "bpm";
	/**
	 * Serves as both the preferences file name and the key inside it.
	 */
	private final static String PREF_PROFILE_ID = "profile_id";

	private SQLiteDatabase db;
	private SharedPreferences prefs;
	private FrameLayout root;
	private ViewMain viewMain;
	private ViewBase current;
	// How the last screen came in, so Back slides the other way.
	private boolean lastReverse, lastOnX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(PREF_PROFILE_ID, MODE_PRIVATE);
		// Hardware volume keys then change the media stream, the same stream getSoundsEnabled
		// reads.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		db = openOrCreateDatabase("hydra.db", MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS profiles (_id INTEGER PRIMARY KEY, profile_name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS history (profile_id INTEGER, history_date INTEGER, history_bpm INTEGER)");
		// Measurements need a profile from the first start.
		if(DatabaseUtils.queryNumEntries(db, "profiles") == 0) {
			// insert returns the new row id, and that id becomes the current profile; on an empty
			// table it is 1, so a second profile gets 2.
			setProfileId(addProfile(getString(R.string.default_profile_name)));
		}

		// This only asks for the permission; the outcome is not awaited, so the screens are built
		// either way.
		if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
		}

		root = new FrameLayout(this);
		setContentView(root);
		// ViewMain lives as long as the activity, and loadView hands out this same instance
		// instead of building a new one.
		current = viewMain = new ViewMain(this);
		root.addView(viewMain);
	}

	@Override
	protected void onResume() {
		super.onResume();
		current.resume();
	}

	@Override
	protected void onPause() {
		current.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The screen in front is released unless it is ViewMain, which is released once on the
		// next line, so no view is released twice. The database closes after the views, so their
		// release hooks can still reach it.
		if(current != viewMain) {
			current.release();
		}
		viewMain.release();
		db.close();
		super.onDestroy();
	}

	// The new screen slides in along X or Y, from the far side unless reversed; going back, the
	// old one slides out too.
	public void loadView(Class<? extends ViewBase> cls, boolean reverse, boolean onX, boolean isGoingBack) {
		final ViewBase out = current;
		final ViewBase in;
		// Any screen other than ViewMain needs a public constructor that takes a Context; if the
		// reflection fails, it is rethrown as an IllegalArgumentException.
		try {
			in = cls == ViewMain.class ? viewMain : cls.getConstructor(Context.class).newInstance(this);
		} catch(ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
		lastReverse = reverse;
		lastOnX = onX;
		// The leaving screen is paused before the new one is resumed, so the two are never resumed
		// together.
		out.pause();
		current = in;
		root.addView(in);
		in.resume();

		// With a root 1080 px wide, onX true and reverse false, distance is 1080: the new screen
		// starts one width to the right and slides to 0. Reversed, it starts at -1080. Before
		// layout the size is 0, so the switch is instant.
		float distance = (reverse ? -1 : 1) * (onX ? root.getWidth() : root.getHeight());
		in.setTranslationX(onX ? distance : 0);
		in.setTranslationY(onX ? 0 : distance);
		in.animate().translationX(0).translationY(0).withEndAction(() -> {
			// The old screen leaves the tree only after the slide ends. Its offset is reset so
			// ViewMain comes back unshifted on its next visit, and it is released only if
			// doViewRelease returns true.
			root.removeView(out);
			out.setTranslationX(0);
			out.setTranslationY(0);
			if(out.doViewRelease()) {
				out.release();
			}
			in.enterAnimationFinished();
		});
		if(isGoingBack) {
			// When going back, the old screen moves out the opposite way by the same distance the
			// new one comes in.
			out.animate().translationX(onX ? -distance : 0).translationY(onX ? 0 : -distance);
		}
	}

	@Override
	public void onBackPressed() {
		if(current != viewMain) {
			// Flipping lastReverse on the same axis makes ViewMain enter from the side the leaving
			// screen exits toward. For example, a screen that came in from the right (reverse
			// false) leaves to the right while ViewMain comes in from the left.
			loadView(ViewMain.class, !lastReverse, lastOnX, true);
		} else {
			super.onBackPressed();
		}
	}

	// The system changes the media volume on key down, so the view reads the new level on key up.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean volume = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
		// Other keys never reach the view. A view returning true consumes the key; otherwise the
		// platform default runs.
		return volume && current.handleVolumeButton() || super.onKeyUp(keyCode, event);
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	public long addProfile(String name) {
		ContentValues values = new ContentValues();
		values.put("profile_name", name);
		// Returns the new row id, or -1 if the insert fails; names may repeat.
		return db.insert("profiles", null, values);
	}

	public void setProfileId(long id) {
		// commit writes at once, so a restarted activity reads back the same profile.
		prefs.edit().putLong(PREF_PROFILE_ID, id).commit();
	}

	public long getProfileId() {
		// Returns 0 if no id was ever stored, and 0 matches no profile row.
		return prefs.getLong(PREF_PROFILE_ID, 0);
	}

	public String getProfileName() {
		// stringForQuery throws if the id matches no row.
		return DatabaseUtils.stringForQuery(db, "SELECT profile_name FROM profiles WHERE _id = ?", new String[] {String.valueOf(getProfileId())});
	}

	public boolean getSoundsEnabled() {
		return getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
	}

	public boolean shouldReturnBpm() {
		// True only when the activity was started for a result.
		return getCallingActivity() != null;
	}

	public void setBPM(int bpm) {
		// The intent goes to the caller when the activity finishes; a later call replaces it.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_BPM, bpm));
	}
}
