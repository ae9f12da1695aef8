/*
 * Robolectric unit tests for the data layer. They cover Milestone point totals and claims,
 * WalkData points, AppRepository day keys, the random direct-link opener and the GameData daily
 * cap. A shared AttendanceCallback records each outcome in results. The After hook clears
 * AppRepository.PUBLICDATA so one test's public data cannot leak into the next.
 */
package app.data

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val results = mutableListOf<String>()
    private val callback = object : AttendanceCallback {
        override fun onSuccess() { results.add("success") }
        override fun onFailed() { results.add("failed") }
    }

    @After
    fun clearPublicData() {
        AppRepository.PUBLICDATA = null
    }

    @Test
    fun pointsCountEachListAtItsRateAndClaimSpendsTheBalance() {
        // Builds a fresh one-item list for each field, so no two fields share a list.
        val one = { arrayListOf("x") }
        val milestone = Milestone(
            unclaimedAttendances = one(), unclaimedAttendances2 = one(), unclaimedMilestones = one(),
            unclaimedMilestones2 = one(), unclaimedChallenges = one(), claimedHealthConnect = one(),
            gamePoints = 5, points = 10,
        )
        // The expected total comes from one entry in each of the six lists plus 5 game points and
        // 10 points. Claiming 100 then brings it to 115.
        assertEquals(215, milestone.getExactPoints())
        milestone.claim(100)
        assertEquals(115, milestone.getExactPoints())
        // With these two lists null and every other field at its default, the total is 0.
        assertEquals(0, Milestone(unclaimedMilestones = null, unclaimedAttendances2 = null).getExactPoints())
        // A walk loaded from the store gets its steps after construction
        assertEquals(listOf(0, 50), listOf(4999, 5000).map { WalkData().apply { steps = it }.points })
    }

    @Test
    fun dayKeysCountBackFromToday() {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        assertEquals(String.format("%tF", yesterday), AppRepository.today(1))
        assertEquals(String.format("%tF", Calendar.getInstance()), AppRepository.today(0))
        // dateFormat, unlike today, gives the compact day key used for the leaderboard documents.
        assertEquals("2024032", AppRepository.dateFormat.format(GregorianCalendar(2024, Calendar.FEBRUARY, 1).time))
    }

    @Test
    fun randomDirectOpensOnlyAnApprovedLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppRepository.PUBLICDATA = PublicData(directs = listOf(DirectPost("https://a.example"), DirectPost("https://b.example", approved = true)))
        // Ten rounds, so a random pick that could ever land on the unapproved link would show up.
        repeat(10) {
            AppRepository.getRandomDirects(activity, callback)
            assertEquals("https://b.example", shadowOf(activity).nextStartedActivity.dataString)
        }
        assertEquals(List(10) { "success" }, results)
    }

    @Test
    fun randomDirectFailsWithoutPublicDataOrApprovedLinks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Three failing setups in turn: no public data, public data without directs, and only
        // unapproved directs.
        AppRepository.getRandomDirects(activity, callback)
        AppRepository.PUBLICDATA = PublicData()
        AppRepository.getRandomDirects(activity, callback)
        AppRepository.PUBLICDATA = PublicData(directs = listOf(DirectPost("https://a.example")))
        AppRepository.getRandomDirects(activity, callback)
        assertEquals(listOf("failed", "failed", "failed"), results)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun gamePointsStopAtTheDailyCap() {
        val gameData = GameData()
        // Nineteen additions stay within the cap, and the twentieth reaches it.
        repeat(19) { gameData.addPoints() }
        assertTrue(gameData.checkMaxPointPerDay())
        gameData.addPoints()
        assertFalse(gameData.checkMaxPointPerDay())
    }
}
