/*
 * Builds and runs the main measuring screen. On the first resume it creates a 1x1 host for the
 * light sensor, a background, the paper strip, display, buttons, an optional disclaimer and ads,
 * and stacks them with RelativeLayout rules keyed on fixed ids. Sensor callbacks feed an averaging
 * aggregator and the display; stopping a run stores the average in the history table and may hand
 * it to the activity. Before switching views it copies the paper strip into an ImageView snapshot
 * added to the layout, and a new run removes that snapshot. Time and battery broadcasts are
 * registered on resume and unregistered on pause.
 */
package com.drabevik.hydra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevik.hydra.android.ads.AdsManager;
import com.drabevik.hydra.android.layout.ButtonsContainer;
import com.drabevik.hydra.android.layout.DisclaimerContainer;
import com.drabevik.hydra.android.layout.DisplayContainer;
import com.drabevik.hydra.android.misc.HeartRateDataAggregator;
import com.drabevik.hydra.android.misc.PaperPainter;
import com.drabevik.hydra.android.misc.PaperPainterCallback;
import com.drabevik.hydra.android.sensors.BaseSensor;
import com.drabevik.hydra.android.sensors.LightSensor;
import com.drabevik.hydra.android.sensors.SensorCallback;

public class ViewMain extends ViewBase implements PaperPainterCallback, SensorCallback {
	
	private final static int CONTAINER_MARGIN = 10;
	public final static int CONTAINER_MARGIN_TOP = 20;
	/**
	 * Serves as both the SharedPreferences file name and the key inside it.
	 */
	private final static String PREF_FIRST_TIME = "first_time";
	
	/**
	 * Later containers are placed BELOW these ids, so each setup method depends on the previous
	 * one having set its id first.
	 */
	private final static int PAPER_CONTAINER_ID = 11, DISPLAY_CONTAINER_ID = 12, BUTTONS_CONTAINER_ID = 13;
	
	private PaperPainter paperPainter;
	private BaseSensor sensor;
	private DisplayContainer displayContainer;
	private BroadcastReceiver broadcastReceiver;
	private String profileName;
	private ImageView paperPainterFake;
	/**
	 * hasPaperPainterFake and messageShown record whether the snapshot and the toast TextView are
	 * currently attached, so they are never added or removed twice.
	 */
	private boolean hasPaperPainterFake, inInfo = false, messageShown;
	private FrameLayout lightSurfaceContainer;
	private PowerManager.WakeLock wl = null;
	private AdsManager ads;
	private TextView message;
	private long profileId = 0;
	
