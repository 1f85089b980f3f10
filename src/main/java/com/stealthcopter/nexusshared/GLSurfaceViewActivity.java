/*
 * Lets the user tune five particle appearance values (head, tail and glow saturation, glow size
 * and length) with seek bars while a GLSurfaceView rendered by CubeRenderer previews them.
 * onCreate loads the saved values, pushes them to the bars and the renderer and asks for one
 * frame. After that, each bar move updates the matching field and renderer setter and requests
 * another frame. OK writes the fields back to preferences, and Cancel just closes.
 */
package com.stealthcopter.nexusshared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.IOException;
import java.io.InputStream;

public class GLSurfaceViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{

	private GLSurfaceView mGLSurfaceView;
	private SharedPreferences mPrefs;
	private CubeRenderer crender;

	private int mHead;
	private int mTail;
	private int mGlow;
	private int mLength = 55;
	private int mGlowSize = 10;

	private SeekBar mSeekBarHead, mSeekBarTail, mSeekBarGlow, mSeekBarGlowSize, mSeekBarLength;

	/**
	 * Same value as GLSurfaceView's when-dirty mode, so the view draws only when requestRender is
	 * called, as onCreate and onProgressChanged do.
	 */
	public static final int RENDERMODE_WHEN_DIRTY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_appearance);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.setTitle("Particle Appearance");
		mPrefs = getSharedPreferences(NexusRevampedSettings.SHARED_PREFS_NAME,MODE_PRIVATE);

		// The longer screen side is used in either orientation, so beamHeight is the same in
		// portrait and landscape; for a 720x1280 display, 1280/57f is 22.45, truncated to 22.
		Display display = getWindowManager().getDefaultDisplay();
		int height;
		if (display.getHeight() > display.getWidth()) height = display.getHeight();
		else height = display.getWidth();
		int beamHeight = (int) (height/57f);

		crender = new CubeRenderer();

		// Init GLSurface view
		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.glview);
		mGLSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
		mGLSurfaceView.setRenderer(crender);
		mGLSurfaceView.setZOrderOnTop(true);
		mGLSurfaceView.setRenderMode(RENDERMODE_WHEN_DIRTY);
		crender.setBGBitmap(loadBitmap(R.drawable.nexusblob));

		// Load saved settings
		mHead = Integer.valueOf(mPrefs.getString("Setting_Saturation_Head","180"));
		mTail = Integer.valueOf(mPrefs.getString("Setting_Saturation_Tail","90"));
		mGlow = Integer.valueOf(mPrefs.getString("Setting_Saturation_Glow","50"));
		mGlowSize = Integer.valueOf(mPrefs.getString("Setting_Glow_Size",""+mGlowSize));
		mLength = Integer.valueOf(mPrefs.getString("Setting_Tails",""+mLength));

		// Listeners are attached before setProgress, so a saved value that differs from a bar's
		// current progress already reaches the renderer through onProgressChanged.
		mSeekBarHead = (SeekBar) findViewById(R.id.seek_head);
		mSeekBarHead.setOnSeekBarChangeListener(this);
		mSeekBarHead.setProgress(mHead);
		mSeekBarTail = (SeekBar) findViewById(R.id.seek_tail);
		mSeekBarTail.setOnSeekBarChangeListener(this);
		mSeekBarTail.setProgress(mTail);
		mSeekBarGlow = (SeekBar) findViewById(R.id.seek_glow);
		mSeekBarGlow.setOnSeekBarChangeListener(this);
		mSeekBarGlow.setProgress(mGlow);
		mSeekBarLength = (SeekBar) findViewById(R.id.seek_length);
		mSeekBarLength.setOnSeekBarChangeListener(this);
		mSeekBarLength.setProgress(mLength);
		mSeekBarGlowSize = (SeekBar) findViewById(R.id.seek_glowsize);
		mSeekBarGlowSize.setOnSeekBarChangeListener(this);
		mSeekBarGlowSize.setProgress(mGlowSize);

		Button mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(this);
		Button mButtonCancel = (Button) findViewById(R.id.button_cancel);
		mButtonCancel.setOnClickListener(this);


		// Setting the renderer directly also covers values equal to a bar's current progress, for
		// which setProgress fires no callback.
		crender.setTail(mTail);
		crender.setHead(mHead);
		crender.setGlow(mGlow);
		crender.setLength(mLength);
		crender.setGlowSize(mGlowSize);

		crender.setBeamHeight(beamHeight);
		mGLSurfaceView.requestRender();

	}

    /**
     * GLSurfaceView must be told of activity pause and resume so it can stop and restart its
     * render thread.
     */
    @Override
	protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
	protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }

    /**
     * Closes the stream in finally even if decoding throws; decodeStream returns null for data it
     * cannot decode, and that null is returned as is.
     */
    private Bitmap loadBitmap(int resource){
        InputStream is = this.getResources().openRawResource(resource);
        Bitmap bitmap;
        try {
             bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
             } catch(IOException e) {
                // Ignore.
             }
        }
        return bitmap;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Bars are told apart by view id and progress is stored unscaled; any other id still falls
		// through to the redraw below.
		if (seekBar.getId() == R.id.seek_tail){
			mTail = progress;
			crender.setTail(mTail);
		}
		else if (seekBar.getId() == R.id.seek_head){
			mHead = progress;
			crender.setHead(mHead);
		}
		else if (seekBar.getId() == R.id.seek_glow){
			mGlow = progress;
			crender.setGlow(mGlow);
		}
		else if (seekBar.getId() == R.id.seek_length){
			mLength = progress;
			crender.setLength(mLength);
		}
		else if (seekBar.getId() == R.id.seek_glowsize){
			mGlowSize = progress;
			crender.setGlowSize(mGlowSize);
		}
		mGLSurfaceView.requestRender();


	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok){
			// Each value is written as a string, matching how onCreate parses it, before the
			// activity closes.
			mPrefs.edit().putString("Setting_Saturation_Head","" +mHead).commit();
			mPrefs.edit().putString("Setting_Saturation_Tail","" +mTail).commit();
			mPrefs.edit().putString("Setting_Saturation_Glow","" +mGlow).commit();
			mPrefs.edit().putString("Setting_Glow_Size","" +mGlowSize).commit();
			mPrefs.edit().putString("Setting_Tails","" +mLength).commit();
			finish();
		}
		else if (v.getId() == R.id.button_cancel){
			// Preferences are left untouched, so previewed changes end with the activity.
			finish();
		}
	}
}
