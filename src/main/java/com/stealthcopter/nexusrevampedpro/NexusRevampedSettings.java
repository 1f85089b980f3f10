/*
 * Runs a license check when the settings screen is created and records the result as a
 * "ProVersion" boolean in the screen's shared preferences. onCreate reads the device's android_id,
 * builds a LicenseChecker backed by a ServerManagedPolicy, and starts the check. The inner
 * callback writes true on allow, or writes false and shows dialog 3 on dontAllow, and only reports
 * on an application error. The listener method hands every preference change it receives to
 * freeOrPro().
 */
package com.stealthcopter.nexusrevampedpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class NexusRevampedSettings extends com.stealthcopter.nexusshared.NexusRevampedSettings implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// **********************OnSharedPreferenceChange ********************
	// * The OnSharedPreferenceChangeListener interface has one method: *
	// * public abstract void onSharedPreferenceChanged (SharedPreferences *
	// * sharedPreferences, String key) *
	// ************************************************************************
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The changed key is ignored, so any preference change re-runs freeOrPro().
		freeOrPro();
	}

	private String deviceId;
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	private String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // deviceId must be read before the checker is built because it goes into the key that
        // encrypts the policy's cached data; onResume reuses the same value.
        deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(),
                deviceId)), BASE64_PUBLIC_KEY);
        // The check is started only here, once per creation; onResume may rebuild the checker but
        // never calls doCheck.
        doCheck();
	}

    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The checker is rebuilt only when it is null, and no new check is started.
        if (mChecker == null ) {
            mChecker = new LicenseChecker(
                    this, new ServerManagedPolicy(this,
                    new AESObfuscator(SALT, getPackageName(), deviceId)),
                    BASE64_PUBLIC_KEY
            );
        }
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doCheck() {
        // The result arrives later through one of the callback's three methods, not as a return
        // value.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow() {
            trackPirates("Legit");
            // The isFinishing guard keeps the result from touching preferences or showing a dialog
            // while the activity is closing.
            if (!isFinishing()) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                prefs.edit().putBoolean("ProVersion", true).commit();
            }
        }

        @Override
        public void dontAllow() {
            trackPirates("Pirate");
            if (!isFinishing()) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                prefs.edit().putBoolean("ProVersion", false).commit();
                // The dialog is requested by the activity's numeric id 3.
                showDialog(3);
            }
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode) {
            // On an error ProVersion is left as it was.
            trackPirates("Error");
        }
    }

}
