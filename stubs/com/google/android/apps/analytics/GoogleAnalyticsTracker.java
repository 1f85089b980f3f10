// Stand-in for the old Google Analytics tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker),
// which no registry here serves. No analytics service is rebuilt: the tracker keeps its custom variables
// and the page views not yet dispatched in memory and writes them to Logcat; dispatch() only drops them.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {
    private static final String TAG = "Analytics(stand-in)";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final Map<Integer, String> customVars = new TreeMap<Integer, String>();
    private final List<String> pending = new ArrayList<String>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "start " + accountId);
    }

    public synchronized void setCustomVar(int index, String name, String value, int scope) {
        customVars.put(index, name + "=" + value);
        Log.i(TAG, "custom var " + index + ": " + name + "=" + value + " (scope " + scope + ")");
    }

    public synchronized void trackPageView(String page) {
        pending.add(page);
        Log.i(TAG, "page view " + page);
    }

    public synchronized void dispatch() {
        Log.i(TAG, "dispatch (no service): " + pending.size() + " page views dropped");
        pending.clear();
    }

    public synchronized void stop() {
        Log.i(TAG, "stop " + accountId);
        accountId = null;
    }
}
