/*
 * Covers the referral dialog on MainActivity: making and sharing the user's own code, redeeming
 * another code and every reason a code is refused. referral() starts the app and opens the dialog;
 * open() opens it again on an activity that is already running; redeem() types a code and submits
 * it. Credits are checked in the user's Milestones document and in the day's Reviews, where each
 * redeemed code is counted under its own name. The check test moves through the anonymous refusals
 * first and links a Google credential before the code-format cases.
 */
package com.solrito.rewards

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import app.data.AppRepository
import app.data.Milestone
import app.data.PublicData
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.dialog.ReferralDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReferralTest : AppTest() {
    private fun referral(): Pair<MainActivity, ReferralDialog> {
        val activity = startApp()
        return activity to open(activity)
    }

    private fun open(activity: MainActivity): ReferralDialog {
        activity.findViewById<View>(R.id.mission_inviteButton).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("Referral Program") as ReferralDialog
    }

    private fun ReferralDialog.redeem(code: String) {
        requireView().findViewById<EditText>(R.id.referral_editBox).setText(code)
        requireView().findViewById<View>(R.id.referral_submitButton).performClick()
        idle()
    }

    private fun milestone(uid: String) = db.document("Milestones/$uid").get().result.toObject(Milestone::class.java)!!

    @Test
    fun shareMakesACodeOnceAndSharesItAgain() {
        // The public counter starts at 1041, and the first share turns it into the code IV1042.
        AppRepository.APPDATA.set(PublicData(number = 1041))
        val user = signInWithGoogle()
        val (activity, dialog) = referral()
        val share = dialog.requireView().findViewById<AppCompatButton>(R.id.referral_shareButton)
        share.performClick()
        idle()
        // The share starts a chooser, so the share text is read from the intent wrapped in
        // EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app.getString(R.string.invitation, "IV1042"), shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("IV1042", milestone(user.uid).referralCode)
        assertEquals("IV1042", share.text.toString())
        share.performClick()
        idle()
        // Sharing again keeps the counter at 1042 and reuses the stored code, so a code is made
        // only once per user.
        assertEquals(1042L, AppRepository.APPDATA.get().result.getLong("number"))
        val again = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app.getString(R.string.invitation, "IV1042"), again.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun redeemingAnotherUsersCodeCreditsOnceThenIsRefused() {
        val user = signInWithGoogle(Milestone(referralCode = "IV1000"))
        val (_, dialog) = referral()
        // Codes are typed in lower case, yet they are stored and counted as "IV2000".
        dialog.redeem("iv2000")
        assertEquals("Referral code has been redeemed successfully", toast())
        val credited = milestone(user.uid)
        assertEquals(listOf("IV2000"), credited.claimedVouchers)
        assertEquals(25, credited.referralPoints)
        // The Reviews document counts each redeemed code under a field named after the code, here
        // 1 for IV2000.
        assertEquals(1L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("IV2000"))

        val (activity, second) = referral()
        // Once one referral code has been claimed, any other referral code is refused, and
        // claimedVouchers stays unchanged.
        second.redeem("IV3000")
        assertEquals("You have claimed referral code before.", toast())
        assertEquals(listOf("IV2000"), milestone(user.uid).claimedVouchers)
        // The update voucher is redeemed once too.
        open(activity).redeem("UPDATE338")
        assertEquals("Referral code has been redeemed successfully", toast())
        open(activity).redeem("UPDATE338")
        assertEquals("You have claimed referral code before.", toast())
        assertEquals(listOf("IV2000", "UPDATE338"), milestone(user.uid).claimedVouchers)
    }

    @Test
    fun codeChecksRefuseEachCase() {
        val (activity, dialog) = referral()
        val anonymousMilestone = MainActivity.myMilestone
        // A missing milestone is refused with not_ready before the code is looked at; the
        // anonymous milestone is then put back for the next checks.
        MainActivity.myMilestone = null
        dialog.redeem("IV2000")
        assertEquals(app.getString(R.string.not_ready), toast())
        MainActivity.myMilestone = anonymousMilestone
        // An empty code is refused before the login check, while a filled code from an anonymous
        // user reaches the login check.
        dialog.redeem("")
        assertEquals("The code field cannot be left empty.", toast())
        dialog.redeem("IV2000")
        assertEquals("Log in with social media is required for the referral code.", toast())
        dialog.requireView().findViewById<View>(R.id.referral_shareButton).performClick()
        assertEquals("You need to log in with social media to share Rewards.", toast())

        // Linking a Google credential moves the user past the login checks, so the remaining cases
        // reach the code rules.
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential("checks", null))
        MainActivity.myMilestone!!.referralCode = "IV1000"
        // A seven-character IV code and a code without the IV prefix are both invalid, and the
        // user's own code is refused with a message of its own.
        for ((code, message) in listOf("IV20001" to "Invalid referral code", "IV1000" to "You have use your own referral code.", "GIFT12" to "Invalid referral code")) {
            open(activity).redeem(code)
            assertEquals(message, toast())
        }
        // None of the refused attempts wrote anything to the day's Reviews document.
        assertNull(db.document("Reviews/${AppRepository.today(0)}").get().result.data)
    }
}
