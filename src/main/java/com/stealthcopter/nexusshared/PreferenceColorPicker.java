/*
 * Stores a colour as a preference and lets the user choose it in a dialog built in code.
 * onSetInitialValue loads the persisted decimal colour string, or parses a default such as
 * "#FF0000", into mColor, and onBindView shows it as a swatch in the preference row. showDialog
 * wraps onCreateDialogView in a plain Dialog holding a PreferenceColorPickerView and, when
 * showAlpha is set, a 0–255 transparency SeekBar. While the dialog is open the view reports its
 * cursor colour through onChange on each redraw and the SeekBar supplies the alpha. The positive
 * button reads the view's colour, combines it with that alpha and persists it through storeColor.
 */
package com.stealthcopter.nexusshared;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Acts as the alpha SeekBar's listener and as the colour callback that the picker view calls from
 * its onDraw.
 */
public class PreferenceColorPicker extends DialogPreference implements SeekBar.OnSeekBarChangeListener, OnColorChangeListner {

    public static final int mSaturationHead = 180;
    public static final int mSaturationTail = 90;
    public static final int mSaturationGlow = 50;
    /**
     * View id given to the alpha SeekBar so onProgressChanged can tell it apart by getId().
     */
    private static final int SEEK_ALPHA = 1;
    int mColor; //This is the color the user selected (inlcuding opacity)
    private boolean mShowAlpha = false;
    private String mTitle = "Dialog Title";
    private String mNegative = "Cancel";
    private String mPositive = "Ok";
    private int mBorderThemeColor = Color.DKGRAY;
    /**
     * The dialog built by showDialog; null until it is first shown, and dismissed from
     * onDialogClosed.
     */
    private Dialog dialog = null;
    /**
     * Created only when mShowAlpha is true, and storeColor and onChange read its progress only in
     * that case.
     */
    private SeekBar mSeekBar;
    /**
     * Swatch in the preference row; null until onBindView runs, and setTextColor does nothing
     * before then.
     */
    private TextView mColorTextView;
    private String mTransparent = "Transparency";
    /**
     * Picker for the dialog now open, replaced each time onCreateDialogView runs; onDialogClosed
     * reads its colour.
     */
    PreferenceColorPickerView mPickerView;

    public PreferenceColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public PreferenceColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PreferenceColorPicker(Context context) {
        this(context, null);
    }

