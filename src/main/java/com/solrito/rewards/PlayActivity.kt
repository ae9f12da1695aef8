/*
 * Shows a PlayView from the layout, tells it to save its data whenever the activity pauses, and
 * releases it when the activity is destroyed.
 */
package com.solrito.rewards

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solrito.rewards.brain.PlayView

class PlayActivity : AppCompatActivity(R.layout.activity_play) {

    private lateinit var playView: PlayView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playView = findViewById(R.id.play_gameView)
    }

    override fun onPause() { playView.saveData(); super.onPause() }

    override fun onDestroy() { playView.release(); super.onDestroy() }
}
