/*
 * End-to-end tests of the account tab, built on AppTest. Each test starts the app, selects the
 * account tab and reaches its AccountFragment by the tag f3. It then taps views and calls idle, so
 * posted tasks and queued work finish before anything is asserted. The tests cover Google and
 * Facebook sign-in linking the anonymous user, and signing into an existing account from its
 * credential. They also cover editing the profile, sending feedback, logging out, and the buttons
 * that open other dialogs or a link.
 */
package com.solrito.rewards

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager2.widget.ViewPager2
import app.data.AppRepository
import app.data.UserData
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.dialog.BusinessDialog
import com.solrito.rewards.dialog.FeedbackDialog
import com.solrito.rewards.dialog.LoginDialog
import com.solrito.rewards.dialog.ProfileDialog
import com.solrito.rewards.dialog.ReferralDialog
import com.solrito.rewards.fragment.AccountFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {
    private fun account(): MainActivity {
        return startApp().apply { openTab(R.id.navigation_account) }
    }

    /**
     * The tag f3 matches the account page at index 3 of the pager, which
     * accountButtonsOpenTheirTargets checks.
     */
    private val MainActivity.tab get() = supportFragmentManager.findFragmentByTag("f3") as AccountFragment
    private fun MainActivity.text(id: Int) = tab.requireView().findViewById<AppCompatTextView>(id).text.toString()
    private fun MainActivity.tap(id: Int) {
        tab.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Opens LoginDialog through the edit button, which shows it while the user is anonymous, then
     * taps the given provider button.
     */
    private fun MainActivity.login(button: Int) {
        tap(R.id.account_editButton)
        (supportFragmentManager.findFragmentByTag("Login") as LoginDialog).requireView().findViewById<View>(button).performClick()
        idle()
    }

    @Test
    fun googleLoginLinksTheAnonymousUserAndWritesUserdata() {
        val activity = account()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        activity.login(R.id.login_googleButton)
        val user = FirebaseAuth.getInstance().currentUser!!
        // Linking keeps the uid, so data tied to the anonymous user stays with the account.
        assertEquals(uid, user.uid)
        assertFalse(user.isAnonymous)
        // With no name stored, the name view is expected to show the first ten characters of the
        // uid.
        assertEquals(uid.substring(0, 10), activity.text(R.id.account_nameView))
        assertEquals(app.getString(R.string.edit_profile), activity.text(R.id.account_editButton))
        assertEquals(View.VISIBLE, activity.tab.requireView().findViewById<View>(R.id.account_logoutButton).visibility)
        assertEquals(uid, db.document("Userdata/$uid").get().result.toObject(UserData::class.java)!!.uid)
    }

    @Test
    fun facebookLoginLinksTheAnonymousUser() {
        val activity = account()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        activity.login(R.id.login_facebookButton)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertFalse(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
        assertTrue(db.document("Userdata/$uid").get().result.exists())
    }

    @Test
    fun aCredentialOfAnotherAccountSignsIntoThatAccount() {
        val activity = account()
        // The dialog is kept so linkWithCredential can be called on it directly after the current
        // user changes.
        val dialog = activity.run { tap(R.id.account_editButton); supportFragmentManager.findFragmentByTag("Login") as LoginDialog }
        val credential = FacebookAuthProvider.getCredential("known-account")
        // The known account is created first and an anonymous user signs in afterwards, so linking
        // meets a credential already bound to another account.
        val known = FirebaseAuth.getInstance().signInWithCredential(credential).result.user!!
        db.document("Userdata/${known.uid}").set(UserData(uid = known.uid))
        val anonymous = FirebaseAuth.getInstance().signInAnonymously().result.user!!.uid
        dialog.linkWithCredential(activity, credential)
        idle()
        assertEquals(known.uid, FirebaseAuth.getInstance().currentUser!!.uid)
        // The known account's Userdata gains a field, named by the anonymous uid, whose value is
        // userdata.
        assertEquals("userdata", db.document("Userdata/${known.uid}").get().result.getString(anonymous))
        assertEquals(known.uid.substring(0, 10), activity.text(R.id.account_nameView))

        // Once signed out, linking has no user to start from and must report Unable to login.
        FirebaseAuth.getInstance().signOut()
        dialog.linkWithCredential(activity, credential)
        assertEquals("Unable to login", toast())
    }

    @Test
    fun profileShowsAndSavesTheUserdata() {
        // The user is signed in with Google and given a stored Userdata before the app starts, so
        // the edit button opens the profile instead of login.
        val user = signInWithGoogle()
        db.document("Userdata/${user.uid}").set(UserData(uid = user.uid, name = "Aina", email = "aina@example.com", phoneNumbers = mutableListOf("0123456789")))
        val activity = account()
        activity.tap(R.id.account_editButton)
        val profile = (activity.supportFragmentManager.findFragmentByTag("Profile") as ProfileDialog).requireView()
        assertEquals("aina@example.com", profile.findViewById<AppCompatTextView>(R.id.profile_emailView).text.toString())
        assertEquals("0123456789", profile.findViewById<EditText>(R.id.profile_phoneEditor).text.toString())
        profile.findViewById<EditText>(R.id.profile_nameEditor).setText("Aina Rahman")
        profile.findViewById<EditText>(R.id.profile_phoneEditor).setText("0198765432")
        // Index 1 of the location spinner is expected to be Singapore.
        profile.findViewById<Spinner>(R.id.profile_locationSpinner).setSelection(1)
        profile.findViewById<View>(R.id.profile_updateButton).performClick()
        idle()
        val saved = db.document("Userdata/${user.uid}").get().result.toObject(UserData::class.java)!!
        assertEquals(listOf("Aina Rahman", "Singapore"), listOf(saved.name, saved.location))
        assertEquals(listOf("0198765432"), saved.phoneNumbers)
    }

    @Test
    fun feedbackOfTenCharactersOrMoreIsStoredInTheDaysReviews() {
        val activity = account()
        activity.tap(R.id.account_feedbackButton)
        val feedback = activity.supportFragmentManager.findFragmentByTag("Feedback") as FeedbackDialog
        fun send(message: String) {
            feedback.requireView().findViewById<EditText>(R.id.feedback_messageEditor).setText(message)
            feedback.requireView().findViewById<View>(R.id.feedback_sendButton).performClick()
            idle()
        }
        // Nine characters, under the ten-character minimum.
        send("Too short")
        assertEquals("Could you describe it in more details", toast())
        // Before the day's Reviews document exists, the send does not complete and the dialog
        // stays open.
        send("The step count\nstopped today")
        assertTrue(feedback.isAdded)
        val reviews = db.document("Reviews/${AppRepository.today(0)}")
        // Creating the document with another field lets the next send succeed and store the
        // feedback in it.
        reviews.set(mapOf("Attendance Points" to 50))
        send("The step count\nstopped today")
        assertEquals("Thank you for your feedback.", toast())
        val stored = reviews.get().result.get("Feedback") as List<*>
        // The newline is stored as an HTML line break.
        assertEquals("The step count<br>stopped today", (stored.single() as Map<*, *>)["description"])
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, (stored.single() as Map<*, *>)["userdata"])
    }

    @Test
    fun logoutAsksThenSignsOutAndStartsAgain() {
        val user = signInWithGoogle()
        val activity = account()
        activity.tap(R.id.account_logoutButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.username), activity.text(R.id.account_nameView))
        assertEquals(View.GONE, activity.tab.requireView().findViewById<View>(R.id.account_logoutButton).visibility)
        // After signing out, the app signs in again anonymously under a new uid.
        assertNotEquals(user.uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
    }

    @Test
    fun accountButtonsOpenTheirTargets() {
        val activity = account()
        activity.tap(R.id.account_codeButton)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Referral program") is ReferralDialog)
        activity.tap(R.id.account_advertiseButton)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Business") is BusinessDialog)
        activity.tap(R.id.account_privacyButton)
        assertEquals("https://app.example/privacy", shadowOf(activity).nextStartedActivity.dataString)
        // Opening the dialogs and the link leaves the pager on the account tab.
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.main_fragmentView2).currentItem)
    }
}
