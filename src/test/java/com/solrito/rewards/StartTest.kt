/*
 * Drives the app's start path under Robolectric on the AppTest base: the main activity's tabs and
 * buttons, the first-start welcome with its activity-recognition request, the notification token,
 * incoming messages, the OpenService worker and the step counter. Each test seeds state through
 * the base's database, preference and sign-in helpers, then drives the app. It drains the main
 * looper with idle so that posted work and fragment commits have run. It then reads the outcome
 * back from that database, the preferences, Robolectric shadows and MainActivity's static fields.
 */
package com.solrito.rewards

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.data.AppRepository
import app.data.Message
import app.data.Milestone
import app.data.PublicData
import app.rewards.dialog.InboxDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.solrito.rewards.dialog.WelcomeDialog
import com.solrito.rewards.fragment.AccountFragment
import com.solrito.rewards.fragment.HomeFragment
import com.solrito.rewards.fragment.NewsFragment
import com.solrito.rewards.fragment.StoreFragment
import com.solrito.rewards.service.MessageServices
import com.solrito.rewards.service.OpenService
import com.solrito.rewards.service.WalkService
import com.solrito.rewards.views.StepView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.LocalDate
import java.time.ZoneId

class StartTest : AppTest() {
    @Test
    fun opensOnHomeAndEachTabFromTheNavigation() {
        val activity = startApp()
        val pager = activity.findViewById<ViewPager2>(R.id.main_fragmentView2)
        // At start only the home page's fragment exists, so single() fails if the pager or a
        // dialog has added another.
        assertTrue(activity.supportFragmentManager.fragments.single() is HomeFragment)
        val tabs = listOf(R.id.navigation_news to NewsFragment::class.java, R.id.navigation_store to StoreFragment::class.java,
            R.id.navigation_account to AccountFragment::class.java, R.id.navigation_home to HomeFragment::class.java)
        // Tabs are visited as news, store, account, then home, so every switch moves the pager, to
        // items 1, 2, 3 and 0. ViewPager2's fragment adapter tags each page's fragment "f" plus
        // its position.
        for ((index, tab) in listOf(1, 2, 3, 0).zip(tabs)) {
            activity.openTab(tab.first)
            assertEquals(index, pager.currentItem)
            assertTrue(activity.supportFragmentManager.findFragmentByTag("f$index")!!.javaClass == tab.second)
        }
        activity.findViewById<View>(R.id.main_chatButton).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Inbox") is InboxDialog)
        activity.findViewById<View>(R.id.mission_playButton).performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees only what the
        // health button started.
        assertEquals(PlayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.mission_healthButton).performClick()
        assertEquals(HealthConnectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstStartWelcomesUntilActivityRecognitionIsGranted() {
        // Starting with stored version 0 makes this a first start; after the grant the stored
        // version must read 1.
        startApp(version = 0)
        // A rotation and a return to the app keep the one welcome dialog.
        started.recreate()
        started.pause().stop().start().resume()
        idle()
        val activity = started.get()
        // single() fails if the recreation or the stop and restart left a second WelcomeDialog.
        val welcome = activity.supportFragmentManager.fragments.filterIsInstance<WelcomeDialog>().single()
        val pages = welcome.requireView().findViewById<RecyclerView>(R.id.welcome_feature)
        // scrollToPosition only records the target, so the list is measured and laid out by hand
        // to bind the holder at position 3. Without this, findViewHolderForAdapterPosition returns
        // null.
        pages.scrollToPosition(3)
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        pages.layout(0, 0, 1080, 1920)
        pages.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.feature_actionButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, request.requestedPermissions.single())
        // Robolectric does not answer the request by itself, so the permission is granted on the
        // shadow application and the result is delivered to the activity directly, as the system
        // dialog would.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(1, app.prefs().getInt("version", 0))
        assertNull(activity.supportFragmentManager.findFragmentByTag("Welcome"))
        // A fresh MainActivity after the stored version became 1 must not show the welcome again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(again.supportFragmentManager.findFragmentByTag("Welcome"))
    }

    @Test
    fun notificationTokenIsUploadedAndMessagesBecomeNotifications() {
        // Posting notifications needs this permission on Android 13 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val user = signInWithGoogle()
        startApp()
        // startApp must have stored the current messaging token both in the user's Milestones
        // document, under the message field, and in the Notification preference.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, db.document("Milestones/${user.uid}").get().result.getString("message"))
        assertEquals(token, app.prefs().getString("Notification", ""))

        val service = Robolectric.setupService(MessageServices::class.java)
        // RemoteMessage reads the notification body from the gcm.notification.body key of its
        // bundle, so this message carries a notification with that text.
        service.onMessageReceived(RemoteMessage(bundleOf("gcm.notification.body" to "Your voucher is ready")))
        service.onNewToken("renewed")
        idle()
        // single() also proves that the one message produced exactly one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your voucher is ready", shadowOf(notification).contentText)
        assertEquals("renewed", db.document("Milestones/${user.uid}").get().result.getString("message"))
        assertEquals("renewed", app.prefs().getString("Notification", ""))
    }

    @Test
    fun openServiceSignsInANewUserWithAWelcomeMessage() {
        // Enqueued with nobody signed in, the worker must sign in anonymously, put one welcome
        // message in the new user's Inbox and load MainActivity.myMilestone.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<OpenService>().build())
        idle()
        val user = FirebaseAuth.getInstance().currentUser!!
        assertTrue(user.isAnonymous)
        val inbox = AppRepository.MILESTONE.document(user.uid).collection("Inbox").get().result
        assertEquals("Welcome to Rewards", inbox.single().toObject(Message::class.java).description)
        assertNotNull(MainActivity.myMilestone)
    }

    @Test
    fun openServiceUploadsEachDaySinceTheLastUploadAndChecksMessagesAndVersion() {
        val user = FirebaseAuth.getInstance().signInAnonymously().result.user!!
        val day = 24L * 60 * 60 * 1000
        // A postdate of 2 days and 1 s ago puts today, yesterday and the day before after the last
        // upload, so three Walks documents are expected. adminMessage 2 above userMessage 1 must
        // set the new-message flag, and stored version 2 must bring the progress_available toast.
        AppRepository.MILESTONE.document(user.uid).set(Milestone(postdate = System.currentTimeMillis() - 2 * day - 1000, adminMessage = 2, userMessage = 1))
        AppRepository.APPDATA.set(PublicData(version = 2))
        // The steps for day offset n are 1000 × (n + 1): 1000 for today, 2000 for yesterday and
        // 3000 for two days ago.
        val steps = app.getSharedPreferences("Steps", Context.MODE_PRIVATE).edit()
        (0..2).forEach { steps.putInt(AppRepository.today(it), 1000 * (it + 1)) }
        steps.commit()
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<OpenService>().build())
        idle()
        // The expected Walks ids and Leaderboard keys are dateFormat of now minus 0, 1 and 2 days,
        // the same days as the offsets given to today above.
        val keys = (0..2).map { AppRepository.dateFormat.format(System.currentTimeMillis() - it * day) }
        val walks = AppRepository.MILESTONE.document(user.uid).collection("Walks").get().result
        assertEquals(keys.sorted(), walks.map { it.id }.sorted())
        keys.forEachIndexed { i, key ->
            assertEquals(1000L * (i + 1), db.document("Leaderboard/$key/WalkData/${user.uid}").get().result.getLong("steps"))
        }
        // After the upload, postdate must lie within the last day.
        assertTrue(db.document("Milestones/${user.uid}").get().result.getLong("postdate")!! > System.currentTimeMillis() - day)
        assertEquals(true, MainActivity.myLiveData.getNewMessage().value)
        later(1)
        assertEquals(app.getString(R.string.progress_available), toast())

        // Last upload late yesterday, less than a day ago: yesterday is sent again with its later steps.
        val lateYesterday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 60_000
        AppRepository.MILESTONE.document(user.uid).update("postdate", lateYesterday)
        steps.putInt(AppRepository.today(1), 2500).commit()
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<OpenService>().build())
        idle()
        // Only yesterday's Leaderboard entry is checked again, and it must have moved from 2000 to
        // 2500.
        assertEquals(2500L, db.document("Leaderboard/${keys[1]}/WalkData/${user.uid}").get().result.getLong("steps"))
    }

    @Test
    fun stepCounterEventsBecomeTodaysStepsOnHome() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val manager = app.getSystemService(SensorManager::class.java)
        // A step-counter sensor is added to the shadow SensorManager before start so that the app
        // finds one to listen to.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(manager).addSensor(sensor)
        val activity = startApp()
        val stepView = activity.findViewById<StepView>(R.id.home_stepView)
        // Sends one counter event carrying the running total, as a step counter reports cumulative
        // steps, then drains the looper.
        fun walk(total: Float) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).build())
            idle()
        }
        // Another run of the walk worker replaces the listener of the last one.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<WalkService>().build())
        idle()
        // One listener after the second worker run means each event below is counted once.
        assertEquals(1, shadowOf(manager).listeners.size)
        walk(10000f)
        // The first reading, 10000, is stored under today(1) as the baseline. The reading 12500
        // then shows 12500 − 10000 = 2500 steps.
        assertEquals(10000, app.prefs().getInt(AppRepository.today(1), 0))
        walk(12500f)
        assertEquals("2500 steps", stepView.text.toString())
        // The counter restarts (a reboot): today's steps stay and the baseline moves under the new count.
        walk(300f)
        assertEquals("2500 steps", stepView.text.toString())
        // After the reading of 300, the baseline becomes 300 − 2500 = −2200, so the reading of 400
        // shows 400 + 2200 = 2600.
        assertEquals(300 - 2500, app.prefs().getInt(AppRepository.today(1), 0))
        walk(400f)
        assertEquals("2600 steps", stepView.text.toString())

        // Clicking the step view rereads today(0) from the Steps preferences, so the 4321 written
        // there directly appears at once, with a Data refreshed toast.
        app.getSharedPreferences("Steps", Context.MODE_PRIVATE).edit().putInt(AppRepository.today(0), 4321).commit()
        stepView.performClick()
        assertEquals("4321 steps", stepView.text.toString())
        assertEquals("Data refreshed", toast())
    }
}
