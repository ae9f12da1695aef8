// Part of the Health Connect stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(private val start: Instant?, private val end: Instant?) {
    internal fun contains(time: Instant) = (start == null || !time.isBefore(start)) && (end == null || time.isBefore(end))

    /**
     * Unlike the library's TimeRangeFilter, which also has between and before, this stub offers
     * only after.
     */
    companion object {
        @JvmStatic
        fun after(startTime: Instant) = TimeRangeFilter(startTime, null)
    }
}
