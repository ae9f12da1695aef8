/*
 * Holds shared values, and its defaults allow building it with no arguments.
 */
package app.data

data class PublicData(
    val version:Int = 0,
    val number:Int = 0,
    val message:String = "",
    val directs:List<DirectPost>? = arrayListOf(),
    val quotes:List<String>? = arrayListOf()
)
