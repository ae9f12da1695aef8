// Part of the Health Connect stand-in (see ../HealthConnectClient.kt).
package androidx.health.connect.client.permission

import kotlin.reflect.KClass

object HealthPermission {
    @JvmStatic
    fun getReadPermission(recordType: KClass<*>) = "android.permission.health.READ_" +
        recordType.simpleName!!.removeSuffix("Record").replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()
}
