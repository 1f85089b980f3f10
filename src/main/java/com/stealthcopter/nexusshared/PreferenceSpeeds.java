/*
 * Shows a dialog with a maximum and a minimum speed seek bar, each 0–60, plus a single-speed
 * checkbox, and persists all three as one string "min;max;single", such as "20;40;false".
 * onSetInitialValue parses that string into three fields, and onCreateDialogView builds fresh
 * widgets from those fields. While the user edits, the listeners keep the bars linked: the minimum
 * does not stay above the maximum, and with single speed checked the minimum bar is disabled and
 * follows the maximum. onDialogClosed joins the fields back into the string, and if the change
 * listener accepts it, storeColor persists it.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceSpeeds extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener{
    private SeekBar mSeekBarMin;
    private SeekBar mSeekBarMax;
    private Context mContext;
    /**
     * Defaults 20 and 40 match the "20;40" fallback string and the values restored when parsing
     * fails.
     */
    private int mMinSpeed = 20;
    private int mMaxSpeed = 40;
    private CheckBox mCheckBox;
    /**
     * View ids set on the two bars and the checkbox so the shared listener methods can tell which
     * widget called them.
     */
    private static final int SEEK_MIN = 1;
    private static final int SEEK_MAX = 2;
    private static final int CHECKBOX = 3;
    private boolean singleSpeed = false;
    
    public PreferenceSpeeds(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        mContext = _context;
        init(_context, attrs);
        
        setWidgetLayoutResource(R.layout.preference_color);
    }
    
    public PreferenceSpeeds(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        mContext = _context;
        init(_context, attrs);

        setWidgetLayoutResource(R.layout.preference_color);

    }
    
    private void init(Context context, AttributeSet attrs){
        
    }
    
    public PreferenceSpeeds(Context _context) {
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
        TextView mSplashText2;
        
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
                );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        
        mSplashText2 = new TextView(mContext);
        mSplashText2.setText(mContext.getString(R.string.max_speed));
        layout.addView(mSplashText2, params);
        
        mSeekBarMax = new SeekBar(mContext);
        mSeekBarMax.setId(SEEK_MAX);
        mSeekBarMax.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBarMax, params);
        
        mSeekBarMax.setMax(60);
        // The max bar is set before the min bar exists, so on a first opening any callback from
        // this call that touches mSeekBarMin ends in the NullPointerException catch in
        // onProgressChanged.
        mSeekBarMax.setProgress(mMaxSpeed);
        
        TextView mSplashText3;
        mSplashText3 = new TextView(mContext);
        mSplashText3.setText(mContext.getString(R.string.min_speed));
        layout.addView(mSplashText3, params);
        
        mSeekBarMin = new SeekBar(mContext);
        mSeekBarMin.setId(SEEK_MIN);
        mSeekBarMin.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBarMin, params);
        
        // Disabling only blocks dragging by the user; the max bar's listener still moves this bar
        // by setProgress while single speed is on.
        mSeekBarMin.setEnabled(!singleSpeed);
        mSeekBarMin.setMax(60);
        mSeekBarMin.setProgress(mMinSpeed);
                                    
        mCheckBox = new CheckBox(mContext);
        mCheckBox.setId(CHECKBOX);
        mCheckBox.setText(mContext.getString(R.string.single_speed));
        mCheckBox.setChecked(singleSpeed);
        mCheckBox.setOnClickListener(this);
        layout.addView(mCheckBox, params);
        
        
        return(layout);
    }

    

    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        Integer intDefaultValue = (Integer) defaultValue;
        
        // Stored as "min;max;single"
        String tempString;
        // With restore set, the persisted string is read, falling back to "20;40"; otherwise the
        // default value is turned into text.
        if(restore)
            tempString = getPersistedString("20;40");
        else
            tempString = intDefaultValue+"";
        
        // With fewer than three fields, the index throws after min and max may already be set, so
        // the catch resets all three; "20;40" gives 20, 40 and false.
        String[] t = tempString.split(";");
        try{
            mMinSpeed = Integer.valueOf(t[0]);
            mMaxSpeed = Integer.valueOf(t[1]);
            singleSpeed = Boolean.parseBoolean(t[2]);
        }catch(ArrayIndexOutOfBoundsException ex){
            mMinSpeed = 20;
            mMaxSpeed = 40;
            singleSpeed = false;
        }
        
    }

    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            
            // With min 25, max 50 and single speed off, this gives "25;50;false", the same layout
            // that onSetInitialValue splits.
            String value = mMinSpeed+";"+mMaxSpeed+";"+singleSpeed;
            // positive button pressed
            if (callChangeListener(value)) {
                // if listeners are ok with this update the value
                storeColor(value);
            }
        }
    }
    
    public void storeColor(String value) {
        // Compares shouldDisableDependents before and after persisting and notifies dependents
        // only when the answer flips, so an unchanged blocking state sends no notification.
        boolean wasBlocking = shouldDisableDependents();
        
        persistString(value);
        
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        try {
        switch (seekBar.getId()) {
            case SEEK_MIN:
                // Raising the min past the max moves the max bar, whose callback sets mMaxSpeed.
                // With max 40 and the min dragged to 45, max becomes 45, and since 45 is not above
                // 45, the max branch does not move the min bar back.
                mMinSpeed = progress;
                
                // update the other one if the min goes higher
                if(mMinSpeed > mMaxSpeed)
                    mSeekBarMax.setProgress(progress);
                
                break;
            case SEEK_MAX:
                mMaxSpeed = progress;
                
                // keep min in step if one speed or if max drops below min
                if(singleSpeed || mMinSpeed > mMaxSpeed)
                    mSeekBarMin.setProgress(progress);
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
                singleSpeed = mCheckBox.isChecked();
                // Checking the box copies the current max into the min bar, whose callback sets
                // mMinSpeed; unchecking leaves both values as they are and enables the min bar
                // again.
                mSeekBarMin.setEnabled(!singleSpeed);
                
                // update the other one if one speed
                if(singleSpeed)
                    mSeekBarMin.setProgress(mMaxSpeed);
                
                break;
        }
        
    }
    
}
