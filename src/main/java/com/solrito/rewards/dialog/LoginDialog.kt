/*
 * Shows a bottom-anchored sign-in sheet that turns a Google or Facebook sign-in into a Firebase
 * credential and passes it to linkWithCredential. The two buttons and the progress bar are shared
 * state: each attempt disables the buttons and shows the bar, and the failure paths restore them.
 * linkWithCredential first tries to attach the credential to the Firebase user who is already
 * signed in, and falls back to signing in with the credential if that fails. Either successful
 * branch reports a display name through loginListener.onDismiss and then closes the dialog.
 */
package com.solrito.rewards.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.firestore
import com.solrito.rewards.MainActivity
import com.solrito.rewards.R
import com.solrito.rewards.service.OpenService

import kotlinx.coroutines.launch

import app.data.AppRepository
import app.data.Milestone
import app.data.UserData

/**
 * Handles clicks for all three clickable views itself. loginListener receives one name when a
 * login branch succeeds, just before dismiss().
 */
class LoginDialog(private val loginListener: DismissNameListener) : DialogFragment(R.layout.dialog_login), View.OnClickListener {

    /**
     * These lateinit views are assigned in onViewCreated. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var facebookButton: AppCompatButton
    /**
     * Stays null until the first Facebook click creates it, so the login callback below is
     * registered only once per dialog instance.
     */
    private var facebookManager: CallbackManager? = null
    lateinit var googleButton: AppCompatButton
    lateinit var progressBar: ProgressBar

