/*
 * Full-screen onboarding that lists features in a paged vertical RecyclerView and gives the
 * adapter a callback for granting the step-tracking permission. That callback closes the dialog at
 * once when activity recognition needs no request or is already granted; otherwise it launches the
 * runtime request. The launcher result closes the dialog on grant and keeps it open with a toast
 * on denial. Both closing paths notify the listener before dismissing.
 */
package com.solrito.rewards.dialog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StyleRes
import com.solrito.rewards.adapter.FeatureAdapter
import com.solrito.rewards.adapter.PermissionGrantedListener

/**
 * Full-screen onboarding that closes only once activity recognition is available. One restored by
 * the system gets its listener again from the activity.
 */
internal class WelcomeDialog (var listener: DismissListener? = null) : DialogFragment(LayoutRes.dialog_welcome) {
    init {
        setStyle(STYLE_NO_TITLE, StyleRes.FullScreen)
    }
    /**
     * Registered in a field initializer so that it happens while the fragment is created, which
     * the Activity Result API requires before the fragment starts.
     */
    val permissionLauncher = registerForActivityResult (
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(context, "Permission is granted and ready to track", Toast.LENGTH_SHORT)
                .show()
            listener?.onDismiss()
            dismiss()
        } else Toast.makeText(
            context,
            "Permission is required for tracking steps",
            Toast.LENGTH_SHORT
        ).show()
    }
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val featureList = view.findViewById<RecyclerView>(IdRes.welcome_feature)
        featureList.setHasFixedSize(true)
        featureList.layoutManager = LinearLayoutManager(view.context)
        featureList.adapter = FeatureAdapter(featureList, PermissionGrantListener(view, this))
        // The snap helper stops scrolling on one feature at a time, giving the vertical list
        // page-like steps.
        PagerSnapHelper().attachToRecyclerView(featureList)
    }

    class PermissionGrantListener(private val view: View, private val dialog: WelcomeDialog) : PermissionGrantedListener {
        override fun onPermissionGranted() {
            // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q, API 29). On
            // API 28 the else branch runs and the dialog closes straight away, while on API 30
            // without the grant the system prompt is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && view.context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) dialog.permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            else {
                Toast.makeText(dialog.context, "Permission is granted and ready to track", Toast.LENGTH_SHORT)
                    .show()
                dialog.listener?.onDismiss()
                dialog.dismiss()
            }
        }
    }
}
