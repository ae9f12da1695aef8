package app.data

import com.google.firebase.firestore.Exclude

/**
 * A row of a mixed list; the adapters pick its layout by type (for example 0 a header, 1 a news
 * header or a challenge, 2 a walk, 10 an ad).
 */
open class AdapterItem(@get:Exclude val type: Int = 0)
