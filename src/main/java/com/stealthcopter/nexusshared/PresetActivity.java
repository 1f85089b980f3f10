/*
 * Lets the user pick, save and restore themes, where a theme is a set of String and Boolean
 * entries in the "NexusRevampedSettings" preferences. One list shows the built-in presets from
 * resources followed by themes downloaded earlier. A row of four save slots stores the current
 * settings as a packed "T:key:value#" string. An online listing, when opened, fetches themes from
 * a server; downloading one saves its thumbnail and background image to external storage and
 * records it in comma-separated preference lists that the list adapter reads back. Every load path
 * writes the entries back through one editor, commits, and closes the activity.
 */
package com.stealthcopter.nexusshared;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.stealthcopter.tools.multipartupload.FilePart;
import com.stealthcopter.tools.multipartupload.Part;
import com.stealthcopter.tools.multipartupload.StringPart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is also the click listener for the three tab buttons that switch the flipper's
 * pages.
 */
public class PresetActivity extends ListActivity implements OnClickListener {
	
	/**
	 * Preference keys that saveTheme never packs into a slot and that both loaders skip when
	 * restoring, so slot data, launch counters and unlock details are never carried between
	 * themes.
	 */
	public final static String[] ignore = { "Save_Slot_1", "Save_Slot_2", "Save_Slot_3", "Save_Slot_4", "date_firstlaunch", "ProVersion", "launch_count",  
		"Tracking", "FirstRun", "Settings_Unlock_Code", "Settings_Unlock_Email", "Setting_SpeedSingle"  		 								 
	};
	
	private static final String TAG = "com.stealthcopter.nexus-shared";
	/**
	 * Action codes given to ThemeOnClickListener to choose what a slot's button does.
	 */
	private static final int ACTION_SAVE = 0;
	private static final int ACTION_LOAD = 1;
	private static final int ACTION_UPLOAD = 2;
	private ImageView waiter;
	private ViewFlipper viewflipper;
	private SharedPreferences mPrefs;
	/**
	 * Set once the online listing has been requested, so reopening that tab does not fetch it
	 * again or add duplicate rows.
	 */
	private Boolean loaded = false;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from the upload thread run
	 * on the UI thread.
	 */
	private Handler handler;
	
	/**
	 * Side length in pixels of each list thumbnail, worked out in onCreate.
	 */
	private int imgSize;
	private TypedArray presetImages;
		    
    @Override    
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
                
        DisplayMetrics dm = new DisplayMetrics();
		 ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
	
		 // Scales from the screen's longer side against 600 pixels; a 480x320 screen gives 0.8.
		 float ratio = (dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels)/(float)600;
		 
		 // With ratio 0.8 this is 102; a 1280x800 screen gives 2.13, or 273, which the cap cuts to
		 // 128.
		 imgSize = (int) (128*ratio);
		 if (imgSize > 128) imgSize = 128;
		 
		 handler = new Handler();
		 
		 mPrefs = getSharedPreferences("NexusRevampedSettings", 0);
		      
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //Load the built-in presets
        final Resources res = getResources();
        // The titles, values and images arrays are read by position, so the three resource arrays
        // must have matching lengths.
        presetNames = res.getStringArray(R.array.preset_titles);
        presetValues = res.getStringArray(R.array.preset_values);
	    presetImages = res.obtainTypedArray(R.array.preset_images);
	    setContentView(R.layout.preference_preset);
	    // The adapter reads presetNames, presetImages and mPrefs, so these must be set before this
	    // line.
	    setListAdapter(new ButtonAdapter(this));
	    // Must follow setContentView, since the banner is added to a view in that layout.
	    addAdverts();
	    
	    //define the view flipper and the buttons
	    viewflipper = (ViewFlipper)findViewById(R.id.ViewFlipper01);
	    
	    Button standardButton = (Button)findViewById(R.id.standardButton);
	    Button onlineButton = (Button)findViewById(R.id.onlineButton);
	    // The online tab's button is hidden, so the online listing is only fetched if this
	    // visibility is changed.
	    onlineButton.setVisibility(View.GONE);
	    Button userButton = (Button)findViewById(R.id.userButton);
	    
