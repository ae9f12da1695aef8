/*
 * Tests of BusinessDialog, shown on its own in a bare AppCompatActivity with the app theme.
 * Purchases go through PlayStore, whose available and consumeWorks flags AppTest resets before
 * each test. The tests check the price text, link validation and a cancelled purchase. They also
 * check a paid purchase that posts an unapproved direct link with a notification, and the messages
 * for unavailable billing and a failed consume.
 */
package com.solrito.rewards

import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import app.data.AppRepository
import app.data.DirectPost
import app.data.PublicData
import com.android.billingclient.api.PlayStore
import com.google.firebase.firestore.toObject
import com.solrito.rewards.dialog.BusinessDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BusinessTest : AppTest() {
    private lateinit var dialog: BusinessDialog

    private fun business(): BusinessDialog {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so the activity is created with it.
        val activity = controller.get().apply { setTheme(R.style.AppTheme) }.also { controller.setup() }
        dialog = BusinessDialog()
        dialog.show(activity.supportFragmentManager, "Business")
        idle()
        return dialog
    }

    private fun submit(link: String) {
        dialog.requireView().findViewById<EditText>(R.id.business_linkEditor).setText(link)
        dialog.requireView().findViewById<View>(R.id.business_submitButton).performClick()
        idle()
    }

    private fun text(id: Int) = dialog.requireView().findViewById<AppCompatTextView>(id).text.toString()

    @Test
    fun thePriceShowsAndAnUnpaidPurchaseEndsCancelled() {
        business()
        assertEquals(app.getString(R.string.advertise_description, "RM 9.90"), text(R.id.business_descriptionView))
        // A blank link, then a non-link, are each rejected through the editor's error before any
        // purchase.
        submit(" ")
        assertEquals("Link cannot be left blank.", dialog.requireView().findViewById<EditText>(R.id.business_linkEditor).error)
        submit("not a link")
        assertEquals("Invalid link", dialog.requireView().findViewById<EditText>(R.id.business_linkEditor).error)
        // With nothing bought, the flow ends cancelled, the dialog becomes cancelable again, and
        // no direct is stored.
        submit("https://shop.example")
        assertEquals(app.getString(R.string.purchase_cancelled), text(R.id.business_progressView))
        assertTrue(dialog.isCancelable)
        assertEquals(emptyList<DirectPost>(), AppRepository.APPDATA.get().result.toObject<PublicData>()?.directs ?: emptyList<DirectPost>())
    }

    @Test
    fun aPaidPurchaseIsConsumedAndPostsTheLinkUnapproved() {
        val user = signInWithGoogle()
        // The APPDATA document is created empty first, so the test can read its directs back
        // afterwards.
        AppRepository.APPDATA.set(PublicData())
        business()
        // The purchase is made in the store before the link is submitted.
        PlayStore.buy("direct_link")
        submit("https://shop.example/sale")
        val posted = AppRepository.APPDATA.get().result.toObject<PublicData>()!!.directs!!.single()
        assertEquals(listOf("https://shop.example/sale", user.uid), listOf(posted.link, posted.publisherId))
        assertFalse(posted.approved)
        // A successful post closes the dialog.
        assertFalse(dialog.isAdded)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Rewards - DirectLink Ads", shadowOf(notification).contentTitle)
    }

    @Test
    fun unavailableBillingAndAFailedConsumeSayWhy() {
        PlayStore.available = false
        business()
        assertEquals(app.getString(R.string.purchase_inactive), text(R.id.business_progressView))
        PlayStore.available = true
        // Consuming now fails, so the purchase cannot complete and the progress view shows
        // purchase_error.
        PlayStore.consumeWorks = false
        business()
        PlayStore.buy("direct_link")
        submit("https://shop.example")
        assertEquals(app.getString(R.string.purchase_error), text(R.id.business_progressView))
        assertTrue(dialog.isCancelable)
    }
}
