/*
 * Presents the app's settings in one PreferenceActivity whose single root PreferenceScreen is
 * emptied and refilled from a different XML resource each time move() is called. After each load,
 * a matching screenX method wires click and change listeners onto the freshly loaded preferences.
 * curScreen records which resource is showing, so onBackPressed can step back up the hierarchy.
 * All state lives in the SharedPreferences file named by SHARED_PREFS_NAME: pro status, unlock
 * email and code, launch statistics and every setting, which the static clearSettings and
 * applyPreset rewrite. Page views go through track() only while Tracking is on, and a background
 * task checks the unlock data with a server and stores the resulting ProVersion flag.
 */
package com.stealthcopter.nexusshared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NexusRevampedSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * Tracker account ids; onCreate picks the pro one only when the running package name equals
	 * PACKAGE_NAME_PRO.
	 */
	public static final String ANALYTICS_ID_PRO = "UA-00000000-2";
	public static final String ANALYTICS_ID_FREE = "UA-00000000-1";
	/**
	 * Created only in onCreate, and only when Tracking is on at that moment; every other use is
	 * guarded by a Tracking check first.
	 */
	private GoogleAnalyticsTracker tracker;
	
	public static final String SHARED_PREFS_NAME = "NexusRevampedSettings";
	public static final String PACKAGE_NAME_PRO = "com.stealthcopter.nexusrevampedpro";
	public static final String PACKAGE_NAME_NORM = "com.stealthcopter.nexusrevamped";
	/**
	 * Static so the static clearSettings can read it. It is set in onCreate, so clearSettings
	 * needs that to have run in this process before it compares against it.
	 */
	private static String packagename ;
	public static final String TAG = "com.stealthcopter.nexusshared";
	public static final String Market_Android = "Android";
	public static final String Market_Appia = "Appia";
	public static final String Market_Amazon = "Amazon";
	public static final String Market_AndAppStore = "AndAppStore";

	public static final String Market_Slideme = "SlideMe";
	/**
	 * Decides which purchase and feedback entries are offered; it is checked in the dialogs,
	 * screenMain, screenUpgrade and screenAbout.
	 */
	private String currentMarket = Market_Android;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIAGLOG_FIRSTRUN = 1, DIAGLOG_CLEAR = 2;
	public static final int DIAGLOG_PIRATE = 3, DIAGLOG_CHANGELOG = 4, DIAGLOG_LICENCE = 5, DIAGLOG_UPGRADE = 6;
	
	/**
	 * Values stored in curScreen; move() maps each one to an XML resource, and onBackPressed maps
	 * it to its parent screen.
	 */
	public static final int SCREEN_MAIN = 0,SCREEN_BG = 1,SCREEN_PART = 2, SCREEN_ABOUT = 3, SCREEN_UPGRADE = 4,
				SCREEN_PHYSICS = 5, SCREEN_PERFORMANCE = 6,SCREEN_REACTION = 7,SCREEN_ADVANCED = 8,SCREEN_PARTICLES = 9;
	
	/**
	 * Not an XML screen: for this value move() shows the simple/advanced chooser layout instead.
	 */
	public static final int SCREEN_SIMPLE_OR_ADVANCED = -1;
	public static final int SCREEN_REACT_BATTERY = 10, SCREEN_REACT_TOUCH = 11;
	/**
	 * Container from preferences_layout; the simple/advanced chooser is inflated into it and
	 * removed again once a choice is made.
	 */
	public LinearLayout llayout;
	/**
	 * Root of the loaded hierarchy; move() empties it before every resource load, so screens
	 * replace each other rather than stack.
	 */
	private PreferenceScreen mainScreen;
	/**
	 * Kept as fields because the particle-count listener in screenCustomPart toggles pickers 2 to
	 * 4 after they have been looked up.
	 */
	private PreferenceColorPicker Particle1Pref,Particle2Pref,Particle3Pref,Particle4Pref;
	private PreferenceColorPicker ParticleBatMin,ParticleBatMax ;
	
	//Used for switching to screens with their own preference xml files
	private Preference upgradeScreen;
	/**
	 * curScreen is the SCREEN_ value last passed to move(); mode is MODE_SIMPLE or MODE_ADVANCED
	 * and decides which entries screenMain removes.
	 */
	private int curScreen,mode;
	/**
	 * Preset numbers understood by the switch in applyPreset.
	 */
	public static final int PRESET_NEXUS_ORIGINAL = 0, PRESET_NEXUS_REVAMPED = 1, PRESET_NEXUS_S = 2, PRESET_GRID_BLUE = 3, PRESET_GRID_GREEN = 4, PRESET_GRID_RED = 5;
	public static final int PP_NOISY = 0, PP_QUITE = 1;
	
	public static final int MODE_SIMPLE = 1,MODE_ADVANCED = 2;

	/**
	 * Builds the screen, starts tracking, loads the main screen and updates the launch statistics;
	 * the upgrade dialog is raised here once both launch thresholds are passed.
	 */
	protected @Override void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curScreen = SCREEN_MAIN;

		// Must come before addPreferencesFromResource, so the inflated preferences read and write
		// the named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.preferences_layout);
		llayout = (LinearLayout) findViewById(R.id.settingslayout);
		
		final ComponentName comp = new ComponentName(this,
				NexusRevampedSettings.class);
		// Package of this component, used to tell the pro build from the free one.
		packagename = comp.getPackageName();

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		String analyticsId;
		
		if (packagename.equals(PACKAGE_NAME_PRO)){ analyticsId = ANALYTICS_ID_PRO;}else{analyticsId = ANALYTICS_ID_FREE;}
		if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true))
		{
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(analyticsId, this); // Start the tracker in manual dispatch mode...
			track("/Settings");

			// Custom variable slots 1 to 4 describe the install, and slot 5 is filled by
			// trackPirates; the final 1 is the scope argument passed on every call.
			tracker.setCustomVar(1, "Market", currentMarket,1);
			tracker.setCustomVar(2, "Version", getVersionName(this, NexusRevampedSettings.class),1);	
			tracker.setCustomVar(3, "Phone", Build.MANUFACTURER + " " + Build.MODEL,1);
			tracker.setCustomVar(4, "Android Version", Build.VERSION.SDK_INT+"",1);
		}
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Must be looked up before move(), which empties and refills this screen.
		mainScreen = (PreferenceScreen) findPreference("NexusRevampedSettings");
		
		//Switch mode
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		mode = prefs.getInt("ADVANCED_MODE", 0);
		
		mode = MODE_ADVANCED;
		// Reloads settings.xml through move() and wires the main screen's listeners.
		move(SCREEN_MAIN);
		
		
		//Just check to see if pro or free is correct
		freeOrPro();		
		
		final SharedPreferences.Editor editor = prefs.edit();
		// Each creation of this activity counts as one launch.
		long launch_count = prefs.getLong("launch_count", 0);
		launch_count ++ ;
		editor.putLong("launch_count", launch_count);
		
		// Zero means no time has been recorded, so the first launch stores the current time once
		// and later launches keep it.
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		if (!getPreferenceManager().getSharedPreferences().getBoolean("dontshowupgradeagain", false))
		{
			// The dialog needs at least 7 launches and 72 hours (259,200,000 ms) since the first
			// launch. For example, a 7th launch two days in stays quiet, and the next launch after
			// the third day shows the dialog.
			if (launch_count >= 7 && System.currentTimeMillis() >= date_firstLaunch + (72*60*60*1000))
			{
				showDialog(DIAGLOG_UPGRADE);
				track("/Extras/Dialog_Upgrade");
				
			}
		}
		// One commit saves both the count and the first-launch time, after the dialog check has
		// already used the local values.
		editor.commit();
		
	}
	
	/**
	 * Resets everything except the preserved keys, then writes the preset's background and
	 * foreground codes; an unknown preset number leaves only the cleared settings. Static so it
	 * works on whatever SharedPreferences is passed in.
	 */
	public static void applyPreset(SharedPreferences mpref, int preset)
	{
		clearSettings(mpref);//Clear settings
		switch (preset)
		{
			case PRESET_NEXUS_REVAMPED: //nexus revamped
			{
				mpref.edit().putString("Setting_BG", "0").commit();
				mpref.edit().putString("Setting_FG", "8").commit();
				break;
			}
			case PRESET_NEXUS_ORIGINAL: //Nexus Original
			{
				mpref.edit().putString("Setting_BG", "0").commit();
				mpref.edit().putString("Setting_FG", "0").commit();
				break;
			}
			case PRESET_NEXUS_S: //Nexus S
			{
				mpref.edit().putString("Setting_BG", "0").commit();
				mpref.edit().putString("Setting_FG", "0").commit();
				// Differs from the original preset only by a particle scale of 80.
				mpref.edit().putString("Setting_Part_Scale", "80").commit();
				break;
			}
			case PRESET_GRID_BLUE: //Grid
			{
				mpref.edit().putString("Setting_BG", "5").commit();
				mpref.edit().putString("Setting_FG", "1").commit();
				break;
			}
			case PRESET_GRID_GREEN: //Grid
			{
				mpref.edit().putString("Setting_BG", "5").commit();
				mpref.edit().putString("Setting_FG", "2").commit();
				break;
			}
			case PRESET_GRID_RED: //Grid
			{	
				mpref.edit().putString("Setting_BG", "5").commit();
				mpref.edit().putString("Setting_FG", "3").commit();
				break;
			}
		}
	}

	/**
	 * Snapshots the keys that must survive, wipes the file, then writes them back. A reset
	 * therefore keeps unlock data, pro status, the tracking choice, the first-run flag and the
	 * four save slots; a key that was absent comes back as its default, e.g. an empty string for a
	 * slot.
	 */
	public static void clearSettings(SharedPreferences mprefs)
	{
		
		//Store things the user shouldn't lose
		final String email 			= mprefs.getString("Settings_Unlock_Email", "");
		final String code 			= mprefs.getString("Settings_Unlock_Code", "");
		final Boolean tracking 		= mprefs.getBoolean("Tracking", true);
		// Without a stored value, pro status falls back to whether this is the pro package, so a
		// pro install stays pro even if the key was never written.
		final Boolean pro			= mprefs.getBoolean("ProVersion", (packagename.equals(NexusRevampedSettings.PACKAGE_NAME_PRO)?true:false));
		final Boolean first 		= mprefs.getBoolean("FirstRun", true);
		final String slot1			= mprefs.getString("Save_Slot_1", "");
		final String slot2			= mprefs.getString("Save_Slot_2", "");
		final String slot3			= mprefs.getString("Save_Slot_3", "");	
		final String slot4			= mprefs.getString("Save_Slot_4", "");
		
		//Clear prefs
		mprefs.edit().clear().commit();
		final SharedPreferences.Editor editor = mprefs .edit();
		
		//put back
				editor.putString("Save_Slot_1", slot1);
				editor.putString("Save_Slot_2", slot2);
				editor.putString("Save_Slot_3", slot3);
				editor.putString("Save_Slot_4", slot4);
		// Each commit writes everything queued so far on this editor, so the slot values are saved
		// here too; the last commit adds no new keys.
		editor.putString("Settings_Unlock_Email", email).commit();			
		editor.putString("Settings_Unlock_Code", code).commit();
		editor.putBoolean("Tracking",tracking).commit();
		editor.putBoolean("ProVersion",pro).commit();
		editor.putBoolean("FirstRun",first).commit();
		
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * After this, ProVersion writes no longer reach onSharedPreferenceChanged.
	 */
	@Override
	protected void onPause() {
		 // Unregister the listener whenever a key changes
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    // Try and ensure that the final events have been sent
		if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking",true)) {
	        // Flushes queued page views before stopping, because the tracker was started in manual
	        // dispatch mode.
	        tracker.dispatch();
	        tracker.stop();
		}
        // unregister listener
	    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroy();
	}

	/**
	 * Any key change reaches this listener while it is registered, including the ProVersion write
	 * made by the verify task.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		freeOrPro();
	}
	
	/**
	 * Checks the shared preferences to see if pro or not, and returns that
	 * @return true if settings pro
	 */
	public boolean freeOrPro()
	{
		// A stored ProVersion wins; with no stored value, the pro package counts as pro and the
		// free package as free.
		return getPreferenceManager().getSharedPreferences().getBoolean("ProVersion", (packagename.equals(PACKAGE_NAME_PRO)?true:false));
	}
	
	/**
	 * Records the given version string in custom variable slot 5, only when Tracking is on.
	 */
	public void trackPirates(final String version)
	{
		if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true)) {		
			tracker.setCustomVar(5, "Pirated", version,1);	
		}
	}
	
	/**
	 * Builds the dialog for an id given to showDialog. The activity keeps the result per id, so
	 * each dialog is built once and later showDialog calls reuse it; an unknown id yields null.
	 */
	protected @Override Dialog onCreateDialog(final int id) {
	  
		Dialog dialog = null;
	    switch (id) {

	    case DIAGLOG_PIRATE:
	    	{
	    		track("/Extras/Dialog_Pirate/");
	    		AlertDialog.Builder builder = new AlertDialog.Builder(NexusRevampedSettings.this);
	    		builder.setTitle(R.string.unlicensed_dialog_title).setMessage(
	    		                R.string.unlicensed_dialog_body);

	    		//Only  let them buy if from market, don't point them anywhere esles to buy
	    		if (currentMarket.equals(Market_Android))
	    		{
	    			builder.setPositiveButton(R.string.buy_button,
	    						new DialogInterface.OnClickListener() {
	    							@Override
	    							public void onClick(DialogInterface dialog,	int which) {
	    								
	    								track("/Extras/Dialog_Pirate/Buy");
	    								// Opens the store listing of the running package.
	    								intentView("http://market.android.com/details?id="+getPackageName());
	    							}
	    			});
	    		}
	    		
	    		builder.setNegativeButton(R.string.quit_button,
	    						new DialogInterface.OnClickListener() {
	    							@Override
	    							public void onClick(DialogInterface dialog,	int which) {
	    								track("/Extras/Dialog_Pirate/Ignore");
	    								// Ignoring returns the user to the main screen through
	    								// reload.
	    								reload();
	    							}
	    			});

	    		dialog = builder.create();
	            break;
	    	}
	    	case DIAGLOG_CLEAR:
	    		AlertDialog.Builder clearboxbuilder = new AlertDialog.Builder(this).setTitle(R.string.reset).setMessage(R.string.reset_settings)
	    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				track("/Extras/Dialog_Clear/Cancel");
	    			}
	    		})
	    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				
	    				// Wipes all but the preserved keys, then closes the activity so no screen
	    				// keeps showing stale values.
	    				clearSettings(getPreferenceManager().getSharedPreferences());	
	    				track("/Extras/Dialog_Clear/Clear");
	    				finish();
	    			}
	    		});
	    		dialog=clearboxbuilder.create();
	            break;
	    	case DIAGLOG_CHANGELOG:

				dialog = new Dialog(NexusRevampedSettings.this);
				dialog.setContentView(R.layout.dialog_about);
				dialog.setTitle(R.string.changelog);
				Button closeButtonAbout = (Button)dialog.findViewById(R.id.closeButton);
				// The close button of the shared about layout is hidden, so the dialog is left
				// with the back key.
				closeButtonAbout.setVisibility(View.GONE);
				WebView aboutview = (WebView)dialog.findViewById(R.id.aboutView);
				// Transparent background so the dialog theme shows behind the HTML.
				aboutview.setBackgroundColor(0x00000000);
				// readTxt returns the raw file as a string, or an empty string on a read failure,
				// which shows a blank page.
				aboutview.loadData(readTxt(R.raw.changelog), "text/html", "utf-8");
				break;	
	    	case DIAGLOG_LICENCE:
				dialog = new Dialog(NexusRevampedSettings.this);
				dialog.setContentView(R.layout.dialog_about);
				dialog.setTitle(R.string.licence_summary);
				Button closeButtonAbout2 = (Button)dialog.findViewById(R.id.closeButton);
				closeButtonAbout2.setVisibility(View.GONE);
				WebView aboutview2 = (WebView)dialog.findViewById(R.id.aboutView);
				aboutview2.setBackgroundColor(0x00000000);
				aboutview2.loadData(readTxt(R.raw.licence), "text/html", "utf-8");

				break;	
	    	case DIAGLOG_UPGRADE:

	    		final Dialog dialog_up = new Dialog(NexusRevampedSettings.this);
	    		dialog_up.setContentView(R.layout.dialog_upgrade);
	    		dialog_up.setTitle(R.string.settings_upgrade);

	    		final TextView textView = (TextView)dialog_up.findViewById(R.id.upgradeView);
	    		// The text and the upgrade button follow pro status at first creation, since the
	    		// dialog is cached after that.
	    		textView.setText(freeOrPro()?R.string.dialog_upgrade_pro:R.string.dialog_upgrade);
	    		final CheckBox dontshow = (CheckBox)dialog_up.findViewById(R.id.dontshowCheckBox);
	    		// Ticking or unticking saves dontshowupgradeagain at once; onCreate checks that
	    		// flag before showing this dialog again.
	    		dontshow.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	    		{
	    			@Override
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    				getPreferenceManager().getSharedPreferences().edit().putBoolean("dontshowupgradeagain", isChecked).commit();
	    			}
	    		});
	    		
	    		final Button upgradeButton = (Button)dialog_up.findViewById(R.id.upgradeButton);
	    		// Pro users see only the rate and close buttons.
	    		if (freeOrPro()) {upgradeButton.setVisibility(View.GONE);}
	    		upgradeButton.setOnClickListener(new OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true)) {		
	    					track("/Extras/Dialog_Upgrade/Upgrade");
	    				}
	    				// Points at the pro package's store listing rather than at the running
	    				// package.
	    				intentView("http://market.android.com/details?id=com.stealthcopter.nexusrevampedpro");	
	    				dialog_up.dismiss();
	    			}
	    		});
	    			    		
	    		final Button closeButton= (Button)dialog_up.findViewById(R.id.closeButton);
	    		closeButton.setOnClickListener(new OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true)) {		
	    					track("/Extras/Dialog_Upgrade/Close");
	    				}
	    			    dialog_up.dismiss();
	    			    
	    			}
	    		});
	    		
	    		final Button rateButton= (Button)dialog_up.findViewById(R.id.rateButton);
	    		rateButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true)) {		
	    					track("/Extras/Dialog_Upgrade/Rate");
	    				}
					    intentView("http://market.android.com/details?id="+getPackageName());
					    dialog_up.dismiss();
					    
	    			}
	    		});
	    		dialog = dialog_up;

	    		break;	
	    }
	    return dialog;
	  }

	/**
	 * Accepts a code only when it equals 8 characters taken from the hex MD5 of the hex MD5 of
	 * user, at indices 2, 6, 10 and so on up to 30. The 32-character hex string keeps index 30 in
	 * range. A user of 0 or 1 characters is rejected without hashing, and matching is
	 * case-sensitive against lowercase hex.
	 */
	public boolean checkcode( String user,  String code)
	{
		boolean founds = false;
		if (user.length()>1)
		{
			
			final String temp = md5(md5(user));
			final char c[] = {
					temp.charAt(2),
					temp.charAt(6),
					temp.charAt(10),
					temp.charAt(14),
					temp.charAt(18),
					temp.charAt(22),
					temp.charAt(26),
					temp.charAt(30)
					};
			final String test = new String(c);
			if (test.equals(code)){founds = true;}
			return founds;
		}
		return false;	
	}
	
	
	/**
	 * Returns the lowercase hex digest of s's bytes in the platform default charset, two digits
	 * per byte and 32 characters in all; returns an empty string if MD5 is unavailable.
	 */
	public String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	        	// Masking with 0xFF turns the signed byte into 0..255, e.g. -1 becomes ff rather
	        	// than ffffffff.
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        	// Pads single digits, e.g. 10 gives a and then 0a, so every byte takes exactly two
	        	// characters.
	        	while (h.length() < 2){h = "0" + h;}	        	         	
	        	hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Handles the result of the image picker started from the background screen.
	 */
	@Override 
	public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		    switch(requestCode) { 
		        case SELECT_IMAGE: 
		            if(resultCode == RESULT_OK){  
		                Uri selectedImage = data.getData();
		                
		                // -1 marks the background as a custom image, whose file path is stored
		                // next.
		                getPreferenceManager().getSharedPreferences().edit().putString("Setting_BG", "-1").commit();
		                getPreferenceManager().getSharedPreferences().edit().putString("Setting_Background_URI", getRealPathFromURI(selectedImage)).commit();
		            }
		            break; 
		    } 
	    }
 
	/**
	 * Request code for the image pick; onActivityResult matches on it.
	 */
	public static final int SELECT_IMAGE = 1;
	/**
	 * Resolves a content URI to the file path held in its DATA column, reading the first row; this
	 * assumes the query returns at least one row.
	 */
	public String getRealPathFromURI(final Uri contentUri) {
		final String[] proj = { MediaColumns.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, which is why it is not closed
		// here.
		final Cursor cursor = this.managedQuery( contentUri,      proj, null, null, null);
		final int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Opens url with whatever app handles ACTION_VIEW for it, and shows a toast instead when no
	 * app does.
	 */
	public void intentView(final String url)
	{
		Intent intent =  new Intent(android.content.Intent.ACTION_VIEW);
	    Uri uri = Uri.parse(url);
	    intent.setData(uri);
	    try {
	        startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        toastMessage("No suitable application found");
	    }
	}
	
	public void toastMessage(final String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reads the raw resource one byte at a time into memory and decodes it with the platform
	 * default charset; on an I/O error it returns an empty string.
	 */
	private String readTxt(final int rawtext) {
	    final InputStream inputStream = getResources().openRawResource(rawtext);
	    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
	    try {
	        int i = inputStream.read(); 
	        while (i != -1)
	        {
	          byteArrayOutputStream.write(i);
	          i = inputStream.read();
	        }
	        inputStream.close();
	    } catch (IOException e) {

	        e.printStackTrace();
	        return "";
	    }
	 
	    return byteArrayOutputStream.toString();
	}
	
	/**
	 * Version name of the package that owns classn, or null when the package manager cannot find
	 * it; callers concatenate the result as text.
	 */
	public static String getVersionName(final Context mcon, final Class classn) {
		try {
			final ComponentName comp = new ComponentName(mcon, classn);
			final PackageInfo pinfo = mcon.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			return pinfo.versionName;
		}
		catch (final android.content.pm.PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Sends one page view when Tracking is on; the tracker exists only if that flag was on in
	 * onCreate.
	 */
	public void track(String page)
	{
		if (getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true)) {		
			tracker.trackPageView(page);
		}
	}

	
	/**
	 * Back steps up one level: particle colours go to particles, battery and touch go to
	 * reactions, other sub-screens go to main, and main leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		switch (curScreen)
		{
		case SCREEN_MAIN:
			super.onBackPressed();
			break;
			
		case SCREEN_PARTICLES:
			move(SCREEN_PART);
			break;
			
			
		case SCREEN_REACT_BATTERY:
		case SCREEN_REACT_TOUCH:
			move(SCREEN_REACTION);
			break;
			
		default:
			// Only this branch resets the title; nested screens set their own title in move.
			setTitle(R.string.setting_title);
			move(SCREEN_MAIN);
		}
	}

	
	
	public void reload()
	{
		// 0 is SCREEN_MAIN, so this rebuilds the main screen.
		move(0);
	}
	
	/**
	 * Clears the root screen, records the new position, then loads the target XML and wires it.
	 * Each screenX method looks preferences up by key, so it must run after its resource is added.
	 * The performance, advanced, battery and touch screens need no wiring.
	 */
	public void move(int screen)
	{
		// Without clearing, each load would append to the previous screen's entries.
		mainScreen.removeAll();
		curScreen = screen;	

		
		switch (curScreen)
		{
		
		case SCREEN_SIMPLE_OR_ADVANCED:
			// The chooser is drawn outside the preference list, which stays empty until a choice
			// is made.
			screenAdvancedOrPro();
			break;
		case SCREEN_MAIN:
			addPreferencesFromResource(R.xml.settings);
			screenMain();
			
			break;
	    case SCREEN_BG:
	    		
	    	setTitle(R.string.themes_background);
	    	addPreferencesFromResource(R.xml.background);
			screenBackground();
			break;
			
	    case SCREEN_PARTICLES:
    		setTitle(R.string.setting_fg_custom);
	    	addPreferencesFromResource(R.xml.particles_custom);
	    	screenCustomPart();
			break; 
	    
	    case SCREEN_PART:
    			
	    	setTitle(R.string.themes_particles);
	    	addPreferencesFromResource(R.xml.particles);
			screenPart();
			
			break;
	    		
		case SCREEN_ABOUT:
			setTitle(R.string.title_about);
			addPreferencesFromResource(R.xml.about);
			screenAbout();
			break;
		case SCREEN_UPGRADE:
			setTitle(R.string.settings_upgrade);
			addPreferencesFromResource(R.xml.upgrade);
			screenUpgrade();
			break;
		case SCREEN_PHYSICS:
			setTitle(R.string.title_physics_opt);
			addPreferencesFromResource(R.xml.physics);
			screenPhysics();
			break;
			
		case SCREEN_PERFORMANCE:
			setTitle(R.string.title_performance);
			addPreferencesFromResource(R.xml.performance);
			break;
		case SCREEN_REACTION:
			setTitle(R.string.title_reactions);
			addPreferencesFromResource(R.xml.reaction);
			screenReact();
			break;
		case SCREEN_ADVANCED:
			setTitle(R.string.title_advanced);
			addPreferencesFromResource(R.xml.advanced);
			break;
		case SCREEN_REACT_BATTERY:
			setTitle(R.string.battery);
			addPreferencesFromResource(R.xml.reaction_batt);
			break;
		case SCREEN_REACT_TOUCH:
			setTitle(R.string.setting_touch);
			addPreferencesFromResource(R.xml.reaction_touch);
			break;
		}	
	}
	
	/**
	 * Adds the simple/advanced chooser above the list. Tapping either option stores ADVANCED_MODE,
	 * sets mode, loads the main screen and removes the chooser view.
	 */
	public void screenAdvancedOrPro()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final LinearLayout layout1 = (LinearLayout) factory.inflate(R.layout.advanced_or_simple_selection, null);
		llayout.addView(layout1);
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		
		final LinearLayout Dsimple = (LinearLayout) layout1.findViewById(R.id.selection_simple);
		Dsimple.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				editor.putInt("ADVANCED_MODE", MODE_SIMPLE).commit();
				mode = MODE_SIMPLE;

				move(SCREEN_MAIN);
				
				// Removing the view after move keeps the chooser from staying over the rebuilt
				// main screen.
				llayout.removeView(layout1);
			}
			
		});
		final LinearLayout Dadvanced = (LinearLayout) layout1.findViewById(R.id.selection_advanced);
		Dadvanced.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View view) {				
				editor.putInt("ADVANCED_MODE", MODE_ADVANCED).commit();
				mode = MODE_ADVANCED;

				move(SCREEN_MAIN);		
				
				llayout.removeView(layout1);
			}
			
		});
	}


	
	/**
	 * Wires the main screen: it hides the upgrade entry when it is not wanted, drops the advanced
	 * entries in simple mode, and attaches navigation listeners that track a page and move to the
	 * matching screen. Returning false from a click listener lets the default preference handling
	 * continue.
	 */
	public void screenMain()
	{		
		
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		upgradeScreen = findPreference("Pref_Screen_Upgrade");
		// The upgrade entry is removed for pro installs, and for two markets whatever the status;
		// the null check guards only the pro case.
		if ((freeOrPro() && upgradeScreen!=null) || currentMarket.equals(Market_Amazon) || currentMarket.equals(Market_Appia))
		{		
			final PreferenceCategory prefCat = (PreferenceCategory) findPreference("About");
			prefCat.removePreference(upgradeScreen); //Remove the upgrade button if pro	
		}

		final Preference preffg = (Preference)this.findPreference("Pref_Screen_Foreground"); 
		final Preference preset = (Preference)this.findPreference("Setting_Preset"); 
		final Preference Reset = (Preference)this.findPreference("Settings_Reset"); 
		// Looked up after the possible removal above, so it is null when the entry was removed;
		// hence the null check before wiring it.
		final Preference upgrade = (Preference)this.findPreference("Pref_Screen_Upgrade"); 	
		final Preference prefbg = (Preference)this.findPreference("Pref_Screen_Background"); 
		final Preference prefphy = (Preference)this.findPreference("Pref_Screen_Physics"); 
		final Preference reac = (Preference)this.findPreference("Pref_Screen_Reaction"); 
		final Preference per = (Preference)this.findPreference("Pref_Screen_Performance"); 
		final Preference adv = (Preference)this.findPreference("Pref_Screen_Advanced"); 
		final Preference about = (Preference)this.findPreference("About_Dev"); 	

		
		// Simple mode hides the foreground, background, reaction, advanced and performance
		// entries.
		if (mode ==MODE_SIMPLE)
		{
			final PreferenceCategory prefThemeCat = (PreferenceCategory) findPreference("ThemesCat");
			final PreferenceCategory prefSettingsCat =  (PreferenceCategory) findPreference("Settings");
			prefThemeCat.removePreference(preffg);
			prefThemeCat.removePreference(prefbg);	
			prefSettingsCat.removePreference(reac);	
			prefSettingsCat.removePreference(adv);	
			prefSettingsCat.removePreference(per);
		}
		
		// Opens PresetActivity as a separate activity rather than as a screen here.
		preset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				final Intent intent = new Intent(NexusRevampedSettings.this , PresetActivity.class);  

				try{
					track("/Preset/");
					startActivity(intent);
				} catch (final android.content.ActivityNotFoundException anfe) {
					Toast.makeText(getApplicationContext(), "This error should never happen. Please reinstall!", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});  
		
		Reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				showDialog(DIAGLOG_CLEAR);
				// True marks the click as handled; the dialog does the rest.
				return true;
			}
		});  
		
		preffg.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Particles");
				move(SCREEN_PART);
				return false;
			}
		});  	
		
		prefbg.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Background");
				move(SCREEN_BG);
				return false;
			}
		});  	
		
		prefphy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Physics");
				move(SCREEN_PHYSICS);
				return false;
			}
		});  	
		
		reac.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Reaction");
				move(SCREEN_REACTION);
				return false;
			}
		});  	
		
		per.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Performance");
				move(SCREEN_PERFORMANCE);
				return false;
			}
		});  	
		
		adv.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Advanced");
				move(SCREEN_ADVANCED);
				return false;
			}
		}); 
		if (upgrade != null)
		{
			upgrade.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference preference) {
					track("/Settings/Upgrade");
					move(SCREEN_UPGRADE);
					return false;
				}
			}); 
		}
		
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About");
				move(SCREEN_ABOUT);
				return false;
			}
		});  
	}

	/**
	 * Enables the custom image picker only for pro, and otherwise prefixes its summary with the
	 * pro-only text. Picking starts the gallery for SELECT_IMAGE, and choosing a colour marks the
	 * background as -2.
	 */
	public void screenBackground()
	{
		final Preference CustomBGI = findPreference("Settings_CustomBG");		
		CustomBGI.setEnabled((freeOrPro()?true:false));
		
		if (!freeOrPro()) {
			CustomBGI.setSummary(getString(R.string.proOnly)	+ CustomBGI.getSummary());
		}
		
		CustomBGI.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        startActivityForResult(intent, SELECT_IMAGE);
				return false;
			}
		});  
		
		final Preference BGColor = (Preference)this.findPreference("Setting_BG_Color");
		BGColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				// -2 marks the background as a solid colour; returning true still saves the colour
				// itself.
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_BG", "-2").commit();
				return true;
			}
		});  
	}

	/**
	 * Wires the particles screen: custom colours open SCREEN_PARTICLES for pro only, and the
	 * saturation entry launches GLSurfaceViewActivity.
	 */
	public void screenPart()
	{
		final Preference ParticleCustom = findPreference("CustomPartCols");
		ParticleCustom.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Particles/Custom");
				move(SCREEN_PARTICLES);
				return false;
			}
		});  

		ParticleCustom.setEnabled((freeOrPro()?true:false));
		if (!freeOrPro()) {
			ParticleCustom.setSummary(getString(R.string.proOnly)
					+ ParticleCustom.getSummary());
		}
		
		final Preference prefTest = (Preference)this.findPreference("Setting_Saturation_All"); 
		prefTest.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(final Preference preference) {
				final Intent intent = new Intent(NexusRevampedSettings.this , GLSurfaceViewActivity.class);  
				try{
					startActivity(intent);
				} catch (final android.content.ActivityNotFoundException anfe) {
					Toast.makeText(getApplicationContext(), "This error should never happen. Please reinstall!", Toast.LENGTH_LONG).show();
				}   
				return false;
			}
		});  
	}

	/**
	 * Wires the four colour pickers so any change marks the foreground as custom (-1), and keeps
	 * pickers 2 to 4 enabled according to the chosen particle count.
	 */
	public void screenCustomPart()
	{
		
		Particle1Pref = (PreferenceColorPicker) findPreference("Setting_Particle1Color");
		Particle1Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_FG", "-1").commit();
				return true;
			}
		});  
		
		Particle2Pref =(PreferenceColorPicker) findPreference("Setting_Particle2Color");
		Particle2Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_FG", "-1").commit();
				return true;
			}
		});  
		
		Particle3Pref = (PreferenceColorPicker) findPreference("Setting_Particle3Color");
		Particle3Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_FG", "-1").commit();
				return true;
			}
		});  
		

		 Particle4Pref = (PreferenceColorPicker) findPreference("Setting_Particle4Color");
		Particle4Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_FG", "-1").commit();
				return true;
			}
		});  
		
		
		final Preference CustomPartNo = (Preference) findPreference("Setting_Custom_Particles_No");
		
		CustomPartNo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				// Turns pickers 2 to 4 off, then re-enables them by threshold: a count of 1 leaves
				// only picker 1, 2 or 3 adds picker 2, and 4 enables all.
				final Integer count = Integer.valueOf((String)newValue);
				Particle2Pref.setEnabled(false);
				Particle3Pref.setEnabled(false);
				Particle4Pref.setEnabled(false);
				if (count > 1)
				{
					Particle2Pref.setEnabled(true);
				}
				if (count > 3)
				{
					Particle3Pref.setEnabled(true);
					Particle4Pref.setEnabled(true);
				}
				return true;
			}
		});  
		
		// Initial state comes from the saved count, which defaults to 4 when never set and then
		// enables every picker.
		final int count = Integer.valueOf(getPreferenceManager().getSharedPreferences().getString("Setting_Custom_Particles_No", "4"));
		if (count > 1){Particle2Pref.setEnabled(true);}else{Particle2Pref.setEnabled(false);}
		if (count > 2){Particle3Pref.setEnabled(true);Particle4Pref.setEnabled(true);}else{Particle3Pref.setEnabled(false);Particle4Pref.setEnabled(false);}
			
	}
	
	/**
	 * Wires the upgrade screen's buy, forgotten-code and verify entries; the market buy category
	 * is removed outside the Android market.
	 */
	public void screenUpgrade()
	{
		
		upgradeScreen = findPreference("Settings_Unlock_Screen");
		
		final Preference marketup = findPreference("Market_Upgrade");
		marketup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Update/Market");
				intentView("market://details?id=com.stealthcopter.nexusrevampedpro");
				return false;
			}
		});  
		
		final Preference paypalup = findPreference("Paypal_Upgrade");
		paypalup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Update/Paypal");
				intentView("http://www.appmaker.example/pptest/paypal.php");
				return false;
			}
		});
		
		
		final Preference forgot = findPreference("Settings_forgot");
		forgot.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Update/Forgot");
				final String email = getPreferenceManager().getSharedPreferences().getString("Settings_Unlock_Email", "");
				// The stored email is URL-encoded, e.g. a space becomes %20 and @ becomes %40.
				intentView("http://appmaker.example/pptest/forgot.php?email=" + Uri.encode(email));			
				return false;
			}
		});  	
	
		final Preference verify = findPreference("Settings_verify");
		verify.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {

				// Runs the server check off the UI thread.
				new PaypalVerifyTask().execute(0);
				return false;
			}
		});  	
	
	
		if (!currentMarket.equals(Market_Android))
		{
			final PreferenceCategory marketupcat = (PreferenceCategory) findPreference("Market_Upgrade_Cat");
			mainScreen.removePreference(marketupcat);	
		}

	}	

	/**
	 * Rotation is pro only, and the speed preference stores one value that fans out into three
	 * keys.
	 */
	public void screenPhysics()
	{
		final Preference rotation = findPreference("Setting_Rotation");		 
		rotation.setEnabled(freeOrPro()?true:false);
		
		if (!freeOrPro()) {
			rotation.setSummary(getString(R.string.proOnly)	+ rotation.getSummary());
		}
		
		final Preference prefSpeed = (Preference)this.findPreference("Setting_Speed"); 
		prefSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(final Preference preference,
					final Object newValue) {
				// The value must hold at least three parts separated by semicolons, e.g. 2;8;5
				// stores min 2, max 8 and single 5; fewer parts throw.
				final String[] values = ((String)newValue).split(";");
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_SpeedMin", values[0]).commit();
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_SpeedMax", values[1]).commit();
				getPreferenceManager().getSharedPreferences().edit().putString("Setting_SpeedSingle", values[2]).commit();
				return true;
			}
		});  
	
	}

	/**
	 * Battery reactions are pro only; both entries open their own sub-screens, and back returns
	 * here from them.
	 */
	public void screenReact()
	{

		final Preference batt = findPreference("Screen_Battery");	
		batt.setEnabled((freeOrPro()?true:false));
		
		if (!freeOrPro()) {
			batt.setSummary(getString(R.string.proOnly));
		}
		
		batt.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Reaction/Battery");
				move(SCREEN_REACT_BATTERY);
				return false;
			}
		});  	
		
		final Preference touch = findPreference("Screen_Touch");	
		touch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/Reaction/Touch");
				move(SCREEN_REACT_TOUCH);
				return false;
			}
		});  
	}
	
	/**
	 * Fills the about screen: a version line with Pro or Free, the changelog and licence dialogs,
	 * a support email, social links and, in the Android market only, the feedback link.
	 */
	public void screenAbout()
	{
		final Preference Version = findPreference("VERSION");
		// The title is Version followed by the version name and then Pro or Free, using the same
		// pro test as freeOrPro.
		Version.setTitle("Version " + getVersionName(this, NexusRevampedSettings.class)+ (getPreferenceManager().getSharedPreferences().getBoolean("ProVersion", (packagename.equals(PACKAGE_NAME_PRO)?true:false))?" Pro":" Free") );
		Version.setSummary(getString(R.string.changelog_click));
		Version.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Changelog");
				showDialog(DIAGLOG_CHANGELOG);
				return false;
			}
		});  	
		
		final Preference Licence = findPreference("LICENCE");
		Licence.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Licence");
				showDialog(DIAGLOG_LICENCE);

				return false;
			}
		});  	
		
		final Preference email = findPreference("EMAIL");
		email.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Email");
			    final Intent it = new Intent(Intent.ACTION_SEND);

			    final String version = getVersionName(NexusRevampedSettings.this, NexusRevampedSettings.class);
			    // Prefills the body with the version and market so support mails carry them.
			    it.putExtra(Intent.EXTRA_TEXT,"\n\n\n Version: "+version + "\n Market: "+currentMarket);
			    it.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});

			    it.putExtra(Intent.EXTRA_SUBJECT, "Nexus Revamped");
			    it.setType("text/plain");
			    // A chooser lets the user pick the mail app rather than relying on a default.
			    startActivity(Intent.createChooser(it, "Choose Email Client"));
				return false;
			}
		});  	

		final Preference facebook = findPreference("FACEBOOK");
		facebook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Facebook");
			    intentView("http://www.facebook.com/pages/Example-Page/000000000000000?v=wall");
				return false;
			}
		});  	
		
		final Preference twitter = findPreference("TWITTER");
		twitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Twitter");  
			    intentView("http://www.twitter.com/example_dev");
				return false;
			}
		});  	
		
		final Preference website = findPreference("WEBSITE");
		website.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {
				track("/Settings/About/Website");
			    intentView("http://www.appmaker.example");
				return false;
			}
		});  	

		final Preference feedback = findPreference("FEEDBACK");
		if (this.currentMarket.equals(Market_Android)){
			feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference preference) {
					track("/Settings/About/Feedback");
					intentView("market://details?id="+packagename);
					return false;
				}
			});
  	
		}else
		{
			// Only the feedback entry is removed; the other about entries stay.
			mainScreen.removePreference(feedback);	
		}

		
	}



	/**
	 * Checks the stored unlock email and code with the server in the background, then sets
	 * ProVersion from the reply on the UI thread. quiet is never assigned here, so it stays 0 and
	 * every message is shown.
	 */
	private class PaypalVerifyTask extends AsyncTask<Integer, Integer, String> {		
		int quiet;
		     
		@Override
		protected String doInBackground(final Integer... loc) {
	    	final String email = getPreferenceManager().getSharedPreferences().getString("Settings_Unlock_Email", "");
	    	final String code = getPreferenceManager().getSharedPreferences().getString("Settings_Unlock_Code", "");
	    	// Holds either a local sentinel, EMAIL or CODE for a missing value, or the
	    	// concatenated server reply; it stays empty if the request fails.
	    	String error = "";
	    	if (email.equals("")){ error =  "EMAIL";}
	    	else if (code.equals("")){error = "CODE";}  	
	    	else
	    	{
	    	    // Both parts are lowercased before sending.
	    	    final String totept = email.toLowerCase();
	    	    final String totep2 = code.toLowerCase();
	    		loc[0].intValue();

	    	    try {

	    	        final URL mUrl = new URL("http://www.appmaker.example/pptest/check.php?e="+Uri.encode(totept)+"&c="+Uri.encode(totep2));
	    	        Log.e(NexusRevampedSettings.TAG,"http://www.appmaker.example/pptest/check.php");
	    	        
	    	        final URLConnection connection = mUrl.openConnection();

	    	        final BufferedReader reader = new BufferedReader(
	    	                new InputStreamReader(connection.getInputStream()));

	    	        String line = "";

	    	            	        
	    	        // Lines are joined without separators, so a reply of YUP;abc followed by a
	    	        // line def arrives as YUP;abcdef.
	    	        while ((line = reader.readLine()) != null) {
	    	            error += line;
	    	        }


	    	    } catch (final Exception e) {
	    	        Log.e(NexusRevampedSettings.TAG, "Error accessing network.",e);
	    	        e.printStackTrace();
	    	        // Toasts must be shown from the UI thread
	    	        runOnUiThread(new Runnable() {
	    	        	@Override
	    	        	public void run() {
	    	        		toastMessage("Error accessing network.");
	    	        	}
	    	        });
	    	    }  	    	
	    	}
	        return error;
	    }


		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final String result) {
	    	// A sentinel result still falls through to the parsing below, where it fails the YUP
	    	// test.
	    	if (result.equals("EMAIL")){toastMessage("Email cannot be empty");}else if (result.equals("CODE")){toastMessage("Code cannot be empty");}
			
			try {
				final String response = result;
				Log.e(NexusRevampedSettings.TAG, "S:"+response.split(";")[0]);
		        
				// The expected reply is YUP;code, and the code part must pass checkcode for the
				// stored email. A bare YUP has no second part, so reading it throws and the result
				// is the unreachable message.
				final String[] resp = response.split(";");
		   
		        if ("YUP".equals(resp[0]))
		        {
		        	if (checkcode(getPreferenceManager().getSharedPreferences().getString("Settings_Unlock_Email", ""), resp[1]))
		        	{			
		        		// This write reaches onSharedPreferenceChanged while the listener is
		        		// registered. The activity then finishes, so the screens are rebuilt with
		        		// pro enabled when settings are reopened.
		        		getPreferenceManager().getSharedPreferences().edit().putBoolean("ProVersion", true).commit();
		        		if (quiet == 0)
		        		{
		        			toastMessage("Success; Pro features unlocked!\nReopen Settings to complete");
		        			finish();
		        		}
		        	}else if (quiet == 0)
		        	{
		        		getPreferenceManager().getSharedPreferences().edit().putBoolean("ProVersion", false).commit();
		        		toastMessage("Error: Invalid Email/Code");
		        	}
		        }else{
		        	if (quiet == 0)
		        	{
		        		toastMessage("Error: Invalid Email/Code");
		        	}			
		        	// Any reply that does not start with YUP, including an empty one after a
		        	// network error, revokes pro status.
		        	getPreferenceManager().getSharedPreferences().edit().putBoolean("ProVersion", false).commit();
		        }
			} catch (final Exception er){if (quiet == 0){toastMessage("Error: Server unreachable");Log.e(NexusRevampedSettings.TAG, "Error: Server unreachable",er);}}	
		}
		


	   }

}