	    //when a button is clicked as handled by onclick
	    standardButton.setOnClickListener(this);
	    onlineButton.setOnClickListener(this);
	    onlineButton.setVisibility(View.GONE);
	    userButton.setOnClickListener(this);
	    
	    // Builds the save-slot rows; it needs mPrefs and the content view, both set above.
	    loadSlots();
	    
	    waiter = (ImageView)findViewById(R.id.waiterView);
	    waiter.setVisibility(View.GONE);
	    
	    
	    
	    
    }  
    

    
    		
    /**
     * Rebuilds the rows for slots 1 to 4 from scratch so each load button's visibility matches
     * what the preferences now hold.
     */
    private void loadSlots() {
    
         
         LinearLayout l = (LinearLayout)findViewById(R.id.saveLoadLayout);
         // Clears the old rows first; without this, each call after a save would add four more
         // rows.
         l.removeAllViews();
         
         LayoutInflater li = LayoutInflater.from(this);
         
         // Runs i from 1 to 4, matching the keys "Save_Slot_1" to "Save_Slot_4" in the ignore
         // list.
         for(int i=1; i<5; i++)   {    
                        
            LinearLayout layout1 = (LinearLayout) li.inflate(R.layout.row_save_slots, null);       
            ((TextView) layout1.findViewById(R.id.name)).setText("Slot " + i);     
            
            //save
            layout1.findViewById(R.id.saveThemeButton).setOnClickListener(new ThemeOnClickListener(i, ACTION_SAVE));

            //hide load button if there is nothing to load       
            
            if (  mPrefs.getString("Save_Slot_"+i,"").equals("") ) { layout1.findViewById(R.id.loadThemeButton).setVisibility(View.GONE);  }
            // Every upload button is hidden, so uploadTheme is only reached if this line changes.
            layout1.findViewById(R.id.uploadThemeButton).setVisibility(View.GONE); // hide
            
            layout1.findViewById(R.id.loadThemeButton).setOnClickListener(new ThemeOnClickListener(i, ACTION_LOAD));
            layout1.findViewById(R.id.uploadThemeButton).setOnClickListener(new ThemeOnClickListener(i, ACTION_UPLOAD));
                        
            l.addView(layout1);
          
        }  
    
    }


	// A save slot's button: saves into, loads from or uploads that slot.
	private class ThemeOnClickListener implements OnClickListener {
		/**
		 * Slot number 1 to 4 and one of the ACTION codes, fixed per button when the row is built.
		 */
		private final int slot;
		private final int action;

		public ThemeOnClickListener(int slot, int action) {
			this.slot = slot;
			this.action = action;
		}

		public void onClick(View v) {
			switch (action) {
			case ACTION_SAVE:
				saveTheme(slot);
				break;
			case ACTION_LOAD:
				loadTheme(slot);
				break;
			case ACTION_UPLOAD:
				uploadTheme(slot);
				break;
			}
		}
	}


	/**
	 * The flipper's children are, in order, the preset list, the online listing and the save
	 * slots.
	 */
	public void onClick(View v) {
		 if (v.getId() == R.id.standardButton) {
			 viewflipper.setDisplayedChild(0);
		} else if (v.getId() == R.id.onlineButton) {
			 viewflipper.setDisplayedChild(1);
			 // Only the first visit starts the download; the flag is set before the task finishes,
			 // so a failed fetch is not retried on this screen.
			 if (!loaded) {
				 DownloadThemesTask download = new DownloadThemesTask();
				 download.execute();
				 
				 loaded = true;
			 }
		} else if (v.getId() == R.id.userButton) {
			viewflipper.setDisplayedChild(2);
		}
	}

    
    
    
    
	/**
	 * Packs every String and Boolean preference into one string, each entry "S:key:value#" or
	 * "B:key:value#"; a String pref Setting_BG of "-1" becomes "S:Setting_BG:-1#".
	 */
	public void saveTheme(int slot) {
		SharedPreferences.Editor editor = mPrefs.edit();
		
		Map<String,?> keys = mPrefs.getAll();
		String saveString = "";
		
		for(String s: keys.keySet() ) {	
			
			// Download slots are left out too, so a saved slot never holds other themes' packed
			// strings.
			if (Arrays.asList(ignore).contains(s) || s.contains("Download_Slot_")) continue;
				
			// Picks the tag by the stored value's runtime type; int, long and float entries are
			// only logged and not saved.
			if (keys.get(s).getClass().getSimpleName().equals("String")) {
					saveString += "S:" + s + ":" + keys.get(s) + "#";
			} else if (keys.get(s).getClass().getSimpleName().equals("Boolean")) {
					saveString += "B:" + s + ":" + keys.get(s) + "#"; 
			} else { Log.d("com.stealthcopter.nexusshared", "Invalid shared preferences attempted to save"); }
	
		}
		// An existing slot is overwritten; an empty preference set stores an empty string, which
		// loadSlots treats as an empty slot.
		editor.putString("Save_Slot_" + slot, saveString).commit();

		toastMessage(getString(R.string.saved_theme));      
		
	    // Redrawn so the slot's load button now shows.
	    loadSlots();
		
	};
	
	public void loadTheme(int slot) {
		loadThemeFromSharedPref("Save_Slot_" + slot);	
	};
	
	/**
	 * Restores a packed string stored under the given key, whether a save slot or a
	 * "Download_Slot_" key, then closes the activity.
	 */
	public void loadThemeFromSharedPref(String themeString) {
		Log.e(TAG, ""+themeString);
		String loadString = mPrefs.getString(themeString, "");
		
		// Only warns; an empty string splits to one empty piece that matches neither tag, so the
		// commit, the loaded toast and finish still happen.
		if (loadString.equals("")) toastMessage("Nothing to load");
	
		SharedPreferences.Editor editor = mPrefs.edit();
		// Each piece is one "T:key:value" entry; the "#" separators leave no trailing empty piece
		// because split drops it.
		for(String s: loadString.split("#")) {
			
			// At most three parts, so an empty value is kept and a value may hold ':'.
			String[] z = s.split(":", 3);

			// Restoring skips ignored keys even if an older packed string contains them.
			if (z.length > 1 && Arrays.asList(ignore).contains(z[1])) continue;

			// "B:Tracking:true" is skipped above; "B:X:true" stores true, and any value other than
			// "true", ignoring case, stores false.
			if (z[0].equals("B")) {
				editor.putBoolean(z[1], Boolean.parseBoolean(z[2]));
			} else if (z[0].equals("S")) {
				editor.putString(z[1], z[2]);
			}
		
		}
		// One commit after the loop writes all entries at once.
		editor.commit();
		toastMessage(getString(R.string.loaded_theme));   
		
		finish();
	}
	

	/**
	 * Posts the slot's packed string, an install id and, when a custom background is set, the
	 * image file as a multipart request, on a worker thread.
	 */
	public void uploadTheme(int slot) {
		waiter.setVisibility(View.VISIBLE);
		waiter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
		
		final String loadString = mPrefs.getString("Save_Slot_" + slot, "");
		// Stops the spinner at once here, since no thread will run to stop it.
		if (loadString.equals("")) {
			toastMessage("Nothing to upload");
			waiter.clearAnimation();
			waiter.setVisibility(View.GONE);
		} else {	

			// The network call must not run on the UI thread; the thread reports back through
			// handler.
			new Thread(new Runnable() {
				String response;
				public void run() {
					
					try {
						    
						// Stays empty if any exception below is caught, so the error toast then
						// shows no server text.
						response = "";
						ResponseHandler<String> res = new BasicResponseHandler();
						
					    //Create HttpPost Object
					    HttpPost filePost = new HttpPost("http://themes.example/android/nexus/upload.php");	          	
					    Part[] parts = new Part[5];       
					    
					    parts[0] = new StringPart("name", "TestTheme");
					    parts[1] = new StringPart("user", "SampleUser");
					    parts[2] = new StringPart("uid", uniqueIdentifier());
					    parts[3] = new StringPart("prefs", loadString);
					    
					    // A Setting_BG of "-1" marks a custom background, whose path is read from
					    // Setting_Background_URI.
					    if (mPrefs.getString("Setting_BG", "").equals("-1")) { // If we are using custom background need to upload image

					    	String bgString = mPrefs.getString("Setting_Background_URI", "");
					    	File f = new File(bgString);
					    	
					    	parts[4] = new FilePart("uploadedfile",f);
					    } else {
					    	// Keeps the fifth slot of the parts array filled when no image is
					    	// sent.
					    	parts[4] = new StringPart("sendingfile","NOPE");
					    }
					    
					    // MultipartEntity here is this app's own class, not the one from
					    // HttpClient's mime module.
					    filePost.setEntity(new com.stealthcopter.tools.multipartupload.MultipartEntity(parts, filePost.getParams()));
					    DefaultHttpClient client = new DefaultHttpClient();
					    response = client.execute(filePost, res);  
				    
				    } catch (FileNotFoundException e) {
				    	Log.e(TAG, "FileNotFoundException");
				    	e.printStackTrace();
				    } catch (ClientProtocolException e) {
				    	Log.e(TAG, "ClientProtocolException");
				    	e.printStackTrace();
				    } catch (IOException e) {
				    	Log.e(TAG, "IOException");
				    	e.printStackTrace();
				    }   
					
					// Runs on the UI thread because handler was made there; the views and toasts
					// must not be touched from the worker.
					handler.postDelayed(new Runnable() {
						public void run() {
							waiter.clearAnimation();
							waiter.setVisibility(View.GONE);	
							
							// Success is only the exact body "Success"; anything else is shown to
							// the user after the error text.
							if (response.equals("Success")) {
								toastMessage("Theme successfully submitted!");
							} else {
								toastMessage("There was an error submitting theme :(\n" + response);
							}
							
						}
					}, 0);
					
				}
			}).start();
		}

	};
			
	
	// Customised toast message for display to user.
	public void toastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show(); 
	}
	
	
	// Returns a random id for this install, created once and kept in the preferences.
	public String uniqueIdentifier() {
		// An empty value means no id yet; the new one is committed at once so later uploads send
		// the same id.
		String uuid = mPrefs.getString("PHONE_UUID", "");
    	if (uuid.equals("")) {
    		UUID deviceUuid = UUID.randomUUID();
        	uuid = deviceUuid.toString();
        	mPrefs.edit().putString("PHONE_UUID", uuid).commit();
    	}
    	return uuid;
	}
	
	
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public void addAdverts() {
		// The banner is added only while "ProVersion" is false or missing.
		boolean pro = mPrefs.getBoolean("ProVersion", false);
		
		if (!pro) {
			
			AdView adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
			adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
	                LayoutParams.WRAP_CONTENT));
			 
		    AdRequest request = new AdRequest();
	
		    adView.loadAd(request);
		    
		    // Appended to adLayout, so the banner appears wherever that layout sits in
		    // preference_preset.
		    LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		    layout.addView(adView);
		}
	    
	}
	
	    
	/**
	 * Lists the built-in presets first and then each downloaded theme, in the order they were
	 * recorded.
	 */
	public class ButtonAdapter extends BaseAdapter {   
	    	   
	    private Context mContext;   
	    /**
	     * Three parallel arrays, one entry per downloaded theme, filled from the comma lists in
	     * the constructor; they stay empty when nothing has been downloaded.
	     */
	    int downloaded[] = {};
	    String names[] = {}; 
	    String thumbs[] = {};
	    
	    public ButtonAdapter(Context c) { mContext = c;   
	    
			String down = mPrefs.getString("DOWNLOADED", ""); 
	    	String th = mPrefs.getString("DOWNLOADED_THUMBS", "");
	    	String na = mPrefs.getString("DOWNLOADED_NAMES", "");
	    	
	    	// DOWNLOADED holds server ids, DOWNLOADED_THUMBS thumbnail file names and
	    	// DOWNLOADED_NAMES titles; DownloadSingleThemeTask appends to all three together so
	    	// index i in each describes the same theme.
	    	String[] temp = down.split(",");
	    	String[] temp2 = th.split(",");
	    	String[] temp3 = na.split(",");
	    	
	    	
	    	// An empty DOWNLOADED would split to one empty string, which parseInt rejects, so that
	    	// case leaves the arrays empty.
	    	if (!down.equals("")) {
	    		downloaded = new int[temp.length];
	    		thumbs = new String[temp.length];
	    		names = new String[temp.length];
	    		for(int i=0; i<temp.length; i++) {
	    			downloaded[i] = Integer.parseInt(temp[i]);
	    			thumbs[i] = temp2[i];
	    			names[i] = temp3[i];
	    		}
	    	} 
	    		    		    	
	    }   
	    
	    /**
	     * With 5 presets and 2 downloads this is 7; positions 5 and 6 map to downloaded[0] and
	     * downloaded[1].
	     */
	    public int getCount() {   
	        return presetNames.length + downloaded.length;   
	    }   
	       
	    public Object getItem(int position) {   
	        return null;   
	    }   
	       
	    public long getItemId(int position) {   
	        return 0;   
	    }   
	       
	    /**
	     * Inflates a new row every time rather than reusing convertView.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {   
	        
	    	LayoutInflater li = LayoutInflater.from(mContext);     
    
	    	LinearLayout layout1 = (LinearLayout) li.inflate(R.layout.row, null);       

	    	ImageView iconview = (ImageView) layout1.findViewById(R.id.icon);  
	    	iconview.setBackgroundResource(R.drawable.ic_background);	    	
	    	// Built-in rows get their image as the view background; ps_nexus is used when the
	    	// entry has no resource.
	    	if (position < presetImages.length()) {
	    		iconview.setBackgroundResource(presetImages.getResourceId(position, R.drawable.ps_nexus)); 
	    	} else {
	    		// A downloaded theme's thumbnail is read from the thumbs folder on external
	    		// storage; if it can't be decoded the row keeps the plain ic_background.
	    		Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/apps/nexus_revamped/thumbs/" + thumbs[position-presetNames.length]);
	    		if (myBitmap != null) {
        			iconview.setImageBitmap(myBitmap);
        		}
	    		
	    	}
	    	
	    	
	    	
	    	// Sets the thumbnail to the square imgSize worked out in onCreate.
	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgSize, imgSize); 
	    	iconview.setLayoutParams(params);  
	    	
	    	
	    	TextView t = (TextView)layout1.findViewById(R.id.name);
	    	// Built-in rows take their title from presetNames, downloaded rows from names at the
	    	// same offset.
	    	if (position < presetImages.length()) {
	    		t.setText(presetNames[position]);
	    	} else {
	    		t.setText("" + names[position-presetNames.length]);
	    	}
	    	 
	    	 
	        layout1.setOnClickListener(new MyOnClickListener(position));   
	        
	        return layout1;   
	          
	        
	    }   
	    
	    
	    
	    /**
	     * Holds a row's position and opens the install popup for it.
	     */
	    class MyOnClickListener implements OnClickListener   
	    {   
	        private final int position;   
	           
	        public MyOnClickListener(int position)   
	        {   
	            this.position = position;   
	        }   
	           
	        @Override   
	        public void onClick(View v)    
	        {     
	        	// A built-in preset passes an empty key and its parsed preset value; a downloaded
	        	// one passes its slot key and server id.
	        	if (position < presetNames.length)
	        		showInstallQuickActions(v, "", Integer.parseInt(presetValues[position]));
	        	else 
	        		showInstallQuickActions(v, "Download_Slot_" + downloaded[position-presetNames.length], downloaded[position-presetNames.length]);
	        	
	        }   
	        
	    }   
	
	}
	
	
	
	/**
	 * An empty sharedPrefString marks a built-in preset applied by id; any other string is the
	 * preference key of a downloaded theme.
	 */
	public void showInstallQuickActions(View v, final String sharedPrefString, final int id) {
		final QuickAction qa = new QuickAction(v);
			
		// Read fresh from preferences each time, so the Rate item reflects downloads made since
		// the list was built.
		String[] downloaded = {};
		final ActionItem install = new ActionItem();
		final ActionItem rate = new ActionItem();		
    	String down = mPrefs.getString("DOWNLOADED", ""); 
    	if (!down.equals("")) {
    		downloaded = down.split(",");
    	}
		 
    	
    	install.setTitle("Load");
    	install.setIcon(getResources().getDrawable(R.drawable.ic_add));
		install.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	
		    	if (sharedPrefString.equals("")) { // Is built in to app
			    	// The preset is applied straight to mPrefs by the settings class using its id.
			    	NexusRevampedSettings.applyPreset(mPrefs, id); //apply theme
			    	toastMessage(getString(R.string.loaded_theme));  
			    	finish();
		    	} else { // Has been downloaded
		    		// This call also shows the toast and closes the activity itself.
		    		loadThemeFromSharedPref(sharedPrefString);
		    	}
				
				qa.dismiss();
		    }
		});  
		qa.addActionItem(install);

    	// Offers Rate only when the id is in the DOWNLOADED list; it only shows a toast.
    	if (Arrays.asList(downloaded).contains("" + id))  { 	
			rate.setTitle("Rate");
			rate.setIcon(getResources().getDrawable(R.drawable.btn_star_on_normal));
			rate.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	toastMessage("Rate");
					qa.dismiss();
			    }
			});  
			qa.addActionItem(rate);
    	}
		qa.show();
	}
	
	
	/**
	 * Built-in titles and their preset ids, read in onCreate; values must parse as integers when
	 * clicked.
	 */
	private String[] presetNames; 
	private String[] presetValues;
	
	
	/**
	 * Fetches the theme listing on a background thread and adds a row per theme on the online
	 * page.
	 */
	private class DownloadThemesTask extends AsyncTask<Integer, Integer, String> {

		String line;
		
	     protected String doInBackground(Integer... params) {
	    	 
	    	// Stays empty on any failure, which onPostExecute then treats as an empty listing.
	    	String response = "";
	    		    	
	    	try {
	    	    URL url = new URL("http://themes.example/android/nexus/listthemes.php?app=1");

	    	    URLConnection conn = url.openConnection();
	    	   
	    	    // Get the response
	    	    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    	     
	    	    line = "";
	    	    // Rejoins the lines with "\n" so onPostExecute can split them again.
	    	    while ((line = rd.readLine()) != null) {
	    	        response += line + "\n";
	    	    }
	    	    rd.close();
	    	    
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		// Toasts must be shown from the UI thread
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				toastMessage("Error accessing network.");
	    			}
	    		});
	    	}
	    	
	    	  	
	    	return response;
	     }
	     
	     /**
	      * Shows the spinner view, without the rotate animation used during upload.
	      */
	     protected void onPreExecute() {
	    	 waiter.setVisibility(View.VISIBLE);
	     }
	     
	     protected void onPostExecute(String result) {
	    	 
	    	LayoutInflater li = LayoutInflater.from(PresetActivity.this);
	    	// Each line is "id#name#user#thumb#bgImage", and may carry more "#" pieces after
	    	// these.
	    	String[] temp = result.split("\n");
	    	
	    
	    	
	    	for(final String s: temp) {
		    	 
	    		 // The whole line s is kept and later handed to DownloadSingleThemeTask, which
	    		 // reads theme entries from its "#" pieces.
	    		 final String[] temp2 = s.split("#");
	    		 // An empty response or a short line lists no theme.
	    		 if (temp2.length < 5) continue;
	    		 final String id = temp2[0];
	    		 String name = temp2[1];
	    		 String user = temp2[2];
	    		 String thumb = temp2[3];
	    		 final String bgImage = temp2[4];
	    		 String rating = "4/5";
	    		 final ImageViewLoader ivl;
	    		 
	    		 LinearLayout onlineLayout = (LinearLayout)findViewById(R.id.onlineLayout);
	    		 
	    		 LinearLayout layout1 = (LinearLayout) li.inflate(R.layout.row_online, null);       
	    		 ((TextView) layout1.findViewById(R.id.nameText)).setText(name);   
	    		 ((TextView) layout1.findViewById(R.id.authourText)).setText(user);   
	    		 ((TextView) layout1.findViewById(R.id.ratingText)).setText(rating);   
	    		 layout1.findViewById(R.id.ratingText).setVisibility(View.GONE);
	    		 
	    		 // Asked to load the thumbnail from the server when a path is given; rows with an
	    		 // empty thumb show no image.
	    		 ivl = (ImageViewLoader) layout1.findViewById(R.id.icon);
	    		 if (!thumb.equals("")) {
	    			 ivl.setImageDrawable("http://themes.example/android/nexus/" + thumb);
	    		 }
	    		 
	    		 	 
	    		 layout1.findViewById(R.id.downloadThemeButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String path = Environment.getExternalStorageDirectory() + "/apps/nexus_revamped/thumbs/";
						String filename= "thumb" + id + ".png";
						Bitmap bitmap;
						// The download needs the thumbnail already shown, since that bitmap is
						// what gets saved as the theme's list icon.
						Drawable mDrawable = ivl.getDrawable();
						if (mDrawable != null) {
							bitmap = ((BitmapDrawable)mDrawable).getBitmap();
			    	    	
							// Saved as "thumb<id>.png" in the thumbs folder that ButtonAdapter
							// reads from.
							showDownloadQuickActions(view, bitmap, id, temp2[1], path, filename, s, bgImage);
						} else {
							Toast.makeText(PresetActivity.this, "Not finished downloading thumbnail yet", Toast.LENGTH_SHORT).show();
						}
					} 
				});
	    		 
	    		 // Rows are appended, so the loaded flag is what stops a second fetch from
	    		 // duplicating them.
	    		 onlineLayout.addView(layout1);
	    		 
	    	 }
	    	 
	    	 
	    	 // Hidden after all rows are added; it is also reached after a failed fetch, since the
	    	 // result is then empty.
	    	 waiter.setVisibility(View.GONE);
	     }
	}

	
	
	
	
	/**
	 * Offers Load and Rate for a theme already downloaded, or Download for a new one.
	 */
	public void showDownloadQuickActions(View v,final Bitmap bitmap, final String id, final String name,final String path, final String filename, final String s,final String bgImage) {
			
		final QuickAction qa = new QuickAction(v);
			
		String[] downloaded = {};
		final ActionItem download = new ActionItem();
		final ActionItem rate = new ActionItem();		
    	String down = mPrefs.getString("DOWNLOADED", ""); 
    	if (!down.equals("")) {
    		downloaded = down.split(",");
    	}
		 
    	
    	
    	
    	
    	// A theme counts as downloaded when its id appears in the DOWNLOADED list.
    	if (Arrays.asList(downloaded).contains(id))  {
    		final String sharedPrefString = "Download_Slot_" + id;			
	    	
	    	download.setTitle("Load");
	    	download.setIcon(getResources().getDrawable(R.drawable.ic_add));
	    	download.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	loadThemeFromSharedPref(sharedPrefString);
					qa.dismiss();
			    }
			});  
	    	qa.addActionItem(download);
	    	
	    	rate.setTitle("Rate");
	    	rate.setIcon(getResources().getDrawable(R.drawable.btn_star_on_normal));
	    	rate.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	toastMessage("Rate this app...");
					qa.dismiss();
			    }
			});  
	    	qa.addActionItem(rate);		    	
    		
    	} else {
    		download.setTitle(getString(R.string.download));
    		download.setIcon(getResources().getDrawable(R.drawable.ic_add));
        	download.setOnClickListener(new OnClickListener() {
    		    public void onClick(View v) {
    		    	//Save bitmap
    				if (saveBitmapToSD(bitmap, path, filename)) {
    					// Arguments must stay in this order, since doInBackground reads them by
    					// index.
    					DownloadSingleThemeTask theme_download = new DownloadSingleThemeTask();
    					theme_download.execute(id, name, filename, s, bgImage);
    					qa.dismiss();
    				}
    		     }
    		});  
    		qa.addActionItem(download);
    	}
				
	
		
		qa.show();
	}
	
	
	
	
	//Save a bitmap to the sd card
	public boolean saveBitmapToSD(Bitmap bitmap, String path, String filename) {
		// Returns true only when the storage is mounted and the file was written without an
		// exception.
		boolean success = false;
		
	      String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	                boolean exists = (new File(path)).exists();
	                if (!exists) {
	                        // Creates any missing parent folders so the first save into a new
	                        // folder works.
	                        new File(path).mkdirs();
	                }
	                try {
	                        FileOutputStream out = new FileOutputStream(path + filename);
	                        // PNG is lossless, so the quality value of 90 has no effect.
	                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	                        out.close();
	                        success = true;
	                } catch (Exception e) {
	                        e.printStackTrace();
	                }
	        } else {
	        	toastMessage("SD Card not avaliable\n");
	        }
		
		return success;
	}
	
	

	
	/**
	 * Saves a downloaded theme's background image and packed entries, and records the theme for
	 * the list.
	 */
	private class DownloadSingleThemeTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {
			
		    // params are id, name, thumbnail file name, the full listing line and the background
		    // path, as passed from showDownloadQuickActions.
		    int id = Integer.parseInt(params[0]);
		    String name = params[1];
		    String filename = params[2];
		    String[] temp2 = params[3].split("#");
		    String bgImage = params[4];
		    String img_path =  "";
		    String img_filename = "";

		    
			
		    // An empty background path skips the download, leaving img_path and img_filename
		    // empty.
		    if (!bgImage.equals("")) {
			    //Download and save background image
					 try {
						 Log.e(TAG, "TRYING TO GET http://www.themes.example/android/nexus/" + bgImage);
						 InputStream in = (InputStream)new URL("http://www.themes.example/android/nexus/" + bgImage).getContent();
						 Drawable d = Drawable.createFromStream(in, "name");
						 in.close();
						 // Returns "" before anything is written, so a theme whose image fails is
						 // not recorded.
						 if (d == null) return "";
						 Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
						 
							// Saved as "image<id>.png" under the images folder; this path replaces
							// Setting_Background_URI below.
							img_path =  Environment.getExternalStorageDirectory() + "/apps/nexus_revamped/images/";
							img_filename = "image" + id +".png";
							 
							if (!saveBitmapToSD(bitmap, img_path, img_filename)) {
								return "";
							}
							
					 } catch (IOException e) {
						 e.printStackTrace();
						 return "";
					 }
		    }
		     
			//Copy the theme's prefs, pointing the background at the saved image
		    String insert = "";
			// Only pieces shaped like "B:key:value" or "S:key:value" are kept, so the leading
			// listing fields are normally dropped.
			for(String s: temp2) {
				// x is only used to test the tag and key; the whole piece s is appended, so values
				// holding ':' are kept whole.
				String[] x = s.split(":");
				if (x.length > 1 && Arrays.asList(ignore).contains(x[1])) continue;
				if (x[0].equals("B") || x[0].equals("S")) {
					
					// The background entry is rewritten to point at the local image; with no image
					// it becomes empty.
					if (x[1].equals("Setting_Background_URI")) {
						Log.e(TAG, "S:Setting_Background_URI:" + img_path + img_filename);
						insert += "S:Setting_Background_URI:" + img_path + img_filename + "#";
					} else {
						insert += s + "#";
					}
				}
			}
			
			SharedPreferences.Editor editor = mPrefs.edit();
			
			// Only a first download appends to the three lists; downloading again just overwrites
			// the slot below.
			if (mPrefs.getString("Download_Slot_" + id, "").equals("")) {
				String thumbs = mPrefs.getString("DOWNLOADED_THUMBS", "");
				String names = mPrefs.getString("DOWNLOADED_NAMES", "");
				
				String down = mPrefs.getString("DOWNLOADED", ""); 

				// Adds a separator only when the lists already hold entries; DOWNLOADED "7" with
				// new id 12 becomes "7,12", and thumbs become "thumb7.png,thumb12.png".
				if (!down.equals("")) {
					down += ",";
					thumbs += ",";
					names += ",";
				}
				editor.putString("DOWNLOADED", down + id );	
				editor.putString("DOWNLOADED_NAMES", names + name );
				editor.putString("DOWNLOADED_THUMBS",thumbs + filename );
			}
			
			// The packed entries go under "Download_Slot_<id>", the key loadThemeFromSharedPref
			// later restores from.
			editor.putString("Download_Slot_" + id, insert);
			editor.commit();
			
			
	    	// Any other return means failure, and onPostExecute tells the user so.
	    	return "OK";
		}
		
		protected void onPostExecute(String result) {
			
			// A new adapter rereads the comma lists, so the theme appears in the list at once.
			if (result.equals("OK")) {
				setListAdapter(new ButtonAdapter(PresetActivity.this));
				toastMessage("Theme added!");
			} else {
				toastMessage("Failed to add theme! :(");
			}
		}
	}
}
