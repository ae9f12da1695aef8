package util

/**
 * Plain concatenation with no separator, so different date and tier splits can give the same id.
 */
object ChallengeIds {
    /**
     * The challenge id of a day and tier: the day key followed by the tier id, e.g. "2024032A5".
     */
    fun combine(date: String, tier: String): String = date + tier
}
