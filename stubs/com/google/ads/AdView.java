// Stand-in for the old AdMob SDK's AdView (com.google.ads), which no registry here serves. No ad service
// is rebuilt: the view stays hidden (it takes no room in its layout) and loadAd only logs the request.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView(stand-in)";

    private final AdSize adSize;
    private final String adUnitId;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        setVisibility(View.GONE);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "no ad service: nothing loaded for unit " + adUnitId);
    }
}
