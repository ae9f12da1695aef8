/*
 * Drives the store tab of MainActivity against the test database: which vouchers are listed, what
 * a granted claim writes and each way a claim is refused. Vouchers are seeded under the Vouchers
 * collection of APPDATA, and once-per-number specials under Specials. store opens the tab and
 * returns its list. claim taps a row, optionally types a phone number into the Claim dialog and
 * presses its action button, draining the looper after each tap so the dialog and the writes exist
 * before any assertion.
 */
package com.solrito.rewards

import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.DirectPost
import app.data.Message
import app.data.Milestone
import app.data.PublicData
import app.data.UserData
import app.data.Voucher
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.dialog.ClaimDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StoreTest : AppTest() {
    /**
     * A getter, so each use reads AppRepository.APPDATA as it stands at that moment.
     */
    private val vouchers get() = AppRepository.APPDATA.collection("Vouchers")

    private fun store(): Pair<MainActivity, RecyclerView> {
        val activity = startApp().apply { openTab(R.id.navigation_store) }
        // The store is pager item 2, whose fragment ViewPager2 tags f2.
        return activity to activity.supportFragmentManager.findFragmentByTag("f2")!!.requireView().findViewById(R.id.store_voucherList)
    }

    /**
     * With phone null the field keeps whatever the dialog filled in. The dialog's view is returned
     * so that callers can read field errors after the click.
     */
    private fun MainActivity.claim(list: RecyclerView, position: Int, phone: String? = null): View {
        list.row(position).performClick()
        idle()
        val view = (supportFragmentManager.findFragmentByTag("Claim") as ClaimDialog).requireView()
        phone?.let { view.findViewById<EditText>(R.id.claim_phoneEditor).setText(it) }
        view.findViewById<View>(R.id.claim_actionButton).performClick()
        idle()
        return view
    }

    /**
     * Besides the points, writes a Userdata profile with a name and one phone number, which the
     * claim dialog must prefill.
     */
    private fun signedInWithPoints(points: Int) = signInWithGoogle(Milestone(points = points)).also {
        db.document("Userdata/${it.uid}").set(UserData(uid = it.uid, name = "Aina", phoneNumbers = mutableListOf("0123456789")))
    }

    @Test
    fun storeShowsTheBalanceAndTheVouchersInStock() {
        signInWithGoogle(Milestone(points = 500, phoneNumber = "60123456789"))
        vouchers.document("V1").set(Voucher(title = "Coffee", pointsRequired = 200, limit = 3))
        vouchers.document("V2").set(Voucher(title = "Sold out", pointsRequired = 100, limit = 0))
        val specials = AppRepository.APPDATA.collection("Specials")
        specials.document("S1001").set(Voucher(title = "Special", claimedNumbers = mutableListOf("111"), limit = 5))
        // Specials this number has claimed are left out, and those that nobody has claimed yet shown.
        specials.document("S1002").set(Voucher(title = "Claimed", claimedNumbers = mutableListOf("123456789"), limit = 5))
        // S1003 is written as a plain map with no claimedNumbers field, so a missing list must
        // count as unclaimed. S1002's number is this user's 60123456789 with its 60 prefix
        // removed.
        specials.document("S1003").set(mapOf("title" to "New", "limit" to 5))
        val (activity, list) = store()
        val tab = activity.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
        assertEquals("Points: 500", tab.findViewById<AppCompatTextView>(R.id.store_pointView).text.toString())
        // Compared as a set because the list order is not checked. V2 (limit 0) and S1002 must be
        // absent.
        assertEquals(setOf("Coffee", "Special", "New"), (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<AppCompatTextView>(R.id.voucher_titleView).text.toString() }.toSet())
    }

    @Test
    fun aClaimSpendsThePointsLowersTheStockMessagesAndNotifies() {
        val user = signedInWithPoints(500)
        vouchers.document("V1").set(Voucher(title = "Coffee", reply = "Your coffee code is on its way", pointsRequired = 200, limit = 3))
        val (activity, list) = store()
        // No phone is typed, so the claim must go through with the number from the Userdata
        // profile.
        val dialog = activity.claim(list, 0)
        assertEquals("Aina", dialog.findViewById<EditText>(R.id.claim_nameEditor).text.toString())
        assertEquals(app.getString(R.string.claim_submitted), toast())
        val milestone = db.document("Milestones/${user.uid}").get().result.toObject(Milestone::class.java)!!
        // 500 points minus the 200 required leaves 300, both in the stored document and in
        // MainActivity.myMilestone.
        assertEquals(listOf(300, 300), listOf(milestone.getExactPoints(), MainActivity.myMilestone!!.getExactPoints()))
        assertEquals("0123456789", milestone.phoneNumber)
        // The stock limit drops from 3 to 2.
        assertEquals(2L, vouchers.document("V1").get().result.getLong("limit"))
        val inbox = AppRepository.MILESTONE.document(user.uid).collection("Inbox").get().result.map { it.toObject(Message::class.java) }
        // Sorted by postdate, the Inbox holds the user's own message (admin false) first and then
        // the admin reply.
        assertEquals(listOf(false, true), inbox.sortedBy { it.postdate }.map { it.admin })
        // The claim is also logged in today's Reviews document, in its Claims list.
        val claims = db.document("Reviews/${AppRepository.today(0)}").get().result.get("Claims") as List<*>
        assertEquals("Coffee", (claims.single() as Map<*, *>)["voucher"])
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The voucher's reply text becomes the notification's content.
        assertEquals("Your coffee code is on its way", shadowOf(notification).contentText)
    }

    @Test
    fun claimChecksRefuseEachCase() {
        signedInWithPoints(250)
        app.prefs().edit().putLong("rating", System.currentTimeMillis()).commit()
        vouchers.document("V1").set(Voucher(title = "Coffee", website = "https://coffee.example", pointsRequired = 100, limit = 3))
        AppRepository.APPDATA.collection("Specials").document("S1001").set(Voucher(claimedNumbers = mutableListOf("123456789"), pointsRequired = 100, limit = 5))
        vouchers.document("V2").set(Voucher(title = "Dinner", pointsRequired = 1000, limit = 3))
        val (activity, list) = store()
        // Rows are found by title because the list order is not fixed; the special, seeded without
        // a title, is looked up by its blank title.
        val titles = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<AppCompatTextView>(R.id.voucher_titleView).text.toString() }
        val coffee = titles.indexOf("Coffee")
        // Dinner needs 1000 points against the 250 held.
        activity.claim(list, titles.indexOf("Dinner"))
        assertEquals(app.getString(R.string.points_not_enough), toast())
        // An empty number and a five-digit number must each leave an error on the phone field and
        // claim nothing.
        for (phone in listOf("", "12345")) {
            assertEquals("Phone number is required.", activity.claim(list, coffee, phone).findViewById<EditText>(R.id.claim_phoneEditor).error)
        }
        // 0123456789 is taken as 123456789, which the special's claimedNumbers already hold.
        activity.claim(list, titles.indexOf(""), "0123456789")
        assertEquals(app.getString(R.string.points_claimed_before), toast())
        // A number with the country prefix 60 is kept without it, so it cannot claim twice either.
        AppRepository.PUBLICDATA = PublicData(directs = listOf(DirectPost("https://sponsor.example", approved = true)))
        activity.claim(list, titles.indexOf(""), "60198765432")
        assertEquals(app.getString(R.string.claim_submitted), toast())
        assertEquals("https://sponsor.example", shadowOf(activity).nextStartedActivity.dataString)
        // The new number is appended after the existing one.
        assertEquals(listOf("123456789", "198765432"), AppRepository.APPDATA.collection("Specials").document("S1001").get().result.get("claimedNumbers"))
        activity.claim(list, titles.indexOf(""), "60198765432")
        assertEquals(app.getString(R.string.points_claimed_before), toast())
        // With myMilestone cleared the claim stops at not_ready; it is restored before the next
        // case.
        val milestone = MainActivity.myMilestone
        MainActivity.myMilestone = null
        activity.claim(list, coffee, "0123456789")
        assertEquals(app.getString(R.string.not_ready), toast())
        MainActivity.myMilestone = milestone
        // Signed out, the claim must ask for login.
        FirebaseAuth.getInstance().signOut()
        activity.claim(list, coffee, "0123456789")
        assertEquals(app.getString(R.string.login_required), toast())
        // V1's stock is still 3, so none of the refused coffee claims spent any.
        assertEquals(3L, vouchers.document("V1").get().result.getLong("limit"))
        // After signing in again with milestone null, the coffee claim opens the voucher's
        // website, and the Claim dialog is still found afterwards.
        signInWithGoogle(milestone = null)
        activity.claim(list, coffee, "0123456789")
        assertEquals("https://coffee.example", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Claim") != null)
    }
}
