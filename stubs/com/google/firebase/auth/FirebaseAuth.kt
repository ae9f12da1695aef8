// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that is
// neither served by the registry nor reachable here. It keeps its users in memory: anonymous sign-in
// makes a new user; linking a Google or Facebook credential makes that user non-anonymous; signing in
// with a credential already linked gives its user, else a new one; sign-out clears the current user.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    private val linked = HashMap<String, FirebaseUser>()

    @get:Synchronized
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(this)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = linked.getOrPut(credential.key) { FirebaseUser(this).also { it.providers.add(credential.provider) } }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    @Synchronized
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        // Linking another credential of a provider this user already has succeeds here; Firebase
        // rejects it.
        if (linked[credential.key].let { it != null && it !== user }) {
            return Tasks.forException(FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already linked to another account."))
        }
        linked[credential.key] = user
        user.providers.add(credential.provider)
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

class FirebaseUser internal constructor(private val auth: FirebaseAuth) {
    internal val providers = mutableSetOf<String>()
    val uid: String = UUID.randomUUID().toString().replace("-", "").substring(0, 28)
    val isAnonymous: Boolean get() = providers.isEmpty()
    // Profile fields stay null even after linking, unlike real providers' users.
    val displayName: String? = null
    val email: String? = null
    val photoUrl: Uri? = null
    val phoneNumber: String? = null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(this, credential)
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String, token: String) {
    internal val key = "$provider:$token"
}

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken ?: accessToken!!)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}
