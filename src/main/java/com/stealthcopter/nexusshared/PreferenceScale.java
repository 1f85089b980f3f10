/*
 * Shows a dialog with a 0–80 seek bar, min and max labels under it and a checkbox, then saves the
 * bar position and checkbox state to the preference manager's shared preferences. The labels come
 * from a "min;max" string resource named by android:text and are read once, when the preference is
 * built. onSetInitialValue loads the stored scale and flag into fields, and onCreateDialogView
 * builds fresh widgets from those fields each time the dialog opens. The seek bar and checkbox
 * listeners update the fields as the user edits, and onDialogClosed writes them back only when the
 * positive button closes the dialog.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceScale extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Namespace used by init to look up android:text in the XML attributes.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    private SeekBar mSeekBarScale;
    private Context mContext;
    /**
     * Seek bar position as last edited, saved as a decimal string under "Setting_Part_Scale".
     */
    private int mScale = 0;
    private String mMinText;
    private String mMaxText;
    private CheckBox mCheckBox;
    /**
     * View ids set on the seek bar and checkbox so the shared listener methods can tell which
     * widget called them.
     */
    private static final int SEEK_SCALE = 2;
    private static final int CHECKBOX = 3;
    private boolean speedScale = false;

    
    public PreferenceScale(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        mContext = _context;
        init(_context, attrs);

        setWidgetLayoutResource(R.layout.preference_color);
        
    }
    
    public PreferenceScale(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        mContext = _context;
        init(_context, attrs);
           
        setWidgetLayoutResource(R.layout.preference_color);
        
    }
    
    private void init(Context context, AttributeSet attrs){
        // Built in code there is no attribute set, and the texts stay unset.
        if (attrs == null) return;

        // android:text holds a string resource of the form "min;max"
        String minMaxText = context.getString(Integer.valueOf(attrs.
                getAttributeValue(androidns, "text").replace("@","")));
        // Splitting on ';' puts the left label at index 0 and the right label at index 1, so a
        // resource "Small;Large" shows "Small" under the start of the bar and "Large" under its
        // end.
        String[] x = minMaxText.split(";");
        mMinText = x[0];
        mMaxText = x[1];
        
    }
    
    public PreferenceScale(Context _context) {
        this(_context, null);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
    
    @Override
    protected View onCreateDialogView() {
        
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);
        
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
                );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        
        mSeekBarScale = new SeekBar(mContext);
        mSeekBarScale.setId(SEEK_SCALE);
        mSeekBarScale.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBarScale, params);
        
        // The maximum is set before the progress, so the stored scale is drawn within the 0–80
        // range.
        mSeekBarScale.setMax(80);
        mSeekBarScale.setProgress(mScale);
        
        
        LinearLayout maxminlayout = new LinearLayout(mContext);
        maxminlayout.setOrientation(LinearLayout.HORIZONTAL);
        maxminlayout.setPadding(6,6,6,6);
        
        TextView mMinTextView = new TextView(mContext);
        mMinTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMinTextView.setTextSize(12);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );
        params.weight = 1.0f;
        mMinTextView.setGravity(Gravity.LEFT);
        mMinTextView.setText(mMinText);
        maxminlayout.addView(mMinTextView, params);
        
        TextView mMaxTextView = new TextView(mContext);
        mMaxTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMaxTextView.setTextSize(12);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );
        params.weight = 1.0f;
        mMaxTextView.setGravity(Gravity.RIGHT);
        mMaxTextView.setText(mMaxText);
        maxminlayout.addView(mMaxTextView, params);
        
        // Reuses the last params, which fill the width with weight 1, for the label row and,
        // below, for the checkbox.
        layout.addView(maxminlayout,params);
                                    
        mCheckBox = new CheckBox(mContext);
        mCheckBox.setId(CHECKBOX);
        mCheckBox.setText(mContext.getString(R.string.setting_speed_scale));
        mCheckBox.setChecked(speedScale);
        mCheckBox.setOnClickListener(this);
        layout.addView(mCheckBox, params);
        
        
        return(layout);
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Values are read straight from shared preferences under fixed keys, so restore and
        // defaultValue have no effect here; a missing scale falls back to "0", which parses to 0,
        // and a missing flag falls back to false.
        SharedPreferences mPrefs = getPreferenceManager().getSharedPreferences();
        speedScale = mPrefs.getBoolean("Setting_Speed_Scale", false);
        mScale = Integer.parseInt(mPrefs.getString("Setting_Part_Scale", "0"));
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            // Stored as a string so that the Integer.parseInt call in onSetInitialValue can read
            // it back; when the dialog closes with a negative result, nothing is written.
            editor.putString("Setting_Part_Scale", mScale+"");
            editor.putBoolean("Setting_Speed_Scale", speedScale);
            editor.commit();
        }
    }
    
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        try {
            switch (seekBar.getId()) {
                case SEEK_SCALE:
                    // Also runs for the setProgress call in onCreateDialogView, which keeps mScale
                    // equal to what the bar shows.
                    mScale = progress;
                    break;
            }
        } catch (NullPointerException ex) {}

    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Start tracking touch, nothing to do here.
      
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Stop tracking touch, nothing to do here.
       
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case CHECKBOX:
                // Reads the state after the click has toggled it, so the saved flag matches the
                // box.
                speedScale = mCheckBox.isChecked();
                break;
        }
        
    }
}
