/*
 * Checks HealthConnectActivity against Health Connect's test client: steps are inserted into the
 * client, the sync button asks for read permission, and the returned grant decides what the list
 * shows. sync() plays both parts of that exchange, first the tap and then the permission screen's
 * result delivered through Robolectric's activity shadow. Mission taps in the list then go through
 * the rewarded-ad claim and write to the user's Milestones and the day's Reviews. freshDevice()
 * runs after each test and clears records, permissions and the SDK status, because these stay
 * shared between tests.
 */
package com.solrito.rewards

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.Milestone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

class HealthConnectTest : AppTest() {
    /**
     * The getter calls getOrCreate each time, so every use reaches the client for the same app
     * context.
     */
    private val client get() = HealthConnectClient.getOrCreate(app)

    @After
    fun freshDevice() = runBlocking {
        // Deletes every steps record since the epoch, revokes all permissions and resets the SDK
        // status to available; the last test sets sdkStatus to other values, and the next test
        // would inherit them otherwise.
        client.deleteRecords(StepsRecord::class, TimeRangeFilter.after(Instant.EPOCH))
        client.permissionController.revokeAllPermissions()
        HealthConnectClient.sdkStatus = HealthConnectClient.SDK_AVAILABLE
    }

    private fun open() = Robolectric.buildActivity(HealthConnectActivity::class.java).setup().get().also { idle() }

    /** Taps sync and answers the permission screen, granting read access or not. */
    private fun HealthConnectActivity.sync(grant: Boolean) {
        findViewById<View>(R.id.connect_checkButton).performClick()
        idle()
        // The sync tap starts the permission request for a result; that intent is taken here and
        // answered with RESULT_OK.
        val request = shadowOf(this).nextStartedActivityForResult
        // An empty granted array stands for a denied request even though the result code is still
        // OK.
        val granted = if (grant) arrayOf("android.permission.health.READ_STEPS") else arrayOf()
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(PermissionController.EXTRA_GRANTED, granted))
        idle()
    }

    private fun insertDays(vararg steps: Long) = runBlocking {
        val now = Instant.now()
        // Record i starts i days ago and ends now, so insertDays(6000, 100) gives a record from
        // today and one from yesterday.
        client.insertRecords(steps.mapIndexed { i, count -> StepsRecord(now.minus(i.toLong(), ChronoUnit.DAYS), now, count) } +
            StepsRecord(now.minus(6, ChronoUnit.DAYS), now, 99999))
    }

    /**
     * Builds the date text the list shows for a day, such as "Monday 05 Feb", in the device's time
     * zone.
     */
    private fun label(daysAgo: Long) = DateTimeFormatter.ofPattern("EEEE dd MMM").withZone(ZoneId.systemDefault()).format(Instant.now().minus(daysAgo, ChronoUnit.DAYS))

    @Test
    fun syncListsTheLastFiveDaysAndClaimsAMissionOnce() {
        val user = signInWithGoogle()
        insertDays(6000, 100, 200, 300, 400)
        val activity = open()
        activity.sync(grant = true)
        val list = activity.findViewById<RecyclerView>(R.id.connect_activityList)
        // Seven rows come back, and their view types, in order, are 0, then four 2s, then 10, then
        // 2.
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals(listOf(0, 2, 2, 2, 2, 10, 2), (0..6).map { list.adapter!!.getItemViewType(it) })
        val today = list.row(1)
        assertEquals(label(0), today.findViewById<AppCompatTextView>(R.id.walking2_dateView).text.toString())
        // Row 1 is today's row and shows the 6000 steps inserted for day 0.
        assertEquals("6000 steps", today.findViewById<AppCompatTextView>(R.id.walking2_countView).text.toString())

        today.findViewById<View>(R.id.walking2_firstMission).performClick()
        activity.watchRewardedAd()
        // The claim is stored as today's label followed by "A", and the day's Reviews total gains
        // 25 Health Points.
        assertEquals(listOf(label(0) + "A"), db.document("Milestones/${user.uid}").get().result.toObject(Milestone::class.java)!!.claimedHealthConnect)
        assertEquals(25L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("Health Points"))
        // The row is looked up again because the list may have rebound it after the claim.
        list.row(1).findViewById<View>(R.id.walking2_firstMission).performClick()
        assertEquals(app.getString(R.string.points_claimed_before), toast())
        list.row(1).findViewById<View>(R.id.walking2_thirdMission).performClick()
        // The third mission reports that it is still ongoing rather than claimable.
        assertEquals(app.getString(R.string.points_ongoing), toast())
    }

    @Test
    fun nothingIsReadWithoutThePermissionAndClaimsNeedAUserAndAMilestone() {
        insertDays(6000)
        val activity = open()
        activity.sync(grant = false)
        val list = activity.findViewById<RecyclerView>(R.id.connect_activityList)
        // Without the grant nothing is read, so the list keeps a single row and a toast asks for
        // the permission.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Permission is required for integrating with Health Connect", toast())

        // The toolbar's sync action starts the same permission request as the check button, and it
        // is answered here with the grant.
        activity.findViewById<Toolbar>(R.id.connect_menuBar).menu.performIdentifierAction(R.id.sync_actionButton, 0)
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PermissionController.EXTRA_GRANTED, arrayOf("android.permission.health.READ_STEPS")))
        idle()
        // After the grant the list has two rows.
        assertEquals(2, list.adapter!!.itemCount)
        list.row(1).findViewById<View>(R.id.walking2_firstMission).performClick()
        // Without a signed-in user a claim is refused with login_required before any ad is shown.
        assertEquals(app.getString(R.string.login_required), toast())
        signInWithGoogle(milestone = null)
        list.row(1).findViewById<View>(R.id.walking2_firstMission).performClick()
        // A signed-in user without a loaded milestone is refused with not_ready.
        assertEquals(app.getString(R.string.not_ready), toast())
    }

    @Test
    fun checkButtonFollowsHealthConnectsStatus() {
        // With Health Connect unavailable the button shows health_unavailable and is disabled.
        HealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        val unavailable = open().findViewById<AppCompatButton>(R.id.connect_checkButton)
        assertEquals(app.getString(R.string.health_unavailable), unavailable.text.toString())
        assertFalse(unavailable.isEnabled)
        HealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        val update = open()
        update.findViewById<AppCompatButton>(R.id.connect_checkButton).performClick()
        // When the provider needs an update, the button opens the store page for the Health
        // Connect package instead of syncing.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata", shadowOf(update).nextStartedActivity.dataString)
        // The privacy menu item opens the app's privacy page, which is checked through the started
        // activity's data string.
        update.onMenuItemClick(RoboMenuItem(R.id.sync_privacyButton))
        assertEquals("https://app-privacy.example/health_connect", shadowOf(update).nextStartedActivity.dataString)
    }
}
