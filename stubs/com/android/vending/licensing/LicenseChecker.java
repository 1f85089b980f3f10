// Stand-in for the Play licensing library's LicenseChecker (com.android.vending.licensing), which no
// registry here serves. No licence server is reachable from a rebuilt app, so this checker always
// refuses: checkAccess answers dontAllow(), later, on the main thread (as a server answer would arrive).
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker(stand-in)";

    private final Context context;
    private final ServerManagedPolicy policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        Log.i(TAG, "no licence server: access refused for " + context.getPackageName());
        handler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
