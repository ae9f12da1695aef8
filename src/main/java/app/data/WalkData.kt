package app.data

import s5.Flag

data class WalkData(
    var displayedDate: String = "",
    var totalStepSinceReboot: Int = 0,
    var steps: Int = 0,
    val postdate: Long = System.currentTimeMillis()
) : AdapterItem(2) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore documentId.
     */
    @get:Flag
    var documentId: String? = null
    // Fixed at construction from the initial step count
    @get:Flag
    val points: Int = if (steps >= 5000) 50 else 0

}
