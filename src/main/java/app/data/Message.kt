/*
 * Holds a message's text, thumbnail and post time, and formats that time for display.
 */
package app.data

import com.google.firebase.firestore.Exclude
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Message(
    val description: String? = "",
    val thumbnail: String? = "",
    @JvmField val admin: Boolean = false,
    // admin messages are stamped one second later
    var postdate: Long = if (admin) System.currentTimeMillis() + 1000 else System.currentTimeMillis()
) {

    @Exclude
    fun getDisplayedDate(): String {
        // Uses the device's time zone and a 12-hour clock with no AM/PM marker, so 15:10 on March
        // 5 shows as "Mar-05 03:10".
        return SimpleDateFormat("MMM-dd hh:mm", Locale.US).format(Date(postdate))
    }

}
