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
    // Fixed at construction from the initial step count
    @get:Exclude
    val points: Int = if (steps >= 5000) 50 else 0

}
