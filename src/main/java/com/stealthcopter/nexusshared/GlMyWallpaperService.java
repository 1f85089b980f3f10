/*
 * Runs a live wallpaper whose engine drives NexusRenderer continuously and feeds it touch strokes,
 * scroll offsets, accelerometer readings, battery level and SD card mounts. Each preference change
 * re-reads the settings, then registers or drops the battery receiver and accelerometer listener,
 * with listnerBATT and listnerACC recording what is registered so later changes and onDestroy undo
 * only that. With the power saver on and the battery at or below its threshold, rendering drops to
 * when-dirty mode and touches are ignored until the level rises.
 */
package com.stealthcopter.nexusshared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.stealthcopter.nexusrevamped.Const;
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer;

public class GlMyWallpaperService extends GLWallpaperService {

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new MyEngine();
	}

	class MyEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final int maxTouches = 10;

		NexusRenderer renderer;
		private SensorManager mgr = null;
		private float[] lastAccels = null;

		/**
		 * Start point of each pointer, indexed by pointer id, recorded on down and used for stroke
		 * length on up.
		 */
		float[] mTouchX = new float[maxTouches];
		float[] mTouchY = new float[maxTouches];

		private SharedPreferences mPrefs;
		private boolean listnerACC = false;
		private boolean listnerBATT = false;

		private boolean powersaver = false;
		private Integer powerpercent = 25;
		private boolean rendercont = true;

		public MyEngine() {
			super();
			start();
		}

		/**
		 * The renderer must exist first, because onSharedPreferenceChanged does nothing while it
		 * is null; the call with a null key applies the saved settings at startup.
		 */
		public void start() {
			renderer = new NexusRenderer(GlMyWallpaperService.this);

			mPrefs = getSharedPreferences(Const.SHARED_PREFS_NAME,MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);

			onSharedPreferenceChanged(mPrefs, null);

			// Media-mounted broadcasts carry file: URIs, so the filter needs that scheme to match
			// them.
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED );
			filter.addDataScheme("file");
			GlMyWallpaperService.this.registerReceiver(mSDInfoReceiver , filter);

			setTouchEventsEnabled(true);
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			renderer.setPreview(isPreview());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

		    if (renderer != null) renderer.release();
		    renderer = null;
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that exception is swallowed here.
			try {
				GlMyWallpaperService.this.unregisterReceiver(mSDInfoReceiver);
				if (listnerBATT) GlMyWallpaperService.this.unregisterReceiver(mBatInfoReceiver);
				if (listnerACC) mgr.unregisterListener(accListener);
			}
			catch(IllegalArgumentException e){
			}

		}

		public void restart() {
			if (renderer!= null) renderer.release();
			renderer = null;
			start();
		}

		private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) {
		        // Battery percentage is level*100/scale in floats, so level 20 of scale 100 gives
		        // 20; with the power saver on and a threshold of 25, level 20 switches rendering
		        // to when-dirty. rendercont flips only when the state changes, so particles are
		        // cleared once per switch.
		        float level = intent.getIntExtra("level", 0);
		        int plugged = intent.getIntExtra("plugged", 0);
		        float scale = intent.getIntExtra("scale", 100);

		        if (powersaver && (level <= powerpercent)) {
		        	if (rendercont){
		        		rendercont = false;
		        		renderer.setClearParticles(true);
		        	}
		        	setRenderMode(RENDERMODE_WHEN_DIRTY);

		        }
		        else {
		        	if (!rendercont){
		        		rendercont = true;
		        		renderer.setClearParticles(true);
		        	}
		        	setRenderMode(RENDERMODE_CONTINUOUSLY);
		        }
		        // renderer is null after onDestroy or during restart; a broadcast arriving then is
		        // dropped by this catch.
		        try {renderer.batteryEffects(level*100/scale,plugged);
		        } catch (NullPointerException e) {}
		    }
		};


		private BroadcastReceiver mSDInfoReceiver = new BroadcastReceiver() {
		    @Override
			public void onReceive(Context context, Intent intent) {
		        if (renderer != null) renderer.reloadTextures();
		    }
		};



		@Override
		public void onTouchEvent(MotionEvent event) {
			if (rendercont){
				// ACTION_MASK strips the pointer index bits, so secondary pointers hit the same
				// cases; the index itself comes from ACTION_POINTER_INDEX_MASK.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					final int pointerIndexDown = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerIdDown = event.getPointerId(pointerIndexDown);

					mTouchX[pointerIdDown] = event.getX(pointerIndexDown);
					mTouchY[pointerIdDown] = event.getY(pointerIndexDown);

					super.onTouchEvent(event);
					return;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_CANCEL:
					int pointerIndexUpC = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pointerIdUpC = event.getPointerId(pointerIndexUpC);

					// A cancel resets the start point to -1000 and still reports a touch below, so
					// its deltas measure from that point.
					mTouchX[pointerIdUpC] = -1000;
					mTouchY[pointerIdUpC] = -1000;
					break;

				default:
					super.onTouchEvent(event);
					return;
				}
				int pointerIndexT = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndexT);
				// Deltas are distances from where the pointer went down: a pointer that goes down
				// at (100,200) and up at (130,180) gives 30 and 20.
				renderer.touched(event.getX(pointerIndexT), event.getY(pointerIndexT), pointerId, Math.abs(mTouchX[pointerId] - event.getX(pointerIndexT)), Math.abs(mTouchY[pointerId] - event.getY(pointerIndexT)));
				}
			super.onTouchEvent(event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.offsetChanged(xOffset,yOffset);
		}

		private SensorEventListener accListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (lastAccels == null) lastAccels = new float[3];
				// Only an x change over 0.05 reaches the renderer, and x smaller than 0.3 in size
				// is sent as 0: a stored 0.10 and a new 0.20 pass the first test, then 0.20 is
				// zeroed. Smaller changes are still stored.
				if (Math.abs(lastAccels[0] - event.values[0]) > 0.05) {
					System.arraycopy(event.values, 0, lastAccels, 0, 3);
					if (Math.abs(lastAccels[0]) < 0.3) lastAccels[0] = 0;
					renderer.accEvent(lastAccels[0], lastAccels[1], lastAccels[2]);
				}
				else System.arraycopy(event.values, 0, lastAccels, 0, 3);
			}
		};


		// SHARED PREFRENCES LISTNER
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The key is ignored, and every setting is re-read on each change.
			if (renderer != null){
				powersaver = sharedPreferences.getBoolean("Setting_Power_Saver", false);
				if (powersaver) powerpercent = Integer.valueOf(sharedPreferences.getString("Setting_Power_Saver_Percent","25"));
				if (renderer.sharedPreferenceChanged(sharedPreferences) || powersaver){
					// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
					// battery state at once.
					GlMyWallpaperService.this.registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					listnerBATT = true;
				}
				else {
					if (listnerBATT){
						GlMyWallpaperService.this.unregisterReceiver(mBatInfoReceiver);
						listnerBATT = false;
					}
				}
				if (mPrefs.getBoolean("Setting_ACC", false)){
					mgr = (SensorManager) GlMyWallpaperService.this.getSystemService(Context.SENSOR_SERVICE);
					mgr.registerListener(accListener, mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
					listnerACC = true;
				}
				else {
					if (listnerACC){
						mgr.unregisterListener(accListener);
						listnerACC = false;
					}
				}
			}
		}

	}


}
