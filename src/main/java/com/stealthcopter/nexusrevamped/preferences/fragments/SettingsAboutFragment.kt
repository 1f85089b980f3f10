/*
 * Configures the about preference screen built from R.xml.about. The feedback row opens the store
 * listing, the email row opens a chooser with a prefilled message, the licence row is hidden, and
 * the version row gets a version title. Each preference is looked up by key and skipped if absent.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.launchAppStore
import com.stealthcopter.nexusrevamped.toastMessage
import com.stealthcopter.nexusrevampedpro.R
import timber.log.Timber

class SettingsAboutFragment : SettingsFragment(R.xml.about) {

    override fun onPreferencesCreated() {
        findPreference<Preference>("FEEDBACK")?.apply {
            summary = getString(R.string.dev_feedback_summary, Const.getAppStoreName())
            setOnPreferenceClickListener {
                launchAppStore(requireActivity(), Const.PACKAGE_ID_PRO)
                // Returning true marks the click as handled.
                true
            }
        }

        findPreference<Preference>("EMAIL")?.apply {
            setOnPreferenceClickListener {
                sendEmail()
                true
            }
        }

        findPreference<Preference>("LICENCE")?.apply {
            isVisible = false
        }

        findPreference<Preference>("VERSION")?.title = versionString()
    }

    private fun versionString(): String {
        // The version label is followed by a fixed number and, when settings.isProVersion is true,
        // by " Pro"; the email body reuses this string.
        return (getString(R.string.version) + ": 2.1.0"
                + if (settings.isProVersion) " Pro" else "")
    }

    private fun sendEmail() {
        Timber.e("sending email...")
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("feedback@mail.example")
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, "Nexus Revamped")
        // Leading blank lines leave room for the user's message above the version string.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n " + versionString())

        try {
            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.choose_email_client)
                )
            )
        } catch (ex: ActivityNotFoundException) {
            // Shown when no app can handle the chooser intent, instead of letting the exception
            // escape.
            toastMessage(requireContext(), "No email app found.")
        }
    }
}
