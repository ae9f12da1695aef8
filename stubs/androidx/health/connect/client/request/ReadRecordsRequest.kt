// Part of the Health Connect stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.request

import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class ReadRecordsRequest<T : Any>(val recordType: KClass<T>, val timeRangeFilter: TimeRangeFilter)