    /**
     * Button texts keep their defaults when absent, but mTitle takes whatever dialogTitle yields,
     * null included. With no attrs, as from the one-argument constructor, every field keeps its
     * initial value.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.dialogTitle, android.R.attr.negativeButtonText, android.R.attr.positiveButtonText});
            mTitle = a.getString(0);
            mNegative = a.getString(1) == null ? mNegative : a.getString(1);
            mPositive = a.getString(2) == null ? mPositive : a.getString(2);
            // The three custom attributes are looked up with a null namespace, so the XML writes
            // showAlpha, transparencyText and borderThemeColor without a prefix.
            mShowAlpha = attrs.getAttributeBooleanValue(null, "showAlpha", mShowAlpha);
            mTransparent = attrs.getAttributeValue(null, "transparencyText");
            mTransparent = mTransparent == null ? "Transparency" : mTransparent;
            mBorderThemeColor = attrs.getAttributeIntValue(null, "borderThemeColor", mBorderThemeColor);
            a.recycle();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        LinearLayout widgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        // Clearing the frame first means rebinding a reused row view does not add a second swatch
        // beside the old one.
        widgetFrame.removeAllViews();
        mColorTextView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 6, 0);
        mColorTextView.setLayoutParams(params);
        mColorTextView.setPadding(5, 5, 5, 5);
        mColorTextView.setGravity(Gravity.CENTER_VERTICAL);
        mColorTextView.setFocusable(false);
        mColorTextView.setClickable(false);

        widgetFrame.addView(mColorTextView);
        setTextColor(mColor);
    }

    /**
     * The colour becomes the swatch background and its inverse the text colour; the text of spaces
     * gives the TextView a size so the background shows.
     */
    public void setTextColor(int c) {
        if (mColorTextView != null) {
            mColorTextView.setBackgroundColor(c);
            mColorTextView.setTextColor(PreferenceColorPickerView.invertColor(c));
            mColorTextView.setText("         ");
        }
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

    @Override
    public void setDialogTitle(CharSequence dialogTitle) {
        mTitle = dialogTitle == null ? null : dialogTitle.toString();
    }

    @Override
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

    @Override
    public void setPositiveButtonText(int positiveButtonTextResId) {
        mPositive = getContext().getString(positiveButtonTextResId);
    }

    @Override
    public void setPositiveButtonText(CharSequence positiveButtonText) {
        mPositive = positiveButtonText == null ? null : positiveButtonText.toString();
    }

    public void setPositiveButtonText(String positiveButtonText) {
        mPositive = positiveButtonText;
    }

    @Override
    public void setNegativeButtonText(int negativeButtonTextResId) {
        mNegative = getContext().getString(negativeButtonTextResId);
    }

    @Override
    public void setNegativeButtonText(CharSequence negativeButtonText) {
        mNegative = negativeButtonText == null ? null : negativeButtonText.toString();
    }

    public void setNegativeButtonText(String negativeButtonText) {
        mNegative = negativeButtonText;
    }

    /**
     * The picker, the optional transparency label and SeekBar, and a row with both buttons are
     * stacked vertically, then wrapped in a ScrollView on short displays.
     */
    @Override
    protected View onCreateDialogView() {

        // A zero colour such as Color.TRANSPARENT is replaced by white before it reaches the
        // picker and SeekBar, so the dialog opens on opaque white.
        if (mColor == Color.TRANSPARENT) mColor = Color.WHITE;
        Context mContext = getContext();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        layout.setPadding(6, 6, 6, 6);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        p2.gravity = Gravity.CENTER_HORIZONTAL;

        mPickerView = new PreferenceColorPickerView(mContext, null, this);

        mPickerView.setThemeBorderColor(mBorderThemeColor);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mPickerView, p);

        /* Check if showAlpha */
        if (mShowAlpha) {
            TextView text = new TextView(mContext);
            text.setText(mTransparent);
            layout.addView(text, p);

            mSeekBar = new SeekBar(mContext);
            mSeekBar.setId(SEEK_ALPHA);
            mSeekBar.setOnSeekBarChangeListener(this);
            layout.addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A maximum of 255 makes progress map straight onto the alpha byte of the colour.
            mSeekBar.setMax(0xFF);
            mSeekBar.setProgress(Color.alpha(mColor));
        } else {
            mPickerView.setAlpha(0xFF);
        }

        // Places the hue marker and cursor from mColor; the setAlpha after it gives the view
        // mColor's own alpha.
        mPickerView.setColor(mColor);
        mPickerView.setEnabled(true);
        mPickerView.setAlpha(Color.alpha(mColor));
        LinearLayout optionslayout = new LinearLayout(mContext);
        optionslayout.setOrientation(LinearLayout.HORIZONTAL);
        p.topMargin = 5;
        layout.addView(optionslayout, p);

        LinearLayout.LayoutParams p2b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p2b.weight = 1;
        p2b.setMargins(4, 4, 4, 4);

        /* Add Buttons */
        Button set = new Button(mContext);
        set.setText(mPositive);
        set.setLayoutParams(p2b);
        // The buttons call onDialogClosed directly, since the plain Dialog built in showDialog has
        // no buttons of its own.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogClosed(true);
            }
        });
        optionslayout.addView(set);

        Button cancel = new Button(mContext);
        cancel.setText(mNegative);
        cancel.setLayoutParams(p2b);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogClosed(false);
            }
        });
        optionslayout.addView(cancel);

        /**
         * put in a scroll view if the screen is short
         */
        View scrollview = layout;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        // Only height is checked, in raw pixels: a 480-pixel-tall display gets the ScrollView, a
        // 500-pixel one does not.
        if (dm.heightPixels < 500) {
            ScrollView w = new ScrollView(mContext);
            w.addView(layout);
            scrollview = w;
        }
        return scrollview;
    }

    /**
     * Builds a plain Dialog around onCreateDialogView's content in place of the base class's
     * dialog, asks for dithering and 32-bit RGBA pixels for the gradients inside, and registers
     * this DialogPreference as its dismiss listener.
     */
    @Override
    protected void showDialog(Bundle state) {
        Context mContext = getContext();
        dialog = new Dialog(mContext);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER);
        dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
        dialog.setContentView(onCreateDialogView());
        dialog.setTitle(mTitle);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default colour string, such as "#FF0000", for onSetInitialValue to parse.
        return a.getString(index);
    }

    /**
     * When restoring, the value is the decimal string storeColor wrote, read by Integer.parseInt
     * with the current mColor as fallback; otherwise the default is a colour string for
     * Color.parseColor. Any failure, such as a null or unparseable default, leaves white.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        try {
            mColor = restoreValue ? Integer.parseInt(this.getPersistedString("" + mColor)) : Color.parseColor((String) defaultValue);
        } catch (Exception e) {
            mColor = Color.WHITE;
        }
        setColor(mColor);
    }

    private void setColor(int color) {
        mColor = color;
    }

    /**
     * Called by the buttons with true or false. Only a positive result is stored, and only if
     * callChangeListener accepts the view's colour; the dialog is dismissed either way when it
     * exists.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Integer value = new Integer(mPickerView.getColor());
            if (callChangeListener(value)) {
                storeColor(value);
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Keeps the RGB of the given colour and takes alpha from the SeekBar, or 255 without it; e.g.
     * 0x80FF0000 with progress 64 becomes 0x40FF0000. The value is persisted as a decimal string,
     * "-65536" for opaque red, and dependents are told only when shouldDisableDependents changes
     * across the write.
     */
    public void storeColor(int color) {
        mColor = Color.argb(mShowAlpha ? mSeekBar.getProgress() : 0xFF, Color.red(color), Color.green(color), Color.blue(color));
        setTextColor(mColor);

        boolean wasBlocking = shouldDisableDependents();
        persistString("" + mColor);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Every change is passed on to the picker; a change made by the user also rebuilds mColor's
     * alpha from the new progress through onChange, keeping its RGB.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            case SEEK_ALPHA:
                mPickerView.setAlpha(progress);
                if (fromUser) {
                    onChange(mColor);
                    mPickerView.setAlpha(progress);
                }
                break;
        }
    }

    /**
     * Called from the picker's onDraw with the cursor colour; mColor gets its RGB with the SeekBar
     * alpha, or 255 when alpha is hidden. This is only the working value, nothing is persisted
     * until storeColor.
     */
    @Override
    public void onChange(int color) {
        mColor = Color.argb(mShowAlpha ? mSeekBar.getProgress() : 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }
}