	private Handler firstTimeHelpHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	loadLayoutView(ViewHelp.class, true, true, false);
	    }
	};
	
	private Handler viewLayoutHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	// Unpacks the message built by loadLayoutView: arg1 of 1 means reverse, arg2 bit 0 is
	    	// onX and bit 1 is isGoingBack, e.g. arg2 of 3 sets both; obj is cast back to the view
	    	// class.
	    	loadView((Class<? extends ViewBase>) msg.obj, msg.arg1 == 1, (msg.arg2 & 1) != 0, (msg.arg2 & 2) != 0);
	    }
	};
	
	
	public ViewMain(Context context) {
		super(context);
		
		message = new TextView(context);
		message.setBackgroundResource(R.drawable.toast);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins scale with density, e.g. density 2 gives 60 px at the sides and 120 px at the
		// bottom.
		int margin = (int) (30 * density);
		params.setMargins(margin, 0, margin, (int) (60 * density));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		message.setLayoutParams(params);
		message.setTextColor(0xffffffff);
		message.setGravity(Gravity.CENTER);
	}
	
	public void resume() {
		super.resume();
		Context ctx = getContext();
		
		// The layout is built only while sensor is null, that is before the first resume or after
		// release.
		if(sensor == null) {
			lightSurfaceContainer = new FrameLayout(ctx);
			// A 1x1 container holding the sensor's view, passed to LightSensor.
			lightSurfaceContainer.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
			addView(lightSurfaceContainer);
			
			sensor = new LightSensor(ctx, this, lightSurfaceContainer);
			
			View background = new View(ctx);
	        background.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        background.setBackgroundResource(R.drawable.background);
	        addView(background);
			
			setupPaperInterface();
			setupDisplayInterface();
			setupButtonsInterface();
			
			// The disclaimer is added only when density is above 1.
			if(density > 1) {
				setupDisclaimerInterface();
			}
			
			setupGeneralInterface();
			setupAds();
			
			// isFirstTime clears the preference as it reads it, so help opens 1.5 s after the
			// first build only once.
			if(isFirstTime()) {
				firstTimeHelpHandler.sendEmptyMessageDelayed(0, 1500);
			}
		}
		
		onVolumeChanged();
		
		if(ads != null) {
			ads.resume();
		}
		
		// With no snapshot attached, the strip hidden by pause is shown again at once; otherwise
		// enterAnimationFinished shows it.
		if(!hasPaperPainterFake) {
			reorderPaperPainter();
		}
		
		startBroadcastReceiver();
		onTimeChanged();
		
		long newProfileId = getActivity().getProfileId();
		String newProfileName = getActivity().getProfileName();
		
		// The first resume always passes because profileName starts null.
		if(newProfileId != profileId || profileName == null || !profileName.equals(newProfileName)) {
			// While the snapshot is attached, the strip is cleared and re-captured so the image
			// shows the new profile name.
			if(hasPaperPainterFake) {
				paperPainter.clearEntries();
			}
			
			profileId = newProfileId;
			profileName = newProfileName;
			paperPainter.addProfileName(newProfileName, ctx.getString(R.string.welcome_back_label));
			
			if(hasPaperPainterFake) {
				paperPainter.getSnapshot(paperPainterFake);
			}
		}
	}
	
	public void enterAnimationFinished() {
		reorderPaperPainter();
	}
	
	public boolean doViewRelease() {
		return false;
	}
	
	@Override
	public void pause() {
		// Forced stop; does nothing if the sensor is not running.
		toggleSensor(false, true);
		stopBroadcastReceiver();
		hideMessage();
		
		if(ads != null) {
			ads.pause();
		}
		
		if(paperPainter != null) {
			paperPainter.setVisibility(View.INVISIBLE);
		}
		
		super.pause();
	}
	
	@Override
	public void release() {
		// pause runs first so the sensor, receiver, wake lock and ads are stopped before ads are
		// destroyed.
		pause();
		sensor = null;
		
		if(ads != null) {
			ads.destroy();
		}
		
		super.release();
	}
	
	public void onClick(View view) {
        // Clicks are dispatched by view id; ids matching no case are ignored. The first case
        // toggles without force, so a stop writes the BPM onto the strip and uses the delayed
        // stop.
        switch(view.getId()) {
        	case 23:
        		toggleSensor(false);
        		break;
        	case 24:
        		inInfo = !inInfo;
        		displayContainer.setInfoMode(inInfo);
        		break;
        	case 25:
        		loadLayoutView(ViewHelp.class, true, true, false);
        		break;
        	case 29:
        		loadLayoutView(ViewHistory.class, false, true, true);
        		break;
        	case 27:
        		loadLayoutView(ViewProfiles.class, true, false, false);
        		break;
        }
    }
	
	/**
	 * Collects readings during a run and is cleared after each stop.
	 */
	private HeartRateDataAggregator aggregator = new HeartRateDataAggregator();
	
	private void reorderPaperPainter() {
		if(paperPainter != null) {
			paperPainter.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadLayoutView(Class<? extends ViewBase> cls, boolean reverse, boolean onX, boolean isGoingBack) {
		// Ignored while the paper strip reports a delayed stop in progress.
		if(!paperPainter.inDelayedStop()) {
			// A forced stop skips the BPM entry on the strip but still saves a positive average to
			// history.
			toggleSensor(false, true);
			paperPainter.getSnapshot(paperPainterFake);
			
			if(!hasPaperPainterFake) {
				addView(paperPainterFake);
				hasPaperPainterFake = true;
			}
			
			Message msg = Message.obtain();
			msg.obj = cls;
			msg.arg1 = reverse ? 1: 0;
			// arg2 flags: bit 0 = onX, bit 1 = isGoingBack
			msg.arg2 = 0;
			msg.arg2 |= onX ? 1: 0;
			msg.arg2 |= isGoingBack ? 2: 0;
			
			// The view is loaded 50 ms later through viewLayoutHandler rather than directly.
			viewLayoutHandler.sendMessageDelayed(msg, 50);
		}
	}
	
	/**
	 * Acts only when the running state differs from the wanted one, e.g. asking for false on a
	 * stopped sensor does nothing.
	 */
	private void toggleSensor(boolean state, boolean force) {
		if(sensor != null && state != sensor.isRunning()) {
			toggleSensor(force);
		}
	}
	
	private void toggleSensor(boolean force) {
		if(sensor != null && !paperPainter.inDelayedStop()) {
			// LED 1 is set to the state the sensor is about to enter, the inverse of the current
			// one.
			displayContainer.setLEDState(1, !sensor.isRunning());
			
			if(sensor.isRunning()) {
				if(sensor.stop()) {
					hideMessage();
					unlockScreen();
					// Milliseconds since the epoch, shared by the history row and the strip entry.
					long date = System.currentTimeMillis();
					int bpm = aggregator.getAverageBPM();
					
					// An average of 0 or less is neither saved nor sent.
					if(bpm > 0) {
						saveToHistory(date, bpm);
						sendBPMResult(bpm);
					}
					
					// Forced: the strip stops at once and the display is disabled with false as
					// the second flag. Otherwise the BPM is drawn on the strip and
					// stopPaperDelayed runs with this view as callback.
					if(force) {
						paperPainter.startPaper(false);
						displayContainer.setDisplayEnabled(false, false);
					} else {
						displayContainer.setDisplayEnabled(false, true);
						paperPainter.addBPM(date, bpm, getContext().getString(R.string.display_bpm_label));
						paperPainter.stopPaperDelayed(this);
					}
					
					if(aggregator != null) {
						aggregator.clearData();
					}
				}
			} else {
				if(sensor.start()) {
					// Starting a run removes the snapshot so the live strip is what remains.
					if(hasPaperPainterFake) {
						hasPaperPainterFake = false;
						removeView(paperPainterFake);
					}
					
					// Holds a bright wake lock for the run; the stop branch releases it.
					lockScreen();
					paperPainter.startPaper(true);
					displayContainer.setDisplayEnabled(true, true);
				}
			}
		}
	}
	
	public void onPaperPainterFinished() {
	}
	
	public void onSensorTick() {
		paperPainter.addTick();
	}
	
	public void onSensorUpdate(int bpm, int totalFrames, int totalPeaks, float acc) {
		if(displayContainer != null) {
			// The reading is added before the average is read, so the sent average includes it.
			aggregator.addValue(bpm, acc);
			
			displayContainer.updateDisplay(bpm, totalFrames, totalPeaks, acc);
			
			int avgBpm = aggregator.getAverageBPM();
			if(avgBpm > 0) {
				sendBPMResult(avgBpm);
			}
		}
	}
	
	public void onSensorError(String error) {
		
	}
	
	public void onSensorMessage(int message) {
		showMessage(message);
	}
	
	public void onSensorHideMessage() {
		hideMessage();
	}
	
	/**
	 * Only passed on when the activity asks for a BPM result.
	 */
	private void sendBPMResult(int bpm) {
		if (getActivity().shouldReturnBpm()) {
			getActivity().setBPM(bpm);
		}
	}
	
	private void showMessage(int text) {
		// Messages appear only during a run; if already shown, only the text is replaced.
		if(sensor != null && sensor.isRunning()) {
			message.setText(text);
			
			if(!messageShown) {
				addView(message);
				messageShown = true;
			}
		}
	}
	
	private void hideMessage() {
		if(messageShown) {
			removeView(message);
			messageShown = false;
		}
	}
	
	private void setupPaperInterface() {
		paperPainterFake = new ImageView(getContext());
		
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The snapshot gets the same top margin as the live strip.
		rParams.setMargins(0, (int) (density * CONTAINER_MARGIN_TOP), 0, 0);
		paperPainterFake.setLayoutParams(rParams);
		// MATRIX draws the bitmap through the image matrix, identity by default, so it is not
		// scaled.
		paperPainterFake.setScaleType(ImageView.ScaleType.MATRIX);
		
		paperPainter = new PaperPainter(getContext(), density, this, false);
		// Reuses the params PaperPainter created for itself, changing only the top margin.
		rParams = (RelativeLayout.LayoutParams) paperPainter.getLayoutParams();
		rParams.setMargins(0, (int) (density * CONTAINER_MARGIN_TOP), 0, 0);
		
		paperPainter.setLayoutParams(rParams);
		paperPainter.setId(PAPER_CONTAINER_ID);
		addView(paperPainter);
	}
	
	private void setupDisplayInterface() {
		displayContainer = new DisplayContainer(getContext(), density, this);
	    
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.BELOW, PAPER_CONTAINER_ID);
		// The display has a left margin but no right margin, unlike buttons and disclaimer.
		rParams.setMargins((int) (CONTAINER_MARGIN * density), (int) (CONTAINER_MARGIN_TOP * density), 0, 0);
		displayContainer.setLayoutParams(rParams);
		displayContainer.setId(DISPLAY_CONTAINER_ID);
		addView(displayContainer);
	}
	
	private void setupButtonsInterface() {
		ButtonsContainer butContainer = new ButtonsContainer(getContext(), this, density);
	    
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.BELOW, DISPLAY_CONTAINER_ID);
		rParams.setMargins((int) (CONTAINER_MARGIN * density), (int) (CONTAINER_MARGIN_TOP * density), (int) (CONTAINER_MARGIN * density), 0);
		butContainer.setLayoutParams(rParams);
		butContainer.setId(BUTTONS_CONTAINER_ID);
		addView(butContainer);
	}
	
	private void setupDisclaimerInterface() {
		DisclaimerContainer disclaimerContainer = new DisclaimerContainer(getContext(), density);
	    
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.BELOW, BUTTONS_CONTAINER_ID);
		rParams.setMargins((int) (CONTAINER_MARGIN * density), (int) (CONTAINER_MARGIN_TOP * density), (int) (CONTAINER_MARGIN * density), 0);
		disclaimerContainer.setLayoutParams(rParams);
		addView(disclaimerContainer);
	}
	
	private void setupAds() {
		ads = new AdsManager(getActivity());
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ads.setLayoutParams(params);
		addView(ads);
		ads.loadAd();
	}
	
	private void setupGeneralInterface() {
		displayContainer.setLEDState(1, false);
		displayContainer.setInfoMode(inInfo);
	}
	
	private void startBroadcastReceiver() {
		if(broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The defaults stay when extras are missing and for power events, which send
					// level -1.
					int battLevel = -1; boolean isCharging = false;
					
					String action = intent.getAction();
					if(action.equals(Intent.ACTION_TIME_TICK)) {
						onTimeChanged();
					} else {
						if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
							int rawlevel = intent.getIntExtra("level", -1);
							int scale = intent.getIntExtra("scale", -1);
							
							if(rawlevel >= 0 && scale > 0) {
								// Integer percentage, e.g. level 45 on scale 50 gives 90.
								battLevel = (rawlevel * 100) / scale;
							}
						} else {
							// Any remaining action is a power event: connected gives true,
							// disconnected false.
							isCharging = action.equals(Intent.ACTION_POWER_CONNECTED);
						}
						
						onBatteryChanged(battLevel, isCharging);
					}
				}
			};
			
			Context ctx = getContext();
			// One receiver registered once per action; the single unregisterReceiver in
			// stopBroadcastReceiver removes all four.
			ctx.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			ctx.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
			ctx.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			ctx.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
	}
	
	private void onBatteryChanged(int level, boolean isCharging) {
		if(displayContainer != null) {
			displayContainer.setBatteryLevel(level, isCharging);
		}
	}
	
	private void onTimeChanged() {
		if(displayContainer != null) {
			displayContainer.onTimeChanged();
		}
	}
	
	private void onVolumeChanged() {
		// LED 2 mirrors whether sounds are enabled in the activity.
		displayContainer.setLEDState(2, getActivity().getSoundsEnabled());
	}
	
	private void stopBroadcastReceiver() {
		if(broadcastReceiver != null) {
			getContext().unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}
	
	protected void lockScreen() {
		// Releases any held lock first so at most one is held.
		unlockScreen();
		wl = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cardio_lck");
		wl.acquire();
	}
	
	protected void unlockScreen() {
		if(wl != null) {
			wl.release();
			wl = null;
		}
	}
	
	@Override
	public boolean handleVolumeButton() {
		// Only refreshes the sound LED and reports the key as handled.
		onVolumeChanged();
		return true;
	}
	
	private boolean isFirstTime() {
		SharedPreferences prefs = getContext().getSharedPreferences(PREF_FIRST_TIME, Context.MODE_PRIVATE);
		// Defaults to true when absent; commit writes false synchronously so later calls return
		// false.
		boolean first = prefs.getBoolean(PREF_FIRST_TIME, true);
		
		if(first) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(PREF_FIRST_TIME, false);
			ed.commit();
		}
		
		return first;
	}
	
	private void saveToHistory(long date, int bpm) {
		// Uses the activity's current profile id at save time, not the cached profileId field.
		getDB().execSQL("INSERT INTO history (profile_id, history_date, history_bpm) VALUES(" +
				getActivity().getProfileId() + ", " + date + ", " + bpm + ")");
	}
}
