// Stand-in for the Mobile Ads SDK's internal flags that MyApplication reads (the ad service is not
// here): each flag keeps its default, so initialisation runs on the calling thread.
package com.google.android.gms.internal.ads

import android.content.Context

class zzbcm(private val defaultValue: Any) {
    fun zze(): Any = defaultValue
}

object zzbcv {
    @JvmField val zzkN = zzbcm(false)

    @JvmStatic
    fun zza(context: Context) {
    }
}

object zzbep {
    @JvmField val zza = zzbcm(false)
    @JvmField val zzb = zzbcm(false)
}

class zzbph
