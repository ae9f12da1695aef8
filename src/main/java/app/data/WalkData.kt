package app.data

import com.google.firebase.firestore.Exclude

data class WalkData(
    var displayedDate: String = "",
    var totalStepSinceReboot: Int = 0,
    var steps: Int = 0,
    val postdate: Long = System.currentTimeMillis()
) : AdapterItem(2) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore documentId.
     */
    @get:Exclude
    var documentId: String? = null
    // Follows the current step count, also for loaded walks
    @get:Exclude
    val points: Int get() = if (steps >= 5000) 50 else 0

}
