/*
 * Holds one claim record; each instance gets a new random UUID unless one is passed in.
 */
package app.data

import java.util.UUID

data class ClaimInfo(
    val uid: String = UUID.randomUUID().toString(),
    val voucher: String = "",
    val userdata: String = "",
    val name: String = "",
    val phone: String = ""
)
