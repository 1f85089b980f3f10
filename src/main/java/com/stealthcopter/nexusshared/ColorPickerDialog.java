/*
 * Builds a color-choosing dialog entirely in code and keeps the chosen color in mColor as an ARGB
 * int. The title, button texts, border color and alpha flag are stored by the setters and read
 * only when onCreate builds the view, so they must be set before the dialog is first created. The
 * picker view reports colors through onChange, which keeps their RGB and takes alpha from the
 * transparency bar when it is shown, otherwise 255. The OK and Cancel buttons both end in
 * onDialogClosed with true or false, an empty hook that subclasses can override.
 */
package com.stealthcopter.nexusshared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog prompting the user to pick a color.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, OnColorChangeListner,
		DialogInterface.OnDismissListener, View.OnClickListener {
	/**
	 * Used both as the seek bar's view id and as the case checked in onProgressChanged.
	 */
	private static final int SEEK_ALPHA = 1;
	/**
	 * OK and Cancel are told apart in onClick only by these view ids.
	 */
	private static final int BUTTON_OK = 1001;
	private static final int BUTTON_CANCEL = 1002;
	PreferenceColorPickerView mPickerView;
	private boolean mShowAlpha = false;
	private SeekBar mSeekBar;
	private String mTitle = "Dialog Title";
	private String mNegative = "Cancel";
	private String mPositive = "Ok";
	/**
	 * Read when the view is built; a value of 0 is treated as unset.
	 */
	int mColor;
	private int mBorderThemeColor = Color.DKGRAY;
	private String mTransparent = "Transparency";
	private Dialog dialog;

	public ColorPickerDialog(Context context) {
		super(context);
	}

	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setBorderThemeColor(int c) {
		mBorderThemeColor = c;
	}

	public void setShowAlpha(boolean b) {
		mShowAlpha = b;
	}

	public void setDialogTitle(String s) {
		mTitle = s;
	}

	public void setDialogTitle(CharSequence dialogTitle) {
		mTitle = dialogTitle == null ? null : dialogTitle.toString();
	}

	public void setDialogTitle(int dialogTitleResId) {
		mTitle = getContext().getString(dialogTitleResId);
	}

	public void setTransparencyText(String transparencyText) {
		mTransparent = transparencyText;
	}

	public void setTransparencyText(CharSequence transparencyText) {
		mTransparent = transparencyText == null ? null : transparencyText.toString();
	}

	public void setTransparencyText(int transparencyTextResId) {
		mTransparent = getContext().getString(transparencyTextResId);
	}

	public void setPositiveButtonText(int positiveButtonTextResId) {
		mPositive = getContext().getString(positiveButtonTextResId);
	}

	public void setPositiveButtonText(CharSequence positiveButtonText) {
		mPositive = positiveButtonText == null ? null : positiveButtonText.toString();
	}

	public void setPositiveButtonText(String positiveButtonText) {
		mPositive = positiveButtonText;
	}

	public void setNegativeButtonText(int negativeButtonTextResId) {
		mNegative = getContext().getString(negativeButtonTextResId);
	}

	public void setNegativeButtonText(CharSequence negativeButtonText) {
		mNegative = negativeButtonText == null ? null : negativeButtonText.toString();
	}

	public void setNegativeButtonText(String negativeButtonText) {
		mNegative = negativeButtonText;
	}

	// Builds the dialog content: picker view, optional transparency bar and the OK/Cancel buttons.
	protected View onCreateDialogView() {
		// Any zero color, including fully transparent black, becomes white, so 0x00000000 opens as
		// 0xFFFFFFFF.
		if (mColor == 0) mColor = Color.WHITE;
		Context mContext = getContext();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout mDialogLayout = new LinearLayout(mContext);
        mDialogLayout.setOrientation(LinearLayout.VERTICAL);
        mDialogLayout.setLayoutParams(params);
        mDialogLayout.setPadding(6,6,6,6);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        
		mPickerView = new PreferenceColorPickerView(mContext, null);
		mPickerView.setThemeBorderColor(mBorderThemeColor);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mDialogLayout.addView(mPickerView, params3);
		if (mShowAlpha) {
			TextView mSplashText = new TextView(mContext);
			mSplashText.setText(mTransparent);
			mDialogLayout.addView(mSplashText, params3);
			mSeekBar = new SeekBar(mContext);
			mSeekBar.setId(SEEK_ALPHA);
			mSeekBar.setOnSeekBarChangeListener(this);
			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mDialogLayout.addView(mSeekBar, params4);
			// The max is set before the progress so that alphas above the default max of 100 are
			// not clamped; for example, 0x80FF0000 gives progress 128.
			mSeekBar.setMax(255);
			mSeekBar.setProgress(Color.alpha(mColor));
		} else {
			mPickerView.setAlpha(255);
		}
		// The picker starts on the stored color before the user touches anything.
		mPickerView.setColor(mColor);
		mPickerView.setEnabled(true);
		mPickerView.setAlpha(Color.alpha(mColor));
		LinearLayout mButtonLayout = new LinearLayout(mContext);
		mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		params3.topMargin = 5;
		mButtonLayout.setLayoutParams(params3);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params5.weight = 1;
		params5.setMargins(4, 4, 4, 4);
		Button mButtonCancel, mButtonOK;
		mButtonOK = new Button(mContext);
		mButtonOK.setText(mPositive);
		mButtonOK.setId(BUTTON_OK);
		mButtonOK.setLayoutParams(params5);
		mButtonOK.setOnClickListener(this);
		mButtonLayout.addView(mButtonOK);
		mButtonCancel = new Button(mContext);
		mButtonCancel.setText(mNegative);
		mButtonCancel.setLayoutParams(params5);
		mButtonCancel.setId(BUTTON_CANCEL);
		mButtonCancel.setOnClickListener(this);
		mButtonLayout.addView(mButtonCancel);
		// The finished layout is picker, then the optional label and bar, then a row of two
		// equally weighted buttons.
		mDialogLayout.addView(mButtonLayout);

		/*
		 * If this is a low height screen, such as a rotated phone,
		 * put the dialog content in a scroll view.
		 */
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// Short displays, such as a phone in landscape only 480 pixels high, get the whole layout
		// inside a ScrollView so the buttons stay reachable.
		if (dm.heightPixels < 500) {
			ScrollView s = new ScrollView(mContext);
			s.addView(mDialogLayout);
			return s;
		}
		return mDialogLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view is built here on first creation, which is why the setters have no effect once
		// the dialog has been created.
		setContentView(onCreateDialogView());
		setTitle(mTitle);
	}

	/**
	 * Called with true for OK and false for Cancel; it does nothing here.
	 */
	protected void onDialogClosed(boolean positiveResult) {}

	/**
	 * Like onChange, it keeps the RGB of color and replaces its alpha. When alpha is shown it
	 * needs mSeekBar, which exists only after onCreate.
	 */
	public void storeColor(int color) {
		mColor = Color.argb(mShowAlpha ? mSeekBar.getProgress() : 255, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case SEEK_ALPHA:
			mPickerView.setAlpha(progress);
			if (fromUser) {
				// Passing the current mColor back through onChange keeps its RGB and takes the new
				// alpha from the bar.
				onChange(mColor);
				mPickerView.setAlpha(progress);
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onChange(int color) {
		// For example, 0xFF336699 with the bar at 64 becomes 0x40336699, and without the bar it
		// becomes 0xFF336699.
		mColor = Color.argb(mShowAlpha ? mSeekBar.getProgress() : 255, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {}

	@Override
	public void onClick(View v) {
		// Both buttons call onDialogClosed, and neither dismisses the dialog here.
		switch (v.getId()) {
		case BUTTON_OK:
			onDialogClosed(true);
			break;
		case BUTTON_CANCEL:
			onDialogClosed(false);
			break;
		}

	}

}
