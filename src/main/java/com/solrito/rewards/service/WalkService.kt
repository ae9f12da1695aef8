/*
 * Runs as a WorkManager job that registers itself with the step-counter sensor and turns the
 * counter's running total into a daily step count. It shares two preference stores with
 * OpenService: one keeps the last raw total seen each day, the other each day's counted steps. The
 * sensor listener stays registered after doWork returns, and a static reference lets the next run
 * unregister the previous instance. Each reading can also update the live step count and the
 * cached walk data on MainActivity.
 */
package com.solrito.rewards.service

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.solrito.rewards.MainActivity
import com.solrito.rewards.StringRes
import app.data.AppRepository.Companion.today

class WalkService(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams),
    SensorEventListener {
    private val manager: SensorManager
    private val preferences: SharedPreferences
    private val stepPreferences: SharedPreferences

    init {
        manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        preferences = context.getSharedPreferences(
            context.getString(StringRes.app_name),
            Context.MODE_PRIVATE
        )
        stepPreferences = context.getSharedPreferences("Steps", Context.MODE_PRIVATE)
    }

    override fun doWork(): Result {
        val sensor: Sensor? = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // One listener at a time: this run's replaces the previous run's
        listener?.let { manager.unregisterListener(it) }
        listener = this
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        return Result.success()
    }

    companion object {
        private var listener: SensorEventListener? = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val totalSteps = event.values[0].toInt()
        // the last counter value of yesterday is the baseline for today's steps
        val yesterdayTotal = preferences.getInt(today(1), 0)

        // With no baseline for yesterday, the current total becomes the baseline, and no steps are
        // counted for this reading.
        if (yesterdayTotal == 0) {
            val editor = preferences.edit()
            editor.putInt(today(1), totalSteps)
            editor.apply()
        } else if (yesterdayTotal > totalSteps) {
            // the counter went back, so the baseline is rebuilt from the steps already counted today
            val stepsToday = stepPreferences.getInt(today(0), 0)
            MainActivity.myLiveData.todaySteps.postValue(stepsToday)
            if (MainActivity.myWalkData != null)
                MainActivity.myWalkData!!.steps = stepsToday
            val editor = preferences.edit()
            // After 1,000 steps today, a reading of 300 gives a baseline of -700, so a later
            // reading of 310 counts 1,010.
            editor.putInt(today(1), totalSteps - stepsToday)
            editor.apply()
        } else {
            // With a baseline of 5,000 and a total of 6,200, today's count is 1,200.
            val stepsToday = totalSteps - yesterdayTotal
            MainActivity.myLiveData.todaySteps.postValue(stepsToday)
            if (MainActivity.myWalkData != null)
                MainActivity.myWalkData!!.steps = stepsToday
            val editor = stepPreferences.edit()
            editor.putInt(today(0), stepsToday)
            editor.apply()
        }
        // The latest total is stored under today on every reading, so on the next day it is read
        // as that day's baseline.
        val editor = preferences.edit()
        editor.putInt(today(0), totalSteps)
        editor.apply()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
