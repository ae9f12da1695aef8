/*
 * Home screen that shows the user's name, today's step count and the mission buttons, and sends
 * every tap through one onClick dispatch on view id. Step counting runs as a unique WorkManager
 * job. It starts in onStart when activity-recognition permission is already held, or from the
 * permission result after the step view asks for it. The step view takes counts from the shared
 * todaySteps LiveData, and on tap from the "Steps" preferences entry for today. Daily check-in
 * reads the milestone held in MainActivity, waits for a NetworkDialog, calls
 * AppRepository.getRandomDirects, and on the normal path writes to Firestore in one batch before
 * copying the date into the in-memory list. onResume decides from the login state which buttons
 * are visible.
 */
package com.solrito.rewards.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.solrito.rewards.HealthConnectActivity
import com.solrito.rewards.MainActivity
import com.solrito.rewards.PlayActivity
import com.solrito.rewards.R
import com.solrito.rewards.dialog.DismissNameListener
import com.solrito.rewards.dialog.LoginDialog
import com.solrito.rewards.dialog.NetworkDialog
import com.solrito.rewards.dialog.ReadyListener
import com.solrito.rewards.dialog.ReferralDialog
import com.solrito.rewards.service.WalkService
import com.solrito.rewards.views.StepView
import app.data.AppRepository
import app.data.AttendanceCallback
import app.rewards.dialog.ChallengeBoardDialog
import app.rewards.dialog.HistoryDialog

/**
 * The fragment is its own click listener, so every view wired in onViewCreated needs a matching
 * branch in onClick.
 */
class HomeFragment : Fragment(R.layout.fragment_home), View.OnClickListener {

    private lateinit var userView: AppCompatTextView
    /**
     * These five views are shown or hidden together, both in onResume and in the login callback.
     * They are assigned in onViewCreated, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loginButton: AppCompatButton
    lateinit var specialView: AppCompatTextView
    lateinit var challengeButton: AppCompatImageView
    lateinit var healthButton: AppCompatImageView
    lateinit var playButton: AppCompatImageView
    private lateinit var stepView: StepView
    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the fragment reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) {
        onPermissionResult(it)
    }

    /**
     * The non-null assertion expects todaySteps to emit only counts; a null emission throws
     * NullPointerException.
     */
    private fun updateStepView(steps: Int?) {
        stepView.update(steps!!)
    }

