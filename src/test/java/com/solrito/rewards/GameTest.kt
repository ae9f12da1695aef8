/*
 * Drives the addition game in PlayActivity through its real views: each round reads the sum shown
 * on the game view, types it on the keypad and checks the result panel, the saved game data and
 * the ad handling. round() is the one path every test uses, and it only works after play() has
 * built the activity. The game's sounds are registered with Robolectric's media player before each
 * test, so playing them does not fail. The tests check level-ups, the reward after five right
 * answers, saving when the activity pauses, time-outs, when the interstitial ad appears,
 * difficulty growth and the choice of ad unit.
 */
package com.solrito.rewards

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.GameData
import app.data.Milestone
import app.data.PublicData
import com.solrito.rewards.brain.PlayView
import com.solrito.rewards.dialog.NetworkDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class GameTest : AppTest() {
    private lateinit var controller: ActivityController<PlayActivity>
    private val activity get() = controller.get()
    /**
     * Looked up again on every use, so it always reads the view of the current activity; the first
     * test keeps its own reference in closed before destroying the activity.
     */
    private val game get() = activity.findViewById<PlayView>(R.id.play_gameView)
    /**
     * Same date key the app uses for the day's GameData document, worked out once when the test
     * class is created.
     */
    private val today = AppRepository.dateFormat.format(System.currentTimeMillis())

    @Before
    fun online() {
        connect()
        // Each test starts from a fresh, empty PublicData.
        AppRepository.PUBLICDATA = PublicData()
        // The device plays the game's sounds: Robolectric's player needs to know them.
        for (sound in listOf(R.raw.sound_button, R.raw.sound_correct, R.raw.sound_wrong)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$sound"), ShadowMediaPlayer.MediaInfo(100, 0))
        }
    }

    private fun play() {
        // setup() takes the activity through create, start and resume, so the game view and keypad
        // exist before round() looks them up.
        controller = Robolectric.buildActivity(PlayActivity::class.java).setup()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<AppCompatTextView>(id).text.toString()

    /** Starts a round and answers it: the sum of the question, or that plus one. */
    private fun round(right: Boolean = true) {
        // The result panel's action button also starts the first round, so the test never needs a
        // separate start step.
        activity.findViewById<View>(R.id.result_actionButton).performClick()
        // For a question shown as "3 + 4 = ", the suffix is removed, the parts are split on " + "
        // and added to 7, and a wrong answer sends 8 instead.
        val sum = game.text.toString().removeSuffix(" = ").split(" + ").sumOf { it.toInt() } + if (right) 0 else 1
        val keypad = activity.findViewById<RecyclerView>(R.id.play_buttonView)
        // The keypad rows hold 1 to 9 in rows 0 to 8 and 0 in row 10, so the answer 10 taps row 0
        // and then row 10.
        for (digit in sum.toString()) keypad.row(if (digit == '0') 10 else digit - '1').performClick()
        // Row 11 ends the entry, and the answer is checked only after that tap.
        keypad.row(11).performClick()
        idle()
        // The assertions that follow run only once idle() and later(3) have let the result panel
        // appear.
        later(3)
    }

    @Test
    fun rightSumsLevelUpAndTheFifthEarnsTheRewardThenLeavingSavesTheDay() {
        val user = signInWithGoogle(Milestone())
        play()
        round()
        assertEquals(app.getString(R.string.game_correct), text(R.id.result_titleView))
        // One right answer raises the level from 0 to 1.
        assertEquals(1, game.gameData.levels)
        repeat(4) { round() }
        // Together with the first round this makes five right answers, and the fifth shows the
        // 25-point reward.
        assertEquals(app.getString(R.string.points_rewarded, 25), text(R.id.result_pointView))
        // The same 25 points must show up in three places: the user's Milestones document, the
        // day's Reviews total and the cached MainActivity.myMilestone.
        assertEquals(25L, db.document("Milestones/${user.uid}").get().result.getLong("gamePoints"))
        assertEquals(25L, db.document("Reviews/${AppRepository.today(0)}").get().result.getLong("Game Points"))
        assertEquals(25, MainActivity.myMilestone!!.gamePoints)
        controller.pause()
        idle()
        // Pausing the activity writes the day's GameData: five levels and 20 today points, as
        // asserted here.
        assertEquals(GameData(levels = 5, todayPoints = 20), db.document("Milestones/${user.uid}/GameData/$today").get().result.toObject(GameData::class.java))
        // A closed game no longer follows the day's data.
        val closed = game
        controller.stop().destroy()
        // After destroy, a write of 9 levels to the same document must leave the closed view at 5,
        // which shows that it stopped listening.
        db.document("Milestones/${user.uid}/GameData/$today").set(GameData(levels = 9))
        idle()
        assertEquals(5, closed.gameData.levels)
    }

    @Test
    fun wrongAnswersAndTimeOutsShowTheirResultAndEveryThirdMissShowsAnAd() {
        play()
        round(right = false)
        assertEquals(app.getString(R.string.game_wrong), text(R.id.result_titleView))
        // A miss shows the wrong-answer title, with 4 passed to the game_description text.
        assertEquals(app.getString(R.string.game_description, 4), text(R.id.result_pointView))
        activity.findViewById<View>(R.id.result_actionButton).performClick()
        // Starting a round and then waiting difficulty + 4 seconds without answering makes the
        // round time out, which counts as the second miss.
        later(game.gameData.difficulty + 4L)
        assertEquals(app.getString(R.string.game_time), text(R.id.result_titleView))
        // No network dialog may be left open after the first two misses.
        assertTrue(activity.supportFragmentManager.fragments.none { it is NetworkDialog })
        val shown = mutableListOf<String?>()
        // The callback records the tag of every fragment started from now on, so the next
        // assertion sees exactly which dialogs opened.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) { shown += f.tag }
        }, false)
        round(right = false)
        // The third miss shows the interstitial, and its network dialog closes with the ad.
        assertEquals(listOf("Interstitial Ad"), shown)
        assertTrue(activity.supportFragmentManager.fragments.none { it is NetworkDialog })
        // Misses never raise the level, so it stays at 0.
        assertEquals(0, game.gameData.levels)
    }

    @Test
    fun difficultyGrowsEveryTwentyLevelsAndTheAdUnitFollowsTheLevel() {
        val user = signInWithGoogle()
        // The day's data is seeded at 19 levels, so one right answer reaches level 20.
        AppRepository.MILESTONE.document(user.uid).collection("GameData").document(today).set(GameData(levels = 19, todayPoints = 400))
        play()
        round()
        // Reaching level 20 raises the difficulty to 3.
        assertEquals(3, game.gameData.difficulty)
        activity.findViewById<View>(R.id.result_actionButton).performClick()
        // At difficulty 3 the next question has three addends.
        assertEquals(3, game.text.toString().split(" + ").size)
        assertTrue(activity.supportFragmentManager.fragments.none { it is NetworkDialog })
        // getAdsId() picks the ad unit from gameData.levels: levels 75 and 85 give the first and
        // second ids asserted here, and 86 gives an empty string.
        assertEquals(listOf("YOUR_REWARDED_AD_UNIT_ID_1", "YOUR_REWARDED_AD_UNIT_ID_2", ""), listOf(75, 85, 86).map {
            game.gameData.levels = it
            game.getAdsId()
        })
    }
}
