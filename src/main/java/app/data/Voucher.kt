/*
 * Describes a voucher with a points cost, a stock limit and the numbers that claimed it; every
 * field defaults.
 */
package app.data

import com.google.firebase.firestore.Exclude

data class Voucher(
    var documentId: String = "",
    val title: String = "",
    val type: String = "",
    val description: String = "",
    val thumbnail: String = "",
    val reply: String = "",
    val website: String = "",
    val claimedNumbers: MutableList<String> = mutableListOf(),
    val pointsRequired: Int = 0,
    val limit: Int = 0
) {
    @Exclude
    fun hasStock(): Boolean {
        return limit > 0
    }
}
