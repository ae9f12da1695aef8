/*
 * Holds a user profile; every field has a default, so a no-argument build stamps joinedDate with
 * the current time.
 */
package app.data

data class UserData(
    var joinedDate: Long = System.currentTimeMillis(),
    var uid: String = "",
    var name: String? = "",
    var email: String = "",
    var photoUrl: String? = "",
    var location: String? = "Malaysia",
    var phoneNumbers: MutableList<String>? = mutableListOf(),
    var referralCode: String? = "",
) {
}
