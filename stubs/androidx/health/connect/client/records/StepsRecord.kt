// Part of the Health Connect stand-in (see ../HealthConnectClient.kt): a count of steps over a time.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * No checks here; the library rejects a startTime not before endTime.
 */
class StepsRecord(val startTime: Instant, val endTime: Instant, val count: Long)
