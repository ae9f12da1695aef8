// Stand-in for the Mobile Ads SDK's executors and log that MyApplication uses (the ad service is not
// here).
package com.google.android.gms.ads.internal.util

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AdExecutors {
    @JvmField val backgroundExecutor: Executor = Executors.newSingleThreadExecutor()
    @JvmField val secondaryExecutor: Executor = Executors.newSingleThreadExecutor()
}

object AdLog {
    @JvmStatic
    fun log(message: String) {
        Log.d("Ads", message)
    }

    @JvmStatic
    fun logException(message: String, error: Throwable) {
        Log.w("Ads", message, error)
    }
}
