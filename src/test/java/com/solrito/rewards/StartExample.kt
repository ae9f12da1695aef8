/*
 * Builds the launch activity from the package's own launch intent, once the startup provider has
 * brought up WorkManager. It keeps draining the main looper while WorkManager still lists enqueued
 * or running work. It then measures, lays out and draws the window's decor view by hand into a
 * bitmap of the same fixed size.
 */
package com.solrito.rewards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher would (MyApplication, then MainActivity), lets the start work run
 * and saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // Robolectric does not create the manifest's providers: start WorkManager as the device would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solrito.rewards.androidx-startup")
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        // Each of the 200 rounds drains the main looper and sleeps 20 ms only while enqueued or
        // running work remains, so those rounds sleep at most 4 s in all.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (WorkManager.getInstance(activity).getWorkInfos(pending).get().isEmpty()) return@repeat
            Thread.sleep(20)
        }
        // Advances the main looper's clock by two seconds, so that messages posted with delays up
        // to then have run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val screen = activity.window.decorView
        // Nothing has laid the window out here, so it is measured and laid out at exactly
        // 1080×1920 to match the bitmap; unlaid views would draw at zero size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
