/*
 * Reads step counts from Health Connect for about the last five days and lists them in a
 * RecyclerView through HealthRecordAdapter. onCreate checks the Health Connect SDK status once and
 * sets up the check button to be disabled, to open the provider's store page, or to start a sync.
 * Both that button and the toolbar's sync item run checkPermissionAndRun in lifecycleScope. If the
 * steps read permission is missing, it launches the permission request, whose result returns
 * through onPermissionResult and re-enters checkPermissionAndRun only when every requested
 * permission was granted. Each record becomes a WalkData appended to the adapter, followed by a
 * toast for success, no records or failure.
 */
package com.solrito.rewards

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import android.widget.ViewFlipper
import com.solrito.rewards.adapter.HealthRecordAdapter
import app.rewards.dialog.SpacingItemDecoration
import app.data.WalkData
import kotlinx.coroutines.launch
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

class HealthConnectActivity : AppCompatActivity(R.layout.activity_health_connect),
    Toolbar.OnMenuItemClickListener {
    /**
     * The one permission used both when requesting access and when checking the granted set, so
     * those two steps always agree.
     */
    private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires; its result goes to onPermissionResult.
     */
    private val permissionLauncher =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract("com.google.android.apps.healthdata")) { granted ->
            onPermissionResult(this, granted)
        }
    lateinit var adapter: HealthRecordAdapter
    private lateinit var flipper: ViewFlipper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flipper = findViewById(R.id.connect_viewFlipper)
        findViewById<Toolbar>(R.id.connect_menuBar).setOnMenuItemClickListener(this)
        val list = findViewById<RecyclerView>(R.id.connect_activityList)
        list.setHasFixedSize(true)
        list.addItemDecoration(SpacingItemDecoration())
        val layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        adapter = HealthRecordAdapter(this)
        list.adapter = adapter

        val checkButton = findViewById<AppCompatButton>(R.id.connect_checkButton)
        // The status code from checkIfDeviceIsSupport decides the button's text and action; only
        // status 0 disables the button.
        when (checkIfDeviceIsSupport()) {
            0 -> {
                checkButton.setText(R.string.health_unavailable)
                checkButton.isEnabled = false
            }

            1 -> {
                checkButton.setText(R.string.health_download)
                checkButton.setOnClickListener {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
                        )
                    )
                }
            }

            2 -> {
                checkButton.setText(R.string.health_sync)
                checkButton.setOnClickListener {
                    // The button path switches the flipper to its second child before reading,
                    // while the toolbar sync path leaves the flipper unchanged.
                    flipper.displayedChild = 1
                    val client = HealthConnectClient.getOrCreate(this)
                    lifecycleScope.launch {
                        checkPermissionAndRun(client)
                    }
                }
                // Enabled explicitly, unlike the store-link branch, which leaves the button's
                // enabled state as the layout set it.
                checkButton.isEnabled = true
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.sync_actionButton -> {
                // Syncing runs only while the list holds no more than its header, so tapping the
                // menu again does not append the same records a second time.
                if (adapter.itemCount <= 1) {
                    val client = HealthConnectClient.getOrCreate(this)
                    lifecycleScope.launch {
                        checkPermissionAndRun(client)
                    }
                }
            }

            R.id.sync_privacyButton -> startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app-privacy.example/health_connect")
                )
            )
        }
        // Every item is reported as handled, including ids matched by neither branch.
        return true
    }

    // 0: Health Connect unavailable, 1: provider must be installed or updated, 2: ready to sync
    private fun checkIfDeviceIsSupport(): Int {
        return when (HealthConnectClient.getSdkStatus(
            this,
            "com.google.android.apps.healthdata"
        )) {
            // Any other status is treated as ready.
            HealthConnectClient.SDK_UNAVAILABLE -> 0
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> 1
            else -> 2
        }
    }

    /**
     * A denial ends here with a toast instead of calling checkPermissionAndRun, so a refused
     * request does not relaunch the permission dialog in a loop.
     */
    private fun onPermissionResult(activity: HealthConnectActivity, grantedPermissions: Set<String>) {
        if (grantedPermissions.containsAll(activity.permissions)) {
            val healthConnectClient = HealthConnectClient.getOrCreate(activity)
            activity.lifecycleScope.launch {
                activity.checkPermissionAndRun(healthConnectClient)
            }
        } else {
            Toast.makeText(
                activity,
                "Permission is required for integrating with Health Connect",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private suspend fun checkPermissionAndRun(client: HealthConnectClient) {
        // The granted set is read again on every call, so a grant from the permission dialog is
        // seen on the re-entry from onPermissionResult.
        val granted = client.permissionController.getGrantedPermissions()
        if (granted.containsAll(permissions)) {
            // Permissions already granted; proceed with reading data
            try {
                val calendar =
                    Calendar.getInstance()
                // This moves the start back five calendar days at the current local time. For
                // example, a sync at 14:00 on the 10th reads records that start after 14:00 on the
                // 5th.
                calendar.add(Calendar.DAY_OF_MONTH, -5)
                val request = ReadRecordsRequest(
                    StepsRecord::class,
                    TimeRangeFilter.after(
                        calendar.toInstant()
                    )
                )
                val response = client.readRecords(request)
                for (record in response.records) {
                    // The pattern gives the full weekday name, a two-digit day and the short month
                    // name in the device's time zone, so records that start on the same local day
                    // get identical text.
                    val formattedDate =
                        DateTimeFormatter.ofPattern("EEEE dd MMM").withZone(ZoneId.systemDefault())
                            .format(record.startTime)
                    val step = record.count.toInt()
                    val data = WalkData(formattedDate, steps = step)
                    // The document id is the formatted day text, so two records from the same day
                    // end up with the same documentId.
                    data.documentId = data.displayedDate
                    adapter.addData(data)
                }
                // Checked only after the loop, so a single toast reports the whole sync rather
                // than one per record.
                if (response.records.isEmpty()) {
                    Toast.makeText(this, "No record has been found.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Synced successfully", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any failure in reading or formatting lands here, and any records added to the
                // adapter before the failure stay in the list.
                Log.d("Health Connect", e.localizedMessage.toString())
                Toast.makeText(this, R.string.not_ready, Toast.LENGTH_SHORT).show()
            }
        } else {
            // The grant result comes back through permissionLauncher's callback, not through this
            // method.
            permissionLauncher.launch(permissions)
        }
    }
}
