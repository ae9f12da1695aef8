/*
 * Full-screen callback for the referral rewarded ad. A failed show unlocks the dialog so the code
 * can be submitted again. A dismissal just closes the dialog; crediting the reward is handled by
 * ReferralRewardedAdLoadCallback.grantReferralReward.
 */
package com.solrito.rewards.dialog

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.solrito.rewards.R

class RewardedFullScreenCallback(
    private val referralDialog: ReferralDialog,
    private val context: Context,
) : FullScreenContentCallback() {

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
        referralDialog.dismiss()
    }
}