    init {
        // Runs in the constructor, before any dialog exists, so the no-title style and FloatScreen
        // theme are in place when the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.FloatScreen)
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only once the dialog is started, so gravity, full-width layout
        // and animations are set here rather than in init.
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window!!.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        googleButton = view.findViewById(R.id.login_googleButton)
        googleButton.setOnClickListener(this)
        facebookButton = view.findViewById(R.id.login_facebookButton)
        facebookButton.setOnClickListener(this)
        progressBar = view.findViewById(R.id.login_progressBar)
        view.findViewById<AppCompatTextView>(R.id.login_privacyButton).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val context = view.context
        when(view.id) {
            R.id.login_googleButton -> {
                // The web client id string resource names the backend that the returned Google ID
                // token is issued for.
                val googleIdOption = GetSignInWithGoogleOption.Builder(context.getString(R.string.default_web_client_id)).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
                val credentialManager = CredentialManager.create(context)
                // lifecycleScope cancels this coroutine when the fragment is destroyed, so an
                // abandoned picker does not call back into a dead dialog.
                lifecycleScope.launch {
                    // A cancelled picker or a device without an account restores the buttons.
                    try {
                        val credentialResponse = credentialManager.getCredential(context!!, request)
                        // Unpacks the credential's data bundle into a Google ID token. The null
                        // second argument means no access token is passed to Firebase.
                        val googleTokenCredential = GoogleIdTokenCredential.createFrom(credentialResponse.credential.data)
                        val googleCredential = GoogleAuthProvider.getCredential(googleTokenCredential.idToken, null)
                        linkWithCredential(context!!, googleCredential)
                    } catch (e: GetCredentialException) {
                        googleButton.isEnabled = true
                        facebookButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                }
                // Disabling the buttons stops a second tap from starting a parallel request. The
                // catch block, or a failure path in linkWithCredential, re-enables them.
                googleButton.isEnabled = false
                facebookButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
            }
            R.id.login_facebookButton -> {
                if(facebookManager == null) {
                    facebookManager = CallbackManager.Factory.create()
                    val loginManager = LoginManager.getInstance()
                    loginManager.registerCallback(facebookManager, object :
                        FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            context.let {
                                val credential = FacebookAuthProvider.getCredential(result.accessToken.token)
                                linkWithCredential(context!!, credential)
                            }
                        }

                        override fun onCancel() {
                            googleButton.isEnabled = true
                            facebookButton.isEnabled = true
                            progressBar.visibility = View.GONE
                        }

                        override fun onError(error: FacebookException) {
                            error.message?.let { message ->
                                Log.d("Authentication", message)
                            }
                            googleButton.isEnabled = true
                            facebookButton.isEnabled = true
                            progressBar.visibility = View.GONE
                        }
                    })
                }
                // A cached Facebook token that has not expired skips the Facebook login UI and
                // goes straight to Firebase. An absent or expired token starts the login flow,
                // whose outcome arrives in the callback registered above.
                val accessToken: AccessToken? = AccessToken.getCurrentAccessToken()
                val isLoggedIn: Boolean = accessToken != null && !accessToken.isExpired
                when (isLoggedIn) {
                    true -> {
                        val credential = FacebookAuthProvider.getCredential(accessToken!!.token)
                        linkWithCredential(context!!, credential)
                    }
                    false -> {
                        val loginManager = LoginManager.getInstance()
                        // Requests only the public profile and email read permissions. Any result
                        // is routed through facebookManager to onSuccess, onCancel or onError.
                        loginManager.logInWithReadPermissions(this, facebookManager!!, listOf("public_profile", "email"))
                    }
                }
                googleButton.isEnabled = false
                facebookButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
            }
            R.id.login_privacyButton -> {
                // Opens the privacy page in whatever app handles ACTION_VIEW for this URI.
                val url = "https://site.example/privacy"
                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.setData(Uri.parse(url))
                startActivity(openIntent)
            }
        }
    }

    /**
     * Tries to upgrade the current Firebase user with the new credential, keeping the uid. If that
     * fails, it signs in as the credential's own account instead. Every outcome either reports a
     * name and dismisses the dialog, or restores the buttons.
     */
    fun linkWithCredential(context: Context, credential: AuthCredential) {
        val myCurrentUser = Firebase.auth.currentUser
        // Without a signed-in user there is nothing to link to, so the attempt ends here and the
        // buttons come back.
        if(myCurrentUser == null) {
            Toast.makeText(context,"Unable to login", Toast.LENGTH_SHORT).show()
            googleButton.isEnabled = true
            facebookButton.isEnabled = true
            progressBar.visibility = View.GONE
            return
        }
        // A failed task and a successful task without a user are both treated as failures and take
        // the sign-in fallback.
        myCurrentUser.linkWithCredential(credential).addOnCompleteListener { task ->
            if(!task.isSuccessful || task.result.user == null) {
                // Linking failed: sign in with the credential and move the previous user's data
                val uid = myCurrentUser.uid
                // Linking fails when, for example, the credential already belongs to another
                // account. uid was captured above because a successful sign-in replaces
                // currentUser.
                Firebase.auth.signInWithCredential(credential).addOnCompleteListener { signInTask ->
                    if(signInTask.isSuccessful && signInTask.result.user != null) {
                        val signedInUser = signInTask.result.user
                        if(signedInUser == null) {
                            Toast.makeText(context, "Unable to login", Toast.LENGTH_SHORT).show()
                        }
                        else {
                            // Writes the string "userdata" into a field named after the previous
                            // uid on the signed-in user's Userdata document. update fails if that
                            // document does not exist, and the failure only produces an error
                            // report.
                            Firebase.firestore
                                .collection("Userdata")
                                .document(signedInUser.uid)
                                .update(FieldPath.of(uid), "userdata")
                                .addOnCompleteListener { updateTask ->
                                    if(updateTask.isSuccessful) {
                                        Log.d("Milestone", "Userdata has been updated successfully")
                                    }
                                    else if(updateTask.exception != null) {
                                        AppRepository.sendErrorReport(signedInUser.uid, updateTask.exception!!.localizedMessage!!)
                                    }
                                }
                            // Queues one unconstrained run of OpenService without waiting for the
                            // Firestore update above.
                            val openRequest = OneTimeWorkRequest.Builder(OpenService::class.java).build()
                            WorkManager.getInstance(context).enqueue(openRequest)
                            // An absent or empty display name falls back to the first ten
                            // characters of the uid. For example, a uid of "abcdefghijklmnop"
                            // gives "abcdefghij".
                            if(signedInUser.displayName == null || TextUtils.isEmpty(signedInUser.displayName)) {
                                val nickname = signedInUser.uid.substring(0,10)
                                loginListener.onDismiss(nickname)
                            }
                            else {
                                loginListener.onDismiss(signedInUser.displayName!!)
                            }
                            // Dismisses immediately. The Firestore update still completes in the
                            // background.
                            dismiss()
                        }
                    }
                    else {
                        // The else branch covers both a failed sign-in and a successful one that
                        // returned no user.
                        Toast.makeText(this@LoginDialog.context, "Unable to login", Toast.LENGTH_SHORT).show()
                        googleButton.isEnabled = true
                        facebookButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                }
            }
            else {
                // The null check returns from the listener lambda only, not from
                // linkWithCredential.
                val linkedUser = task.result.user
                linkedUser ?: kotlin.run {
                    Toast.makeText(context, "Unable to login", Toast.LENGTH_SHORT).show()
                    googleButton.isEnabled = true
                    facebookButton.isEnabled = true
                    progressBar.visibility = View.GONE
                    return@addOnCompleteListener
                }
                val firebaseDb = Firebase.firestore
                val registerRequest = firebaseDb.batch()
                // Missing profile values get defaults: the name falls back to the uid, email and
                // photo URL become empty strings, and the phone list holds one number or none.
                val userData = UserData(uid = linkedUser.uid,
                    name = linkedUser.displayName ?: linkedUser.uid,
                    email = linkedUser.email ?: "",
                    photoUrl = linkedUser.photoUrl?.toString() ?: "",
                    phoneNumbers = if (linkedUser.phoneNumber != null) ArrayList(setOf(linkedUser.phoneNumber!!)) else ArrayList(),
                )
                val userRequest = firebaseDb.collection("Userdata")
                // set replaces the whole Userdata document, but nothing is written until the batch
                // is committed below.
                registerRequest.set(userRequest.document(linkedUser.uid), userData)
                // The milestone read runs alongside the commit, so MainActivity.myMilestone may be
                // assigned before or after the dialog closes. toObject returns null for a missing
                // document, so myMilestone can be null. A failed read stores a default
                // Milestone().
                AppRepository.MILESTONE.document(linkedUser.uid).get().addOnCompleteListener { milestoneTask ->
                    if(milestoneTask.isSuccessful && milestoneTask.result != null) {
                        val resultantMilestone = milestoneTask.result.toObject(Milestone::class.java)
                        MainActivity.myMilestone = resultantMilestone
                    }
                    else {
                        MainActivity.myMilestone = Milestone()
                    }
                }
                // Only a committed profile reports the name and dismisses. A failed commit keeps
                // the dialog open with the buttons re-enabled.
                registerRequest.commit().addOnCompleteListener { registerTask ->
                    if(registerTask.isSuccessful) {
                        if(linkedUser.displayName == null || TextUtils.isEmpty(linkedUser.displayName)) {
                            val nickname = linkedUser.uid.substring(0,10)
                            loginListener.onDismiss(nickname)
                        }
                        else {
                            loginListener.onDismiss(linkedUser.displayName!!)
                        }
                        dismiss()
                    }
                    else {
                        // If the exception has no message, the report text becomes the string
                        // "null" through toString on a null value.
                        AppRepository.sendErrorReport(linkedUser.uid, registerTask.exception?.localizedMessage.toString())
                        googleButton.isEnabled = true
                        facebookButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }
    }

}
