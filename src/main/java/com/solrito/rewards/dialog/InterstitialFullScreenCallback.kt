/*
 * Restores the referral dialog after an interstitial shown by ReferralDialog.loadAd ends. A failed
 * show only re-enables the dialog. A dismissal also shows the description passed to loadAd, such
 * as the reason a code was rejected, and then closes the dialog.
 */
package com.solrito.rewards.dialog

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.solrito.rewards.R

class InterstitialFullScreenCallback(
    private val context: Context,
    private val description: String,
    private val referralDialog: ReferralDialog,
) : FullScreenContentCallback() {

    /**
     * The description is not shown here; the user sees a generic string and the dialog stays open
     * so they can try again.
     */
    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Toast.makeText(
            context,
            context.getString(R.string.points_fully_redeemed),
            Toast.LENGTH_SHORT,
        ).show()
        referralDialog.run {
            progressBar.visibility = View.GONE
            submitButton.isEnabled = true
            isCancelable = true
        }
    }

    override fun onAdDismissedFullScreenContent() {
        Toast.makeText(context, description, Toast.LENGTH_SHORT).show()
        referralDialog.run {
            progressBar.visibility = View.GONE
            submitButton.isEnabled = true
            isCancelable = true
            dismiss()
        }
    }
}
