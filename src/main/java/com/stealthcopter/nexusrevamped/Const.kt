/*
 * Holds app-wide constants: frame rate, preference file name, pro package id, particle defaults
 * and the image-pick request code. It also resolves the store name string through the App
 * singleton, so getAppStoreName needs App.onCreate to have run first.
 */
package com.stealthcopter.nexusrevamped

import com.stealthcopter.nexusrevampedpro.R

object Const {
    private val APP_STORE_NAME: Int = R.string.app_store_google

    const val DEFAULT_FPS = 30

    const val SHARED_PREFS_NAME = "NexusRevampedSettings"
    const val PACKAGE_ID_PRO: String = "com.stealthcopter.nexusrevampedpro"

    const val particleDefaultGlowSize = 10
    const val particleDefaultLength = 55
    const val particleDefaultSaturationHead = 180
    const val particleDefaultSaturationTail = 90
    const val particleDefaultSaturationGlow = 50

    const val ACTION_SELECT_IMAGE = 1

    fun getAppStoreName() : String {
        return App.get().baseContext.getString(APP_STORE_NAME)
    }
}
