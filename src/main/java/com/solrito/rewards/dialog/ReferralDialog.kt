/*
 * Dialog anchored to the bottom of the screen with two actions, both routed through onClick. Share
 * reads the user's referral code, or creates one from a Firestore counter, and opens the system
 * share sheet. Submit checks an entered code against the cached milestone in
 * MainActivity.myMilestone. Rejected codes show an interstitial through loadAd, and accepted ones
 * go to loadRewardedAd, whose callbacks write the reward. While an ad loads or shows, the dialog
 * cannot be cancelled and shows its progress bar; the ad callback classes reset progressBar,
 * submitButton and isCancelable, so those two views are not private.
 */
package com.solrito.rewards.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.solrito.rewards.MainActivity
import com.solrito.rewards.R
import app.data.AppRepository
import java.util.Locale

/**
 * Dialog allowing users to share their referral code or redeem points by
 * entering a friend's referral code.
 */
class ReferralDialog : DialogFragment(R.layout.dialog_referral), View.OnClickListener {

    /** Referral code displayed to and shared with friends. */
    private var referralCode: String? = ""
    /**
     * All four views are bound in onViewCreated, and using them before that throws.
     */
    private lateinit var shareButton: AppCompatButton
    lateinit var progressBar: ProgressBar
    internal lateinit var submitButton: AppCompatButton
    private lateinit var codeEditor: AppCompatEditText
    /**
     * Reset on every submit. It is set when the cached milestone shows this voucher, or any
     * referral code, was already claimed.
     */
    private var claimedBefore = false

    init {
        // Set in the constructor so the no-title style and FloatScreen theme are in place before
        // the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FloatScreen)
    }

