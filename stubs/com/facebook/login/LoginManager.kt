// Stand-in for the Facebook SDK's login manager (see com/facebook/Facebook.kt).
package com.facebook.login

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callback = callback
    }

    @Suppress("UNCHECKED_CAST")
    fun logInWithReadPermissions(fragment: Fragment, callbackManager: CallbackManager, permissions: Collection<String>) {
        // Unlike the SDK, which opens a login screen, this stub signs in at once and grants every
        // requested permission.
        val token = AccessToken.fresh()
        AccessToken.setCurrentAccessToken(token)
        val callback = (callbackManager as CallbackManagerImpl).callback as FacebookCallback<LoginResult>?
        Handler(Looper.getMainLooper()).post { callback?.onSuccess(LoginResult(token, permissions.toSet())) }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
