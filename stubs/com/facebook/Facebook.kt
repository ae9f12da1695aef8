// Stand-in for the Facebook SDK's login (com.facebook.android:facebook-login), a sign-in service that
// is not here: a login answers with a fresh access token through the registered callback.
package com.facebook

import java.util.Date
import java.util.UUID

class AccessToken(val token: String, val expires: Date) {
    val isExpired: Boolean get() = Date().after(expires)

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }

        // Tokens are random strings made here, not issued by Facebook's servers.
        internal fun fresh() = AccessToken(UUID.randomUUID().toString(), Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000))
    }
}

interface CallbackManager {
    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    var callback: FacebookCallback<*>? = null
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)
