package app.data

/**
 * Told whether a direct link could be opened.
 */
interface AttendanceCallback {
    /**
     * The tests expect exactly one of these per getRandomDirects call.
     */
    fun onSuccess()
    fun onFailed()
}
