// Stand-in for the Mobile Ads SDK's start-up internals that MyApplication drives (the ad service is
// not here): the settings manager, its client, its flags and the task that completes initialisation.
package com.google.android.gms.ads.internal.client

import com.google.android.gms.ads.RequestConfiguration
import android.content.Context
import android.os.RemoteException
import com.google.android.gms.internal.ads.zzbcm
import com.google.android.gms.internal.ads.zzbph

class MobileAdsSettingManager private constructor() {
    @JvmField val lock = Any()
    @JvmField val managerLock = Any()
    @JvmField var initializing = false
    @JvmField var initialized = false
    @JvmField var client: AdsClient? = null
    @JvmField var requestConfiguration: RequestConfiguration? = null

    @Throws(RemoteException::class)
    fun loadClient(context: Context) {
        if (client == null) client = AdsClient()
    }

    fun completeInitialization(context: Context) {
        synchronized(lock) {
            initializing = false
            initialized = true
        }
    }

    companion object {
        private val instance = MobileAdsSettingManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class AdsClient {
    var settingsCallback: SettingsCallback? = null

    @Throws(RemoteException::class)
    fun zzs(callback: SettingsCallback) {
        settingsCallback = callback
    }

    @Throws(RemoteException::class)
    fun zzo(adapterCreator: zzbph) {
    }
}

class SettingsCallback(val manager: MobileAdsSettingManager)

class InitTask(private val manager: MobileAdsSettingManager, private val context: Context, private val mode: Int) : Runnable {
    override fun run() = manager.completeInitialization(context)
}

class AdsSettings private constructor() {
    @JvmField val flags = Flags()

    class Flags {
        fun zza(flag: zzbcm): Any = flag.zze()
    }

    companion object {
        @JvmField val instance = AdsSettings()
    }
}
