/*
 * Robolectric tests that drive MainActivity end to end through its controller. Helpers find the
 * screen on top, click by view id, and advance the main looper's clock so slides and posted steps
 * finish. measure feeds synthetic NV21 frames straight into the sensor's preview callback. The
 * database and preferences persist across restart, which the profile and first-start tests rely
 * on.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.*;

import com.drabevik.hydra.android.misc.HeartRateDataAggregator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Camera.PreviewCallback camera;

	// A returning user: the first-time help has a test of its own.
	@Before
	public void start() {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_time", 0).edit().putBoolean("first_time", false).commit();
		restart();
	}

	private void restart() {
		if(controller != null) {
			// The old activity is torn down first, so its database closes before the next one
			// opens it.
			controller.pause().stop().destroy();
		}
		// setup runs create, start, resume and visible, so the views get laid out.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ViewGroup screen() {
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The last child of the root FrameLayout is the screen on top, the one loadView added
		// last.
		return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
	}

	private void click(int id) {
		screen().findViewById(id).performClick();
		// One second lets a slide finish and its end action remove the old screen.
		idle(1000);
	}

	// The paper's lines, or the text, of the first view that shows the given text.
	private String find(String text) {
		ArrayList<View> views = new ArrayList<>();
		screen().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for(View view : views) {
			// Returns on the first match; matching content descriptions as well covers
			// PaperPainter's drawn lines.
			return (view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription()).toString();
		}
		return null;
	}

	// Starts measuring; the camera sends frames of a lit fingertip whose red dips every 800 ms.
	private void measure(int frames) {
		click(23);
		// The sensor's SurfaceView is the first child of the screen's first child, and its
		// holder's only callback is the LightSensor itself; surfaceCreated is then called by hand
		// so the preview starts.
		var holder = shadowOf((SurfaceView) ((ViewGroup) screen().getChildAt(0)).getChildAt(0)).getFakeSurfaceHolder();
		camera = (Camera.PreviewCallback) holder.getCallbacks().iterator().next();
		((SurfaceHolder.Callback) camera).surfaceCreated(holder);
		for(int i = 0; i < frames; i++) {
			// Luma swings by 20 with a period of 20 frames, which is 800 ms at 40 ms a frame, or
			// 75 BPM. A V of 170 gives a redness of about 58.9, well above the covered thresholds.
			feed(120 + 20 * Math.sin(Math.PI * i / 10), 170);
		}
	}

	// An NV21 frame every 40 ms of the clock.
	private void feed(double luma, int v) {
		// A 640x480 frame: 307200 luma bytes, then 153600 chroma bytes all set to v.
		byte[] frame = new byte[460800];
		Arrays.fill(frame, 0, 307200, (byte) luma);
		Arrays.fill(frame, 307200, frame.length, (byte) v);
		// Aligns the clock to the next multiple of 40 ms: at 1013 it idles 27 to reach 1040, and
		// on an exact multiple it idles a full 40.
		idle(40 - SystemClock.elapsedRealtime() % 40);
		camera.onPreviewFrame(frame, null);
	}

	@Test
	public void startShowsTheWelcomeAndTheAdBanner() {
		// The default profile's name appears in the greeting.
		assertEquals("Welcome back, Me", find("Welcome"));
		assertEquals("Ad", find("Ad"));
	}

	@Test
	public void helpOpensByItselfOnlyOnTheFirstStart() {
		// Clearing the flag makes the next start count as the first.
		RuntimeEnvironment.getApplication().getSharedPreferences("first_time", 0).edit().clear().commit();
		restart();
		idle(1600);
		assertTrue(screen() instanceof ViewHelp);
		restart();
		idle(1600);
		assertTrue(screen() instanceof ViewMain);
	}

	@Test
	public void measuringSavesTheAverageAndHandsItToACallingApp() {
		// With a calling activity set, shouldReturnBpm is true, so the average goes into the
		// result.
		shadowOf(activity).setCallingActivity(new ComponentName("caller", "caller.Main"));
		// 400 frames is 16 seconds, about 20 beats.
		measure(400);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("75 BPM", find("BPM"));
		// A second tap on the measure button stops the measurement; the wake lock is released and
		// the average is saved.
		click(23);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(find("Welcome").endsWith("75 BPM"));
		assertEquals(75, DatabaseUtils.longForQuery(activity.getDB(), "SELECT history_bpm FROM history WHERE profile_id = " + activity.getProfileId(), null));
		assertEquals(75, shadowOf(activity).getResultIntent().getIntExtra(MainActivity.EXTRA_BPM, 0));
	}

	@Test
	public void anUncoveredCameraShowsAHintUntilCovered() {
		measure(0);
		// A neutral V gives zero redness, so the frame counts as uncovered.
		feed(128, 128);
		assertNotNull(find("Cover the camera"));
		feed(120, 170);
		assertNull(find("Cover the camera"));
	}

	@Test
	public void pausingStopsAMeasurementAtOnce() {
		measure(100);
		// Pause alone must stop the sensor: the wake lock is released and the preview surface is
		// gone from its container.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, ((ViewGroup) screen().getChildAt(0)).getChildCount());
	}

	@Test
	public void aggregatorWeighsEachBpmByItsAccuracy() {
		HeartRateDataAggregator aggregator = new HeartRateDataAggregator();
		aggregator.addValue(60, 1);
		aggregator.addValue(90, 0.5f);
		// (60·1 + 90·0.5) / 1.5 = 70; a zero weight adds nothing, so after clearing the average is
		// 0.
		assertEquals(70, aggregator.getAverageBPM());
		aggregator.clearData();
		aggregator.addValue(90, 0);
		assertEquals(0, aggregator.getAverageBPM());
	}

	@Test
	public void infoModeShowsTheMeasurementDetails() {
		// 24 is the reading's id; the first tap shows the details and the second shows the BPM
		// again.
		click(24);
		assertNotNull(find("0 frames, 0 peaks, 0%"));
		click(24);
		assertEquals("-- BPM", find("BPM"));
	}

	@Test
	public void helpOpensAndBackReturns() {
		click(25);
		assertTrue(screen() instanceof ViewHelp);
		activity.onBackPressed();
		idle(1000);
		assertTrue(screen() instanceof ViewMain);
	}

	@Test
	public void historyListsTheProfilesMeasurementsNewestFirst() {
		long profile = activity.getProfileId();
		// The dates are 1 to 3 ms. The third row belongs to another profile and must not appear,
		// and DESC puts 62 before 61.
		activity.getDB().execSQL("INSERT INTO history VALUES (?, 1, 61), (?, 2, 62), (?, 3, 63)", new Object[] {profile, profile, profile + 1});
		click(29);
		String text = find("BPM");
		assertTrue(text.indexOf("62 BPM") < text.indexOf("61 BPM"));
		assertFalse(text.contains("63 BPM"));
	}

	@Test
	public void aPickedProfileIsGreetedAndKept() {
		click(27);
		// With an empty field, Add does nothing.
		click(1);
		((EditText) ((ViewGroup) screen().findViewById(1).getParent()).getChildAt(0)).setText("Ann");
		// The default profile has _id 1, so Ann gets 2. The list is the first child of the
		// screen's ScrollView, and the boxed 2L matches the Long tag.
		click(1);
		((ViewGroup) screen().getChildAt(0)).getChildAt(0).findViewWithTag(2L).performClick();
		idle(1000);
		assertEquals("Welcome back, Ann", find("Welcome"));
		// After a restart the stored id still selects Ann, and exactly two profiles exist, so the
		// default profile was not added again.
		restart();
		assertEquals("Ann", activity.getProfileName());
		assertEquals(2, DatabaseUtils.queryNumEntries(activity.getDB(), "profiles"));
	}

	@Test
	public void batteryAndClockReachTheDisplay() {
		// 45 of 50 is 90%, and the power-connected broadcast adds the charging part.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Idling lets the broadcasts be delivered.
		idle(10);
		assertNotNull(find("Battery 90% charging"));
		assertNotNull(find(DateFormat.getTimeFormat(activity).format(new Date())));
	}

	@Test
	public void theSoundLedFollowsTheMediaVolume() {
		// LED 1 is off while not measuring, and so is LED 2 at no volume.
		ViewGroup leds = (ViewGroup) ((ViewGroup) screen().findViewById(24).getParent()).getChildAt(1);
		// The LED row is the second child of the reading's parent; child 0 is LED 1 and child 1 is
		// LED 2.
		int off = ((TextView) leds.getChildAt(0)).getCurrentTextColor();
		activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A volume key-up reaches onKeyUp and then the view, which reads the new level; LED 2's
		// colour then differs from the off colour.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotEquals(off, ((TextView) leds.getChildAt(1)).getCurrentTextColor());
	}
}
