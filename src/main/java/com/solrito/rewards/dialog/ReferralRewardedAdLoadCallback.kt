/*
 * Handles the rewarded ad that ReferralDialog.loadRewardedAd requests after a code passes its
 * checks. When the ad loads, it is shown with RewardedFullScreenCallback attached. Earning the
 * reward triggers one Firestore batch that credits the user and updates the daily Reviews tallies.
 * The batch result then updates the cached milestone in MainActivity and closes the dialog. A
 * failed load only unlocks the dialog so the user can submit again.
 */
package com.solrito.rewards.dialog

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.solrito.rewards.MainActivity
import com.solrito.rewards.R
import app.data.AppRepository

class ReferralRewardedAdLoadCallback(
    private val context: Context,
    private val referralDialog: ReferralDialog,
    private val firebaseUser: FirebaseUser,
    private val code: String,
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        rewardedAd.fullScreenContentCallback = RewardedFullScreenCallback(referralDialog, context)
        val activity = AppRepository.getActivity(context)
        // The reward listener runs only when the user earns the reward, so a user who leaves the
        // ad early is not credited.
        rewardedAd.show(activity!!) { rewardItem ->
            grantReferralReward(firebaseUser, code, context, referralDialog, rewardItem)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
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

    private companion object {
        fun grantReferralReward(
            user: FirebaseUser,
            code: String,
            context: Context,
            referralDialog: ReferralDialog,
            item: RewardItem,
        ) {
            // All three writes commit together or not at all. arrayUnion stores the code only once
            // even if it is added again, and increment adds item.amount on the server without
            // reading the current value.
            val batch = FirebaseFirestore.getInstance().batch()
            val docRef = AppRepository.MILESTONE.document(user.uid)
            batch.update(
                docRef,
                hashMapOf(
                    "claimedVouchers" to FieldValue.arrayUnion(code),
                    "referralPoints" to FieldValue.increment(item.amount.toLong()),
                ),
            )
            // merge creates the day's Reviews document if it is missing and keeps its other
            // fields. This field counts redemptions of this exact code.
            batch.set(
                FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0)),
                hashMapOf(code to FieldValue.increment(1L)),
                SetOptions.merge(),
            )
            batch.set(
                FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0)),
                hashMapOf("Referral Points" to FieldValue.increment(item.amount.toLong())),
                SetOptions.merge(),
            )
            batch.commit()
                .addOnCompleteListener { task -> checkClaimResult(code, context, referralDialog, task, item.amount) }
        }

        fun checkClaimResult(
            code: String,
            context: Context,
            referralDialog: ReferralDialog,
            task: Task<*>,
            amount: Int,
        ) {
            // The local cache changes only after the server accepts the batch, which keeps it in
            // step with Firestore.
            if (task.isSuccessful) {
                MainActivity.myMilestone!!.claimedVouchers?.add(code)
                MainActivity.myMilestone!!.addReferralPoints(amount)
                Toast.makeText(context, "Referral code has been redeemed successfully", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Unable to claim referral code now. Try again later.", Toast.LENGTH_SHORT).show()
            }
            referralDialog.run {
                progressBar.visibility = View.GONE
                submitButton.isEnabled = true
                isCancelable = true
                dismiss()
            }
        }
    }
}
