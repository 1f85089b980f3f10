/*
 * Small helpers for the screens: opening an app's store listing with a web fallback, showing short
 * toasts, and a null-or-empty test on Strings. launchAppStore tries each URI in order, stops at
 * the first activity that starts, and falls back to toastMessage when none does.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.stealthcopter.nexusrevampedpro.R

/**
 * Opens the store page of [packageName]: the store app first, then the store's web page; when
 * nothing can open either, a toast says so.
 */
fun launchAppStore(activity: Activity, packageName: String) {
    val uris = listOf(
        "market://details?id=$packageName",
        "https://play.google.com/store/apps/details?id=$packageName"
    )
    // The market URI comes first, so the web page opens only when no app handles the market
    // scheme.
    for (uri in uris) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            return
        } catch (ex: ActivityNotFoundException) {
            // Try the next way of reaching the store.
        }
    }
    toastMessage(activity, activity.getString(R.string.settings_no_app_store))
}

fun toastMessage(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * True only for a non-null String with at least one character, so null and "" both give false.
 */
fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