    /**
     * A grant starts the worker straight away instead of waiting for the next onStart. A denial
     * only shows a toast and leaves the step view unchanged.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            stepping(requireContext())
        } else Toast.makeText(
            context,
            "Permission is required for tracking steps", Toast.LENGTH_SHORT).show()
    }

    private fun stepping(context: Context) {
        val manager = WorkManager.getInstance(context)
        val request = listOf(OneTimeWorkRequestBuilder<WalkService>().build())
        // With KEEP, a request is dropped while an unfinished job named "Walk Service" exists, so
        // calls from both onStart and the permission result never run two workers at once.
        manager.enqueueUniqueWork("Walk Service", ExistingWorkPolicy.KEEP, request)
    }

    override fun onClick(v: View) {
        val context = v.context
        when (v.id) {
            R.id.mission_checkButton -> {
                val milestone = MainActivity.myMilestone
                // A null milestone or a null list means the data has not loaded yet, so no
                // check-in is tried.
                if (milestone == null || milestone.unclaimedAttendances2 == null)
                    Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                else {
                    val time = System.currentTimeMillis()
                    // The date string is later parsed with toInt, so the format has to produce
                    // digits only or NumberFormatException is thrown.
                    val date = AppRepository.dateFormat.format(time)
                    val start = milestone.joinDate.toInt()
                    val list = milestone.unclaimedAttendances2!!
                    // All three branches make the same repository call and differ only in what
                    // success does. The branches are checked in order, so a date already in the
                    // list never reaches the date-range check.
                    when {
                        list.contains(date) -> {
                            NetworkDialog(object : ReadyListener {
                                // The repository call is started and the dialog is dismissed right
                                // away, without waiting for the callback.
                                override fun onReady(dialog: NetworkDialog) {
                                    AppRepository.getRandomDirects(context, object : AttendanceCallback {
                                        override fun onFailed() {
                                            Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                                        }

                                        override fun onSuccess() {
                                            Toast.makeText(context, context.getString(R.string.attendance), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                    dialog.dismiss()
                                }
                            }).show(parentFragmentManager, "Check In")
                        }
                        // a date before the join date or before 2024234 is not accepted for check-in
                        date.toInt() < start || date.toInt() < 2024234
                        -> {
                            NetworkDialog(object : ReadyListener {
                                override fun onReady(dialog: NetworkDialog) {
                                    AppRepository.getRandomDirects(context, object : AttendanceCallback {
                                        override fun onFailed() {
                                            Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                                        }

                                        override fun onSuccess() {
                                            Toast.makeText(context, context.getString(R.string.cheat_date), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                    dialog.dismiss()
                                }
                            }).show(parentFragmentManager, "Check In")
                        }
                        else -> {
                            // This is the only branch that records attendance, and only after
                            // getRandomDirects reports success.
                            NetworkDialog(object : ReadyListener {
                                override fun onReady(dialog: NetworkDialog) {
                                    AppRepository.getRandomDirects(context, object : AttendanceCallback {
                                        override fun onFailed() {
                                            Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                                        }

                                        override fun onSuccess() {
                                            // The date captured at click time is passed on, so a
                                            // request that finishes after midnight still records
                                            // the day that was tapped.
                                            onCheckInComplete(date, context)
                                        }
                                    })
                                    dialog.dismiss()
                                }
                            }).show(parentFragmentManager, "Check In")
                        }
                    }
                }
            }
            R.id.mission_historyButton -> HistoryDialog().show(parentFragmentManager, "History")
            R.id.mission_challengeButton -> ChallengeBoardDialog().show(parentFragmentManager, "Leaderboard")
            R.id.mission_inviteButton -> ReferralDialog().show(parentFragmentManager, "Referral Program")
            // onResume hides Play and Health for guests, so these branches run only after a
            // non-anonymous sign-in.
            R.id.mission_playButton -> startActivity(Intent(context, PlayActivity::class.java))
            R.id.mission_healthButton -> startActivity(Intent(context, HealthConnectActivity::class.java))
            // The callback applies the signed-in visibility but does not set userView. The name
            // appears on the next onResume.
            R.id.mission_loginButton -> LoginDialog(object : DismissNameListener {
                override fun onDismiss(username: String) {
                    Toast.makeText(context, "Welcome $username", Toast.LENGTH_SHORT).show()
                    loginButton.visibility = View.GONE
                    specialView.visibility = View.VISIBLE
                    challengeButton.visibility = View.VISIBLE
                    playButton.visibility = View.VISIBLE
                    healthButton.visibility = View.VISIBLE
                }
            }).show(parentFragmentManager, "Login Dialog")
            R.id.home_stepView -> {
                // ACTIVITY_RECOGNITION is a runtime permission only from Android Q. On older
                // devices the else branch reads the stored count directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) !=
                    PERMISSION_GRANTED) {
                    permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                } else {
                    val prefs = requireContext().getSharedPreferences("Steps", Context.MODE_PRIVATE)
                    // The key is today's date from AppRepository.today(0), and the default is 0,
                    // so a day with no stored entry shows 0 steps.
                    val steps = prefs.getInt(AppRepository.today(0), 0)
                    stepView.update(steps)
                    Toast.makeText(context, "Data refreshed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Anonymous or signed-out users get only a toast. Both writes sit in one batch, so either both
     * are saved or neither is.
     */
    private fun onCheckInComplete(date: String, context: Context) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null && !user.isAnonymous) {
            val batch = FirebaseFirestore.getInstance().batch()
            batch.update(
                AppRepository.MILESTONE.document(user.uid),
                "unclaimedAttendances2", FieldValue.arrayUnion(date))
            // The document id is today's key, so every user's check-ins for a day add to one
            // document.
            val review = FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0))
            // merge creates the document if it is missing. Increment adds on the server: two
            // check-ins in one day give 100.
            batch.set(review, hashMapOf("Attendance Points" to FieldValue.increment(50L)), SetOptions.merge())
            batch.commit().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The local list is updated only after the server confirms, so the next tap
                    // takes the already-checked-in branch. The line expects
                    // MainActivity.myMilestone to still be set.
                    MainActivity.myMilestone!!.unclaimedAttendances2!!.add(date)
                    Toast.makeText(context, "Check in successfully", Toast.LENGTH_SHORT).show()
                } else if (task.exception != null) {
                    // A failed commit shows no toast; it only reports the uid and the error
                    // message.
                    AppRepository.sendErrorReport(user.uid, task.exception!!.localizedMessage!!)
                }
            }
            return
        }
        Toast.makeText(context, "Linking with social media is required to unlock more rewards", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from another screen or dialog refreshes the name
        // and button visibility.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null && !user.isAnonymous) {
            val name = user.displayName
            // If the account has no display name, the app name is shown instead.
            if (name == null) userView.text = getString(R.string.app_name)
            else userView.text = name
            loginButton.visibility = View.GONE
            specialView.visibility = View.VISIBLE
            challengeButton.visibility = View.VISIBLE
            playButton.visibility = View.VISIBLE
            healthButton.visibility = View.VISIBLE
        } else {
            // Anonymous and signed-out users are both treated as guests.
            userView.text = getString(R.string.hello, "Rewards")
            loginButton.visibility = View.VISIBLE
            specialView.visibility = View.GONE
            challengeButton.visibility = View.GONE
            playButton.visibility = View.GONE
            healthButton.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // The worker starts here only if permission is already granted, or not needed below Android
        // Q; this method never asks for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || requireContext().checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
            == PERMISSION_GRANTED) stepping(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val adLayout = view.findViewById<FrameLayout>(R.id.home_adLayout)
        val adView = AdView(view.context)
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        // The anchored adaptive size takes a width in dp. screenWidthDp supplies the full screen
        // width for the current orientation.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(view.context, view.context.resources.configuration.screenWidthDp))

        val request = AdRequest.Builder().build()
        adView.loadAd(request)
        adLayout.addView(adView)

        // onResume runs after onViewCreated, so these fields are set before it reads them.
        userView = view.findViewById(R.id.home_userView)
        stepView = view.findViewById(R.id.home_stepView)
        stepView.setOnClickListener(this)

        specialView = view.findViewById(R.id.title_special)
        loginButton = view.findViewById(R.id.mission_loginButton)
        loginButton.setOnClickListener(this)
        challengeButton = view.findViewById(R.id.mission_challengeButton)
        challengeButton.setOnClickListener(this)
        playButton = view.findViewById(R.id.mission_playButton)
        playButton.setOnClickListener(this)
        healthButton = view.findViewById(R.id.mission_healthButton)
        healthButton.setOnClickListener(this)

        // These three buttons never change visibility, so they stay local variables.
        val checkButton = view.findViewById<AppCompatButton>(R.id.mission_checkButton)
        checkButton.setOnClickListener(this)
        val historyButton = view.findViewById<AppCompatButton>(R.id.mission_historyButton)
        historyButton.setOnClickListener(this)
        val inviteButton = view.findViewById<AppCompatButton>(R.id.mission_inviteButton)
        inviteButton.setOnClickListener(this)

        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so it
        // never updates a stepView from a destroyed view.
        MainActivity.myLiveData.todaySteps.observe(viewLifecycleOwner) { updateStepView(it) }
    }
}