    /**
     * Used for every rejected code. The message reaches the user only through the interstitial's
     * callbacks, as a toast after the ad is dismissed.
     */
    private fun loadAd(context: Context, description: String) {
        progressBar.visibility = View.VISIBLE
        // Blocks back and outside-tap dismissal while the ad loads. The load-failure branch below
        // and InterstitialFullScreenCallback set it back to true.
        isCancelable = false
        val interstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                val fullScreenContentCallback = InterstitialFullScreenCallback(
                    context,
                    description,
                    this@ReferralDialog,
                )
                interstitialAd.fullScreenContentCallback = fullScreenContentCallback
                // The result of getActivity is force-unwrapped, so the context must resolve to an
                // activity.
                interstitialAd.show(AppRepository.getActivity(context)!!)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                submitButton.isEnabled = true
                Toast.makeText(
                    context,
                    context.getString(R.string.points_fully_redeemed),
                    Toast.LENGTH_SHORT,
                ).show()
                progressBar.visibility = View.GONE
                submitButton.isEnabled = true
                isCancelable = true
            }
        }
        InterstitialAd.load(
            context,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            AdRequest.Builder().build(),
            interstitialAdLoadCallback,
        )
    }

    /**
     * unitId differs for the UPDATE338 voucher. The callback receives the user and code it needs
     * to record the claim after the reward is earned.
     */
    private fun loadRewardedAd(context: Context, user: FirebaseUser, code: String, unitId: String) {
        progressBar.visibility = View.VISIBLE
        isCancelable = false
        val rewardedAdLoadCallback = ReferralRewardedAdLoadCallback(context, this, user, code)
        RewardedAd.load(context, unitId, AdRequest.Builder().build(), rewardedAdLoadCallback)
    }

    override fun onClick(v: View) {
        val context = v.context
        when (v.id) {
            R.id.referral_shareButton -> {
                val firebaseUser = FirebaseAuth.getInstance().currentUser
                if (firebaseUser == null || firebaseUser.isAnonymous) {
                    Toast.makeText(
                        context,
                        "You need to log in with social media to share Rewards.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return
                }
                // orEmpty turns a missing milestone or a missing code into an empty string, so the
                // branch below creates a new code.
                referralCode = MainActivity.myMilestone?.referralCode.orEmpty()
                if (referralCode.isNullOrEmpty()) {
                    shareButton.isEnabled = false
                    progressBar.visibility = View.VISIBLE
                    // The new code is built from the next value of a shared counter document.
                    val counterRef = FirebaseFirestore.getInstance()
                        .collection("AppData")
                        .document("Administration")
                    // Firestore retries the transaction when it conflicts with another write, so
                    // two users sharing at the same time get different numbers.
                    FirebaseFirestore.getInstance()
                        .runTransaction { transaction ->
                            val snapshot = transaction.get(counterRef)
                            val nextNumber = snapshot.getLong("number")?.plus(1L)
                            transaction.update(counterRef, "number", nextNumber)
                            nextNumber
                        }
                        .addOnCompleteListener { task ->
                            shareButton.isEnabled = true
                            if (task.isSuccessful) {
                                // If the counter was 1233, the transaction writes 1234 and the
                                // code becomes "IV1234". That is six characters, the length the
                                // submit branch accepts.
                                referralCode = "IV" + task.result
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    context.getString(R.string.invitation, referralCode),
                                )
                                intent.type = "text/plain"
                                // The share sheet opens right away, without waiting for the code
                                // to be saved to the milestone document.
                                startActivity(Intent.createChooser(intent, "Share rewards via"))
                                AppRepository.MILESTONE.document(firebaseUser.uid)
                                    .update("referralCode", referralCode)
                                    .addOnCompleteListener { shareTask ->
                                        if (shareTask.isSuccessful) {
                                            if (MainActivity.myMilestone != null) {
                                                // The cache is updated only when the save succeeds,
                                                // but the button shows the new code either way.
                                                MainActivity.myMilestone!!.referralCode = referralCode
                                            }
                                        }
                                        shareButton.text = referralCode
                                        progressBar.visibility = View.GONE
                                    }
                            } else {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.not_ready),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                progressBar.visibility = View.GONE
                            }
                        }
                } else {
                    // A code already on the milestone is shared directly, with no Firestore
                    // access.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        v.context.getString(R.string.invitation, referralCode),
                    )
                    intent.type = "text/plain"
                    startActivity(Intent.createChooser(intent, "Share rewards via"))
                }
            }
            R.id.referral_submitButton -> {
                // Uppercasing with Locale.ROOT makes input case-insensitive: "iv1234" is checked
                // as "IV1234".
                val code = codeEditor.text.toString().uppercase(Locale.ROOT)
                if (code.isEmpty()) {
                    Toast.makeText(
                        context,
                        "The code field cannot be left empty.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return
                }
                // All the checks below read the cached milestone, so a submit is refused until the
                // milestone has loaded.
                if (MainActivity.myMilestone == null) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.not_ready),
                        Toast.LENGTH_SHORT,
                    ).show()
                    return
                }
                // The default rewarded unit. Only a first claim of the UPDATE338 voucher switches
                // it.
                var rewardUnitId = "YOUR_REWARDED_AD_UNIT_ID"
                claimedBefore = false
                when {
                    // This test comes first, so a code containing both "UPDATE338" and "IV" is
                    // handled as the voucher.
                    code.contains("UPDATE338") -> {
                        if (MainActivity.myMilestone!!.claimedVouchers.isNullOrEmpty()) {
                            rewardUnitId = "YOUR_UPDATE_REWARDED_AD_UNIT_ID"
                        } else {
                            if (MainActivity.myMilestone!!.claimedVouchers!!.contains("UPDATE338")) {
                                claimedBefore = true
                            } else {
                                rewardUnitId = "YOUR_UPDATE_REWARDED_AD_UNIT_ID"
                            }
                        }
                    }
                    // Any code containing "IV" anywhere, not only as a prefix, reaches the
                    // referral checks.
                    code.contains("IV") -> {
                        val user = FirebaseAuth.getInstance().currentUser
                        if (user == null || user.isAnonymous) {
                            Toast.makeText(
                                context,
                                "Log in with social media is required for the referral code.",
                                Toast.LENGTH_SHORT,
                            ).show()
                            return
                        }
                        // Codes of any other length are rejected, for example "IV12" or "IV12345".
                        if (code.length != 6) {
                            loadAd(context, "Invalid referral code")
                            return
                        }
                        if (MainActivity.myMilestone!!.referralCode.isNullOrEmpty().not()) {
                            if (MainActivity.myMilestone!!.referralCode == code) {
                                loadAd(context, "You have use your own referral code.")
                                return
                            }
                        }
                        // Any earlier claimed entry containing "IV" counts, so each user can
                        // redeem at most one referral code.
                        if (MainActivity.myMilestone!!.claimedVouchers.isNullOrEmpty().not()) {
                            for (s in MainActivity.myMilestone!!.claimedVouchers!!) {
                                if (s.contains("IV")) {
                                    claimedBefore = true
                                    break
                                }
                            }
                        }
                    }
                    else -> {
                        loadAd(context, "Invalid referral code")
                        return
                    }
                }
                // The same message is shown for a repeated UPDATE338 voucher.
                if (claimedBefore) {
                    loadAd(context, "You have claimed referral code before.")
                    return
                }
                // Disabled before the ad loads so a second tap cannot start another claim. The ad
                // callbacks enable it again.
                submitButton.isEnabled = false
                val firebaseUser = FirebaseAuth.getInstance().currentUser
                firebaseUser?.run {
                    loadRewardedAd(context, this, code, rewardUnitId)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Anchors the dialog to the bottom edge at full screen width, with its height fitting the
        // content.
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        dialog!!.window!!.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.referral_progressBar)
        codeEditor = view.findViewById(R.id.referral_editBox)
        shareButton = view.findViewById<AppCompatButton>(R.id.referral_shareButton).apply {
            // Shows the saved code as the share button's label. With no saved code, the layout's
            // own label stays.
            if (MainActivity.myMilestone?.referralCode.isNullOrEmpty().not()) {
                text = MainActivity.myMilestone!!.referralCode
            }
            setOnClickListener(this@ReferralDialog)
        }
        submitButton = view.findViewById<AppCompatButton>(R.id.referral_submitButton)
            .apply { setOnClickListener(this@ReferralDialog) }
    }
}
