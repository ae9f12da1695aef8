/*
 * Checks the News tab of MainActivity: its board lists Articles from the app data newest first
 * under a header row, opens an article's link on tap, and its header opens the day's walking
 * leaderboard. news() opens the tab and returns the activity together with the board found in the
 * fragment tagged "f1". Articles are written in one batch after a lifecycle cycle, so they must
 * arrive through one live listener. The leaderboard reads the day's WalkData ranks and joins each
 * one to its Userdata document for the name and location.
 */
package com.solrito.rewards

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.LinkPreview
import app.data.RankData
import app.data.UserData
import app.rewards.dialog.LeaderboardDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NewsTest : AppTest() {
    private fun news(): Pair<MainActivity, RecyclerView> {
        val activity = startApp().apply { openTab(R.id.navigation_news) }
        // The board is looked up inside the fragment tagged "f1" after the news tab has been
        // selected.
        return activity to activity.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById(R.id.article_newsBoard)
    }

    private fun View.text(id: Int) = findViewById<AppCompatTextView>(id).text.toString()

    @Test
    fun articlesAreListedNewestFirstUnderTheHeaderAndOpenTheirLink() {
        val (activity, board) = news()
        // Leaving and coming back before any article is out keeps one listener.
        started.pause().stop().start().resume()
        val articles = AppRepository.APPDATA.collection("Articles")
        val batch = db.batch()
        // Ids are written out of order, 001, 003, 002, and the board must still list them as 003,
        // 002, 001.
        for (id in listOf("001", "003", "002")) batch.set(articles.document(id), LinkPreview("https://news.example/$id", "Article $id", "About $id", ""))
        batch.commit()
        idle()
        // Row 0 is the header, with view type 1, and each article row has view type 0.
        assertEquals(listOf(1, 0, 0, 0), (0 until board.adapter!!.itemCount).map { board.adapter!!.getItemViewType(it) })
        assertEquals(listOf("Article 003", "Article 002", "Article 001"), (1..3).map { board.row(it).text(R.id.link_titleView) })
        // An article with an empty thumbnail address hides its thumbnail view.
        assertEquals(View.GONE, board.row(1).findViewById<View>(R.id.link_thumbnailView).visibility)
        board.row(2).performClick()
        assertEquals("https://news.example/002", shadowOf(activity).nextStartedActivity.dataString)
        // The header bound again keeps its one banner.
        board.adapter!!.notifyItemChanged(0, "again")
        assertEquals(1, board.row(0).findViewById<FrameLayout>(R.id.news_adLayout).childCount)
    }

    @Test
    fun leaderboardRanksTheDaysWalkersWithTheirNamesAndPlaces() {
        val walkers = db.collection("Leaderboard").document(AppRepository.dateFormat.format(System.currentTimeMillis())).collection("WalkData")
        walkers.document("aina0001").set(RankData("aina0001", 3000))
        walkers.document("bala0002").set(RankData("bala0002", 8000))
        // This rank has no Userdata document, so it is left out and only two places are listed.
        walkers.document("nouser03").set(RankData("nouser03", 9000))
        db.document("Userdata/aina0001").set(UserData(uid = "aina0001", name = "Aina", location = "Penang"))
        // Blank name and location fall back to the first five characters of the uid ("bala0") and
        // to "Malaysia".
        db.document("Userdata/bala0002").set(UserData(uid = "bala0002", name = "", location = ""))
        val (activity, board) = news()
        board.row(0).findViewById<View>(R.id.news_leaderboardButton).performClick()
        idle()
        val ranks = (activity.supportFragmentManager.findFragmentByTag("Leaderboard") as LeaderboardDialog).requireView().findViewById<RecyclerView>(R.id.board_dataList)
        assertEquals(2, ranks.adapter!!.itemCount)
        // Ranks are ordered by steps, 8000 before 3000, and each detail line reads the location, a
        // middle dot and the step count.
        assertEquals(listOf("1", "bala0", "Malaysia · 8000 steps"), ranks.row(0).run { listOf(text(R.id.rank_placeView), text(R.id.rank_nameView), text(R.id.rank_detailView)) })
        assertEquals(listOf("2", "Aina", "Penang · 3000 steps"), ranks.row(1).run { listOf(text(R.id.rank_placeView), text(R.id.rank_nameView), text(R.id.rank_detailView)) })
    }
}
