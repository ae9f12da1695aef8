/*
 * Carries a link's title, description and thumbnail as an adapter list item.
 */
package app.data

data class LinkPreview(
    val link: String? = "",
    val title: String? = "",
    val description: String? = "",
    val thumbnail: String? = ""
): AdapterItem()
