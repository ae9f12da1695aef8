/*
 * Runs as a WorkManager job that makes sure a Firebase user exists, uploads locally stored daily
 * step counts and compares the installed app version with a published one. Without a current user
 * it signs in anonymously, starts an empty milestone and adds a welcome message to the user's
 * inbox. With a user it reads the user's milestone document, then fills one shared batch with
 * per-day walk and leaderboard entries and commits it. Results are shared through static fields on
 * MainActivity, and doWork reports success before any of these asynchronous tasks finish.
 */
package com.solrito.rewards.service

import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import app.data.AppRepository
import app.data.AppRepository.Companion.APPDATA
import app.data.AppRepository.Companion.MILESTONE
import app.data.AppRepository.Companion.dateFormat
import app.data.AppRepository.Companion.displayedFormat
import app.data.AppRepository.Companion.today
import app.data.Message
import app.data.Milestone
import app.data.PublicData
import app.data.RankData
import app.data.WalkData
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.solrito.rewards.MainActivity
import com.solrito.rewards.StringRes
import com.solrito.rewards.dialog.ResultContinuation
import java.util.Date
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class OpenService(var context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Raw step-counter totals keyed by the day string from today(), written by WalkService on
     * every sensor reading.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.getString(StringRes.app_name), Context.MODE_PRIVATE)
    /**
     * Steps counted on each day, keyed the same way; these are the values sent to the walk and
     * leaderboard entries.
     */
    private val stepPreferences = context.getSharedPreferences("Steps", Context.MODE_PRIVATE)

    override fun doWork(): Result {

        val authUser = FirebaseAuth.getInstance().currentUser

        // The branches are exclusive, so a run that has to sign in uploads no walk data; uploads
        // start on the next run, once a user exists.
        if (authUser == null)
            signIn().addOnCompleteListener { onSignInComplete(this, it) }
        else {
            sendUpdate(StringRes.progress_start)
            MainActivity.myWalkData = createWalkData(0)
            // One batch is handed to whichever load callback fires, so every write for this run is
            // committed together in updateWalkData.
            val batch = FirebaseFirestore.getInstance().batch()
            val docRef = MILESTONE.document(authUser.uid)
            docRef.get()
                .addOnSuccessListener { onMilestoneLoaded(this, docRef, batch, authUser, it) }
                .addOnFailureListener { onMilestoneLoadFailed(batch, docRef, this, authUser, it) }
        }

        // The version check runs on every run, whichever sign-in branch was taken.
        APPDATA.get().addOnCompleteListener { checkAppVersion(this, it) }
        // Success is returned before any listener fires, so a failed task does not make
        // WorkManager retry the work.
        return Result.success()
    }

    /**
     * The toast is posted to the main looper and shows one second after the call.
     */
    private fun sendUpdate(stringId: Int) {
        Handler(Looper.getMainLooper()).postDelayed(
            { showToast(this, stringId) }, 1000
        )
    }

    private fun signIn(): Task<AuthResult> {
        // an anonymous user that is already signed in is returned as it is
        return FirebaseAuth.getInstance().signInAnonymously()
    }

    /**
     * Builds the entry for the day daysAgo days back: for daysAgo 2 both stores are read under
     * today(2), the entry is dated 2 × 86,400,000 ms before now, and a day with no stored value
     * reports 0.
     */
    private fun createWalkData(daysAgo: Int): WalkData {

        val totalSteps = preferences.getInt(today(daysAgo), 0)
        val steps = stepPreferences.getInt(today(daysAgo), 0)
        // 24L makes the product a Long; in Int arithmetic it would overflow from 25 days back,
        // since 25 × 86,400,000 exceeds Int.MAX_VALUE.
        val time = System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000
        return WalkData(
            displayedFormat.format(Date(time)),
            totalSteps, steps
        )
    }

    private fun createRankData(uid: String, daysAgo: Int): RankData {
        val steps = stepPreferences.getInt(today(daysAgo), 0)
        return RankData(
            uid,
            steps
        )
    }

    private fun sendWelcomeMessage(uid: String) {
        val message = Message(
            "Welcome to Rewards",
            "",
            true
        )
        // document() with no id makes Firestore generate a new id, so each call adds another inbox
        // message.
        val docRef = MILESTONE.document(uid).collection("Inbox").document()
        // ResultContinuation runs on the main thread after the write, and the welcome toast
        // appears only if the whole chain succeeds.
        docRef.set(message).continueWith(
            TaskExecutors.MAIN_THREAD,
            ResultContinuation(
                docRef
            )
        ).addOnCompleteListener { onWelcomeSent(this, it) }
    }

    private fun updateWalkData(
        docRef: DocumentReference,
        batch: WriteBatch,
        uid: String
    ) {
        // A milestone read from a document that does not exist is null, so nothing is written or
        // committed for that user on this run.
        if (MainActivity.myMilestone == null)
            Log.d("Milestone", "No document is found")
        else {
            // one entry for every calendar day from the day of the last upload to today
            val range: Int =
                ChronoUnit.DAYS.between(Instant.ofEpochMilli(MainActivity.myMilestone!!.postdate).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).toInt()
            // If the last upload was two calendar days ago, range is 2 and the loop writes today,
            // yesterday and the day before, so the day of the last upload is rewritten with its
            // final count.
            for (i in 0..range) {
                // Keys step back from now in 24-hour units, matching the offsets that
                // createWalkData and createRankData read.
                val key = dateFormat.format(System.currentTimeMillis() - i * 24L * 60 * 60 * 1000)
                val walkData = createWalkData(i)
                batch.set(docRef.collection("Walks").document(key), walkData)
                val rankData = createRankData(uid, i)
                // Each day's leaderboard holds one document per user, so resending a day replaces
                // that user's entry instead of adding one.
                batch.set(
                    FirebaseFirestore.getInstance().collection("Leaderboard").document(key).collection("WalkData").document(uid),
                    rankData
                )
            }
            // postdate moves to now only in the same commit as the entries, so a failed commit
            // keeps the old date and the next run resends the same days.
            batch.update(docRef, "postdate", System.currentTimeMillis())
            batch.commit().addOnCompleteListener(::logUpdateResult)
        }
    }

    companion object {
        private fun onSignInComplete(service: OpenService, task: Task<AuthResult>) {

            // The welcome message goes only to a user created by this sign-in; a failure is just
            // logged.
            if (task.isSuccessful && task.result.user != null) {
                MainActivity.myMilestone = Milestone()
                MainActivity.myWalkData = service.createWalkData(0)
                service.sendWelcomeMessage(task.result.user!!.uid)
            } else if (task.exception != null && task.exception!!.localizedMessage != null)
                Log.d("Milestone Login", task.exception!!.localizedMessage!!)
        }

        private fun onMilestoneLoaded(
            service: OpenService,
            docRef: DocumentReference,
            batch: WriteBatch,
            user: FirebaseUser,
            documentSnapshot: DocumentSnapshot
        ) {
            // toObject gives null when the document does not exist, which makes updateWalkData
            // skip the upload.
            MainActivity.myMilestone = documentSnapshot.toObject(Milestone::class.java)
            service.updateWalkData(docRef, batch, user.uid)
            // The new-message flag is true when adminMessage sorts after userMessage, and it is
            // posted only when both are set.
            if (MainActivity.myMilestone != null && MainActivity.myMilestone!!.adminMessage != null && MainActivity.myMilestone!!.userMessage != null)
                MainActivity.myLiveData.getNewMessage().postValue(
                    (MainActivity.myMilestone!!.adminMessage!! > MainActivity.myMilestone!!.userMessage!!)
                )
        }

        private fun onMilestoneLoadFailed(
            batch: WriteBatch,
            docRef: DocumentReference,
            service: OpenService,
            user: FirebaseUser,
            exception: Exception
        ) {
            // On a failed read only the postdate of an empty milestone is merged into the same
            // batch, so a missing document is recreated with the walk entries and a stored one
            // keeps its fields.
            MainActivity.myMilestone = Milestone()
            batch.set(docRef, MainActivity.myMilestone!!, SetOptions.mergeFields("postdate"))
            service.updateWalkData(docRef, batch, user.uid)
        }

        private fun onWelcomeSent(service: OpenService, task: Task<*>) {
            if (task.isSuccessful) {
                Toast.makeText(service.context, "Welcome to Rewards", Toast.LENGTH_SHORT).show()
            }
        }

        private fun checkAppVersion(service: OpenService, task: Task<DocumentSnapshot>) {
            if (task.isSuccessful && task.result != null) {
                // PUBLICDATA is replaced on every successful read, and it becomes null when the
                // document is absent.
                AppRepository.PUBLICDATA = task.result.toObject(PublicData::class.java)
                if (AppRepository.PUBLICDATA == null)
                    Log.d("Milestone", "No document has been found.")
                else
                    try {
                        val packageInfo = service.context.packageManager.getPackageInfo(
                            service.context.packageName,
                            PackageManager.GET_ACTIVITIES
                        )
                        // From API 28 the long version code is read and narrowed to Int; older
                        // releases read the Int field directly.
                        val version =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageInfoCompat.getLongVersionCode(packageInfo)
                                .toInt() else packageInfo.versionCode

                        // The update toast appears only when the published version is strictly
                        // higher than the installed one.
                        if (version < AppRepository.PUBLICDATA!!.version)
                            service.sendUpdate(StringRes.progress_available)
                    } catch (ex: PackageManager.NameNotFoundException) {
                        throw RuntimeException(ex)
                    }
            }
        }

        /**
         * Receives the commit result of updateWalkData and only logs it.
         */
        private fun logUpdateResult(task: Task<Void>) {
            if (task.isSuccessful) {
                Log.d("Milestone", "Milestone is updated successfully")
            } else if (task.exception != null && task.exception!!.localizedMessage != null)
                Log.d("Milestone", task.exception!!.localizedMessage!!)
        }

        private fun showToast(service: OpenService, stringId: Int) {
            Toast.makeText(service.context, stringId, Toast.LENGTH_SHORT).show()
        }
    }

}
