/*
 * Asks the user for a rating through a dialog. showReviewAlert keeps a call count in the
 * "ReviewAlert" preferences and hands on to showReviewAlertWithoutCountFlag on each fifth call.
 * That method's Rate button sets the "reviewed" flag, which silences every later counted call.
 * rootActivity must be set before either method runs, because both read it with !!.
 */
package com.meldalor.jazz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks the user to rate the app. showReviewAlert counts its calls and asks on every fifth one,
 * until the user has chosen Rate.
 */
class ReviewAlert {
    var rootActivity: AppCompatActivity? = null
    var onClickedNo: (() -> Unit)? = null

    fun showReviewAlert(): Boolean {
        val prefs = rootActivity!!.getSharedPreferences("ReviewAlert", Context.MODE_PRIVATE)
        // The count is saved before the check, so calls that do not ask still count. The fifth
        // call stores 5 and asks; the sixth stores 6 and returns false.
        val count = prefs.getInt("count", 0) + 1
        prefs.edit().putInt("count", count).apply()
        if (prefs.getBoolean("reviewed", false) || count % 5 != 0) {
            return false
        }
        showReviewAlertWithoutCountFlag()
        // true tells the caller that the dialog was shown this time.
        return true
    }

    fun showReviewAlertWithoutCountFlag() {
        val activity = rootActivity!!
        AlertDialog.Builder(activity)
                .setMessage("Enjoying " + activity.getString(R.string.app_name) + "? Please rate the app.")
                .setPositiveButton("Rate") { _, _ ->
                    activity.getSharedPreferences("ReviewAlert", Context.MODE_PRIVATE)
                            .edit().putBoolean("reviewed", true).apply()
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Rate marks the app reviewed before this check. So even when no app can open
                    // the store page, the counted prompt does not return.
                    if (activity.packageManager.queryIntentActivities(intent, 0).size > 0) {
                        activity.startActivity(intent)
                    } else {
                        Toast.makeText(activity, "Could not open this with your browser.", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("No") { _, _ -> onClickedNo?.invoke() }
                .show()
    }
}
