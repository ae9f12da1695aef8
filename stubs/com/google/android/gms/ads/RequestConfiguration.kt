// Stand-in for the Mobile Ads SDK's request configuration that MyApplication installs (the ad service
// is not here): it holds the test device ids.
package com.google.android.gms.ads

class RequestConfiguration(val testDeviceIds: List<String>)
