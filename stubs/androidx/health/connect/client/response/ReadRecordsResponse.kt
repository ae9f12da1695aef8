// Part of the Health Connect stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.response

class ReadRecordsResponse<T : Any>(val records: List<T>)
