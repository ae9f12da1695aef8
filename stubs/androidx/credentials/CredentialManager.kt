// Stand-in for androidx.credentials' CredentialManager (the rest of androidx.credentials and googleid
// are the real libraries). The Google account behind sign-in is a service that is not here, and on
// Android 14 and later the library always hands requests to the system's credential service, which
// has no providers under Robolectric; so this stand-in answers for this device's one Google account
// with a Google ID token credential.
package androidx.credentials

import android.content.Context
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        private val account = UUID.randomUUID().toString()

        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            // Ignores the request and never throws GetCredentialException, unlike the library.
            override suspend fun getCredential(context: Context, request: GetCredentialRequest) = GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId("$account@gmail.example").setIdToken("id-token-$account").build()
            )
        }
    }
}
