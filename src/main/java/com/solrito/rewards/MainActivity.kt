/*
 * Hosts the app's four main screens in a ViewPager2 that only the bottom navigation bar can move,
 * plus a chat button that opens the inbox and turns blue when the shared StepsViewModel reports a
 * new message. The companion object holds process-wide state: myMilestone, which ChallengeAdapter
 * reads and appends to, myWalkData, and the single StepsViewModel. Each onStart enqueues a
 * one-time OpenService work request and then either shows the first-run WelcomeDialog or registers
 * for notifications. On Android 13 and later, registration first needs the POST_NOTIFICATIONS
 * permission. It then fetches the Firebase messaging token, merges it into the user's Milestone
 * document, and stores it locally.
 */
package com.solrito.rewards

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.solrito.rewards.dialog.DismissListener
import com.solrito.rewards.dialog.WelcomeDialog
import com.solrito.rewards.fragment.AccountFragment
import com.solrito.rewards.fragment.HomeFragment
import com.solrito.rewards.fragment.NewsFragment
import com.solrito.rewards.fragment.StoreFragment
import com.solrito.rewards.service.OpenService
import app.data.AppRepository
import app.data.Milestone
import app.data.StepsViewModel
import app.data.WalkData
import app.rewards.dialog.InboxDialog

class MainActivity : AppCompatActivity(R.layout.activity_main) {
    companion object {
        /**
         * Starts null; ChallengeAdapter treats a null value as "no challenge claimed yet".
         */
        var myMilestone: Milestone? = null
        var myWalkData: WalkData? = null
        /**
         * One instance lives in the companion object, so it outlasts any single activity and is
         * shared by every observer.
         */
        val myLiveData: StepsViewModel = StepsViewModel()

        /**
         * The token is saved locally only after the Firestore write succeeds, so a failed upload
         * leaves the stored value different and the next onStart uploads it again.
         */
        private fun onTokenUpdateComplete(sharedPreferences: SharedPreferences, task: Task<String>, updateTask: Task<*>) {
            if (updateTask.isSuccessful) {
                val editor = sharedPreferences.edit()
                editor.putString("Notification", task.result)
                editor.apply()
            } else if (updateTask.exception != null) {
                Log.d("Milestone", updateTask.exception!!.localizedMessage!!)
            }
        }
    }

    /**
     * Assigned in onCreate, before onStart attaches the observer that calls updateChatIcon.
     */
    private lateinit var chatButton: AppCompatImageButton

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onPermissionResult(it) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        chatButton = findViewById(R.id.main_chatButton)
        chatButton.setOnClickListener { onChatClick() }

        val fragmentView = findViewById<ViewPager2>(R.id.main_fragmentView2)
        // Swiping is turned off, so pages change only through onNavigationItemSelected.
        fragmentView.isUserInputEnabled = false
        // Pages are 1 news, 2 store, 3 account, and anything else (0) home; the indices must match
        // the ones set in onNavigationItemSelected.
        fragmentView.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int) = when (position) {
                1 -> NewsFragment()
                2 -> StoreFragment()
                3 -> AccountFragment()
                else -> HomeFragment()
            }

            override fun getItemCount() = 4
        }

        findViewById<BottomNavigationView>(R.id.main_navigationView).setOnItemSelectedListener {
            onNavigationItemSelected(fragmentView, it)
        }
    }

    override fun onStart() {
        super.onStart()
        // A new one-time OpenService request is enqueued every time the activity starts, not only
        // on first launch.
        val workRequest = OneTimeWorkRequestBuilder<OpenService>().build()
        WorkManager.getInstance(this).enqueue(workRequest)
        myLiveData.getNewMessage().observe(this) { updateChatIcon(it) }

        // This is the same preferences file that onNotificationTokenComplete reads and writes the
        // "Notification" token in.
        val sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        // A missing key reads as 0, which means first run. It becomes 1 only when the welcome
        // dialog is dismissed, so the dialog returns on every start until then. Notification setup
        // waits for a later start.
        val version = sharedPreferences.getInt("version", 0)
        if (version < 1) {
            val welcome = WelcomeDialog(object : DismissListener{
                override fun onDismiss() {
                    val editor = sharedPreferences.edit()
                    editor.putInt("version", 1)
                    editor.apply()
                }
            })
            // Back presses and outside taps cannot close it, so the only way out is the dismissal
            // that stores version 1.
            welcome.isCancelable = false
            // One already shown, or restored after a rotation, stays and takes this listener.
            val shown = supportFragmentManager.findFragmentByTag("Welcome") as WelcomeDialog?
            if (shown == null) welcome.show(supportFragmentManager, "Welcome") else shown.listener = welcome.listener
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                registerNotificationToken()
            } else {
                // The user's answer arrives in onPermissionResult.
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } else registerNotificationToken()
    }

    private fun onChatClick() = InboxDialog().show(supportFragmentManager, "Inbox")

    /**
     * After a denial, no token is registered, and the next onStart launches the request again.
     */
    private fun onPermissionResult(isGranted: Boolean) = if (isGranted) registerNotificationToken()
        else Toast.makeText(this, "Permission is required for notification", Toast.LENGTH_SHORT).show()

    /**
     * Returning true marks the item selected; returning false for an unknown id leaves the current
     * selection unchanged.
     */
    private fun onNavigationItemSelected(fragmentView: ViewPager2, menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        if (itemId == R.id.navigation_home) {
            fragmentView.setCurrentItem(0)
            return true
        }
        if (itemId == R.id.navigation_news) {
            fragmentView.setCurrentItem(1)
            return true
        }
        if (itemId == R.id.navigation_store) {
            fragmentView.setCurrentItem(2)
            return true
        }
        if (itemId == R.id.navigation_account) {
            fragmentView.setCurrentItem(3)
            return true
        }
        return false
    }

    private fun updateChatIcon(isNewMessage: Boolean) {
        if (isNewMessage) chatButton.setImageResource(R.drawable.ic_chat_blue)
        else chatButton.setImageResource(R.drawable.ic_chat)
    }
    
    /**
     * The token is fetched asynchronously, and onNotificationTokenComplete handles the result.
     */
    private fun registerNotificationToken() {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        val task = firebaseMessaging.token
        task.addOnCompleteListener { onNotificationTokenComplete(task) }
    }

    private fun onNotificationTokenComplete(task: Task<String>) {
        if (task.isSuccessful) {
            val sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
            // The empty default makes the first fetched token always count as different, so it
            // gets uploaded.
            val token = sharedPreferences.getString("Notification", "")
            // Upload the token only when it differs from the stored one
            if (token != task.result)
                // Without a signed-in user nothing is written or stored. mergeFields("message")
                // creates the document if needed and touches only that field.
                FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
                    AppRepository.MILESTONE.document(firebaseUser.uid)
                        .set(hashMapOf<String, String?>(Pair("message", task.result)), SetOptions.mergeFields("message"))
                        .addOnCompleteListener { onTokenUpdateComplete(sharedPreferences, task, it) }
                }
        } else if (task.exception?.localizedMessage != null) {
            Log.d("Milestone", task.exception!!.localizedMessage!!)
        }
    }
}
