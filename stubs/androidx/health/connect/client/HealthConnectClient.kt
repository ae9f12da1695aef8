// Stand-in for Health Connect's client (androidx.health.connect:connect-client): Health Connect is a
// service of the device that is not here (under Robolectric the real client only reports it
// unavailable). The stand-in holds the step records that a test or the example inserts and the
// permissions granted through its permission contract, and reads records by time range.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class HealthConnectClient private constructor() {
    private val records = mutableListOf<StepsRecord>()
    private val granted = mutableSetOf<String>()

    val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }

        override suspend fun revokeAllPermissions() = synchronized(granted) { granted.clear() }
    }

    suspend fun insertRecords(records: List<StepsRecord>) {
        synchronized(this.records) { this.records.addAll(records) }
    }

    suspend fun deleteRecords(recordType: KClass<StepsRecord>, timeRangeFilter: TimeRangeFilter) {
        synchronized(records) { records.removeAll { timeRangeFilter.contains(it.startTime) } }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        // The request's record type is ignored: every stored StepsRecord in the range is returned
        // as T.
        val found = synchronized(records) { records.filter { request.timeRangeFilter.contains(it.startTime) } }
        return ReadRecordsResponse(found as List<T>)
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        /** What getSdkStatus reports: this device's Health Connect is there unless a test says otherwise. */
        var sdkStatus = SDK_AVAILABLE

        private val instance = HealthConnectClient()

        @JvmStatic
        fun getSdkStatus(context: Context, providerPackageName: String) = sdkStatus

        @JvmStatic
        fun getOrCreate(context: Context) = instance

        internal fun grant(permissions: Collection<String>) = synchronized(instance.granted) { instance.granted.addAll(permissions) }
    }
}

interface PermissionController {
    suspend fun getGrantedPermissions(): Set<String>

    suspend fun revokeAllPermissions()

    companion object {
        const val EXTRA_GRANTED = "androidx.health.connect.client.GRANTED"

        /** Asks the provider's permission screen; the permissions it returns as granted are granted. */
        @JvmStatic
        fun createRequestPermissionResultContract(providerPackageName: String): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                override fun createIntent(context: Context, input: Set<String>) =
                    Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").setPackage(providerPackageName)
                        .putExtra("androidx.health.connect.client.PERMISSIONS", input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> {
                    val granted = intent?.getStringArrayExtra(EXTRA_GRANTED)?.toSet() ?: emptySet()
                    HealthConnectClient.grant(granted)
                    return granted
                }
            }
    }
}
