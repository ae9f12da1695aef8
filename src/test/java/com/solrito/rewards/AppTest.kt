package com.solrito.rewards

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrito.rewards.dialog.AdsDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import app.data.AppRepository
import app.data.Milestone
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.android.billingclient.api.PlayStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Each test starts with empty services, no user and a WorkManager that runs work as it comes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /** The activity that startApp started last. */
    lateinit var started: ActivityController<MainActivity>

    @Before
    fun resetServices() {
        // Drops the local Firestore cache, so no data survives from an earlier test.
        db.clearPersistence()
        FirebaseAuth.getInstance().signOut()
        // These static caches outlive a single test and are reset here.
        MainActivity.myMilestone = null
        MainActivity.myWalkData = null
        AppRepository.PUBLICDATA = null
        PlayStore.available = true
        PlayStore.consumeWorks = true
        // WorkManager keeps its instance in these static fields. Clearing them by reflection lets
        // initialize run again, since it throws once an instance exists.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The executor runs each task on the calling thread, so work runs as it is enqueued.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    }

    /** Runs what is posted to the main thread, and the work enqueued, until all is done. */
    fun idle() {
        val pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        // Gives up after 100 rounds, about 50 seconds of looper time, rather than hang.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (WorkManager.getInstance(app).getWorkInfos(pending).get().isEmpty()) {
                // One last idle runs what the finished work posted back to the main thread.
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            // A real wait for work still running on other threads.
            Thread.sleep(10)
        }
    }

    /** Starts the app as its launcher does (welcome already seen unless version is 0) and lets its start work end. */
    fun startApp(version: Int = 1): MainActivity {
        // commit, not apply, so the version is written before the activity reads it.
        app.prefs().edit().putInt("version", version).commit()
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Two more seconds of looper time for tasks the start delays.
        later(2)
        return started.get()
    }

    fun MainActivity.openTab(item: Int) {
        findViewById<BottomNavigationView>(R.id.main_navigationView).selectedItemId = item
        idle()
    }

    /** A user signed in with a Google account, and the milestone the app loaded for it. */
    fun signInWithGoogle(milestone: Milestone? = Milestone()): FirebaseUser {
        val auth = FirebaseAuth.getInstance()
        val user = auth.signInAnonymously().result.user!!
        user.linkWithCredential(GoogleAuthProvider.getCredential("token-" + user.uid, null))
        if (milestone != null) {
            // Stores the milestone and caches the same object, as the app holds it after loading.
            AppRepository.MILESTONE.document(user.uid).set(milestone)
            MainActivity.myMilestone = milestone
        }
        return user
    }

    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The device is on Wi-Fi, or on no network at all. */
    fun connect(online: Boolean = true) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Offline means no default network and no network info.
        if (!online) return shadowOf(manager).setDefaultNetworkActive(false).also { shadowOf(manager).setActiveNetworkInfo(null) }
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The row at position, laid out as on a phone screen. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        // Without measure and layout no holder exists. 1080 by 4000 px leaves room for the row
        // once it is scrolled to.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Watches the rewarded ad that an AdsDialog offers, to its end. */
    fun FragmentActivity.watchRewardedAd() {
        idle()
        // single() fails unless exactly one ad dialog is showing.
        val ads = supportFragmentManager.fragments.filterIsInstance<AdsDialog>().single()
        ads.requireView().findViewById<View>(R.id.ads_actionButton).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Context.prefs() = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
}
