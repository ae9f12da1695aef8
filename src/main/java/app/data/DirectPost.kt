/*
 * Holds a shared link with its publisher and approval flag; postdate defaults to the creation time
 * in epoch milliseconds.
 */
package app.data

data class DirectPost(
    val link: String? = "",
    val postdate: Long = System.currentTimeMillis(),
    var publisherId: String? = "",
    @JvmField var approved: Boolean = false,
) {
    override fun toString(): String {
        return "Direct(link=$link, postdate=$postdate, publisherId=$publisherId, approved=$approved)"
    }
}
