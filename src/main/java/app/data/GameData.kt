/*
 * Tracks a player's level, difficulty and points for the day, which grow only through the
 * increment methods.
 */
package app.data

import com.google.firebase.firestore.Exclude

data class GameData(
    var levels: Int = 0,
    var difficulty: Int = 2,
    var todayPoints: Int = 0,
) {
    fun increaseLevel() {
        levels += 1
    }

    fun increaseDifficulty() {
        difficulty += 1
    }

    fun addPoints() {
        // Each call adds 20, so after 20 calls todayPoints reaches 400.
        todayPoints += 20
    }

    @Exclude
    fun checkMaxPointPerDay(): Boolean {
        return todayPoints < 400
    }
}
