/*
 * Covers the missions on MainActivity's home screen: daily check-in, walk history and the step
 * challenge, each ending in records written to the user's Milestones document and the day's
 * Reviews totals. Every action goes through tap(), which clicks and then idles so that listeners
 * and dialogs settle before the assertions run. Check-in is tried against each state it has to
 * refuse: no milestone, a join date later than today, an anonymous user, a null attendance list,
 * missing public data and no connection. History and challenge claims pass through a rewarded ad
 * and must refuse a second claim of the same entry.
 */
package com.solrito.rewards

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.DirectPost
import app.data.Milestone
import app.data.PublicData
import app.data.WalkData
import app.rewards.dialog.ChallengeBoardDialog
import app.rewards.dialog.HistoryDialog
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.dialog.NetworkDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class HomeMissionsTest : AppTest() {
    private val today = AppRepository.dateFormat.format(System.currentTimeMillis())
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to build date keys for past
     * days.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun openLinks() {
        connect()
        // Every test begins online, with public data holding one approved direct link.
        AppRepository.APPDATA.set(PublicData(directs = listOf(DirectPost("https://sponsor.example", approved = true))))
    }

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun checkInRecordsTodayOnceThenSaysItWasDone() {
        val user = signInWithGoogle(Milestone(joinDate = "2024234"))
        val activity = startApp()
        activity.tap(R.id.mission_checkButton)
        assertEquals("Check in successfully", toast())
        val milestone = db.document("Milestones/${user.uid}").get().result.toObject(Milestone::class.java)!!
        // The check-in stores today's date key in unclaimedAttendances2 and adds 50 Attendance
        // Points to the day's Reviews.
        assertEquals(listOf(today), milestone.unclaimedAttendances2)
        assertEquals(50L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("Attendance Points"))
        activity.tap(R.id.mission_checkButton)
        // A second check-in the same day only shows the attendance message, and the points stay at
        // 50.
        assertEquals(app.getString(R.string.attendance), toast())
        assertEquals(50L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("Attendance Points"))
    }

    @Test
    fun checkInRefusesWhatItMayNotRecord() {
        val activity = startApp()
        // Each case sets MainActivity.myMilestone directly, so the checks run against that cached
        // value and not against the stored document.
        MainActivity.myMilestone = null
        activity.tap(R.id.mission_checkButton)
        assertEquals(app.getString(R.string.not_ready), toast())

        // The date key is numeric, so adding 1 makes a join date one step later than today, which
        // is refused as cheat_date.
        MainActivity.myMilestone = Milestone(joinDate = (today.toInt() + 1).toString())
        activity.tap(R.id.mission_checkButton)
        assertEquals(app.getString(R.string.cheat_date), toast())

        // startApp() without a Google sign-in leaves an anonymous user, and check-in asks that
        // user to link a social account.
        val anonymous = FirebaseAuth.getInstance().currentUser!!
        MainActivity.myMilestone = Milestone(joinDate = "2024234")
        activity.tap(R.id.mission_checkButton)
        assertEquals("Linking with social media is required to unlock more rewards", toast())
        // The refusal writes nothing, so the anonymous user's Milestones document does not exist.
        assertFalse(db.document("Milestones/${anonymous.uid}").get().result.exists())
        // A milestone whose attendance list is null is treated as not ready.
        MainActivity.myMilestone = Milestone(joinDate = "2024234", unclaimedAttendances2 = null)
        activity.tap(R.id.mission_checkButton)
        assertEquals(app.getString(R.string.not_ready), toast())
        // Before the public data has loaded the connection is still checked and the dialog closes.
        AppRepository.PUBLICDATA = null
        MainActivity.myMilestone = Milestone(joinDate = "2024234")
        activity.tap(R.id.mission_checkButton)
        assertTrue(activity.supportFragmentManager.fragments.none { it is NetworkDialog })

        connect(online = false)
        activity.tap(R.id.mission_checkButton)
        // When offline, the network dialog stays open and shows no_connection.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<NetworkDialog>().last()
        assertEquals(app.getString(R.string.no_connection), dialog.requireView().findViewById<AppCompatTextView>(R.id.network_descriptionView).text.toString())
        // A rotation restores the open dialog.
        started.recreate()
        idle()
        // After recreate() exactly one network dialog is restored, still showing no_connection.
        val restored = started.get().supportFragmentManager.fragments.filterIsInstance<NetworkDialog>().single()
        assertEquals(app.getString(R.string.no_connection), restored.requireView().findViewById<AppCompatTextView>(R.id.network_descriptionView).text.toString())
    }

    @Test
    fun historyListsTodayThenStoredWalksAndClaimsEachMissionOnce() {
        val user = signInWithGoogle()
        val activity = startApp()
        val walks = AppRepository.MILESTONE.document(user.uid).collection("Walks")
        for (daysAgo in listOf(2, 1, 0)) {
            val key = AppRepository.dateFormat.format(System.currentTimeMillis() - daysAgo * day)
            // Stored walks for 2, 1 and 0 days ago get 200, 100 and 0 steps, each dated to its own
            // day.
            walks.document(key).set(WalkData("day -$daysAgo", steps = 100 * daysAgo, postdate = System.currentTimeMillis() - daysAgo * day))
        }
        // The live walk for today replaces the stored day-0 entry, so the list shows "today" ahead
        // of "day -1" and "day -2".
        MainActivity.myWalkData = WalkData("today", steps = 6000)
        activity.tap(R.id.mission_historyButton)
        val history = activity.supportFragmentManager.findFragmentByTag("History") as HistoryDialog
        val list = history.requireView().findViewById<RecyclerView>(R.id.board_dataList)
        assertEquals(listOf("today", "day -1", "day -2"), (0..2).map { list.row(it).findViewById<AppCompatTextView>(R.id.walking2_dateView).text.toString() })
        // A full pause-to-resume cycle must not add rows; the count stays at 3.
        started.pause().stop().start().resume()
        idle()
        assertEquals(3, list.adapter!!.itemCount)

        list.row(0).findViewById<View>(R.id.walking2_firstMission).performClick()
        activity.watchRewardedAd()
        // Claiming today's first mission stores today's key followed by "A" in
        // unclaimedMilestones2.
        assertEquals(listOf(today + "A"), db.document("Milestones/${user.uid}").get().result.toObject(Milestone::class.java)!!.unclaimedMilestones2)
        list.row(0).findViewById<View>(R.id.walking2_firstMission).performClick()
        assertEquals(app.getString(R.string.points_claimed_before), toast())
        list.row(0).findViewById<View>(R.id.walking2_thirdMission).performClick()
        assertEquals(app.getString(R.string.points_ongoing), toast())
    }

    @Test
    fun achievedChallengeIsClaimedOnceAndThenShowsClaimed() {
        val user = signInWithGoogle()
        val activity = startApp()
        for (i in 0..2) {
            // Three days of 5000 steps each, ending today, make the first challenge claimable and
            // leave the second one disabled.
            AppRepository.MILESTONE.document(user.uid).collection("Walks").document(AppRepository.dateFormat.format(System.currentTimeMillis() - i * day)).set(WalkData(steps = 5000))
        }
        activity.tap(R.id.mission_challengeButton)
        val board = activity.supportFragmentManager.findFragmentByTag("Leaderboard") as ChallengeBoardDialog
        val list = board.requireView().findViewById<RecyclerView>(R.id.board_dataList)
        assertTrue(list.row(0).findViewById<View>(R.id.challenge_claimButton).isEnabled)
        assertFalse(list.row(1).findViewById<View>(R.id.challenge_claimButton).isEnabled)

        list.row(0).findViewById<View>(R.id.challenge_claimButton).performClick()
        activity.watchRewardedAd()
        val milestone = db.document("Milestones/${user.uid}").get().result.toObject(Milestone::class.java)!!
        // The claim is stored as today's key followed by "A5", and 25 Challenge Points are added
        // for the day.
        assertEquals(listOf(today + "A5"), milestone.unclaimedChallenges)
        assertEquals(25L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("Challenge Points"))
        assertFalse(list.row(0).findViewById<View>(R.id.challenge_claimButton).isEnabled)
        // performClick reaches the click listener even though the button is now disabled, so this
        // refusal comes from the claim check itself.
        list.row(0).findViewById<View>(R.id.challenge_claimButton).performClick()
        assertEquals(app.getString(R.string.points_claimed_before), toast())
    }
}
