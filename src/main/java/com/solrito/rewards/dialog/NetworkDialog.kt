package com.solrito.rewards.dialog

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import app.data.AppRepository
import kotlin.random.Random

/**
 * Blocking dialog that checks connectivity and hands itself to the listener once a Wi-Fi or
 * cellular network is present. One restored by the system has no listener and only shows the
 * connection.
 */
internal class NetworkDialog(private val listener: ReadyListener? = null) : DialogFragment(LayoutRes.dialog_network) {
    init {
        setStyle(STYLE_NO_TITLE, StyleRes.FloatScreen)
        // Starts non-cancelable; every path past the quote step turns cancelling back on.
        isCancelable = false
    }
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.setCanceledOnTouchOutside(false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val networkStatusView = view.findViewById<AppCompatTextView>(IdRes.network_descriptionView)
        // Show a random quote while the connection is checked; without public data there is none
        if (AppRepository.PUBLICDATA != null && AppRepository.PUBLICDATA!!.quotes!!.isNotEmpty()) {
            // nextInt(size) yields 0 until size-1, so the index is always valid for the non-empty
            // list.
            val quoteIndex = Random.nextInt(AppRepository.PUBLICDATA!!.quotes!!.size)
            val quoteView = view.findViewById<AppCompatTextView>(IdRes.network_quoteView)
            quoteView.text = AppRepository.PUBLICDATA!!.quotes!![quoteIndex]
        }
        val connectivityManager = view.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetwork == null) {
            networkStatusView.setText(StringRes.no_connection)
            isCancelable = true
            return
        }
        // activeNetwork is read a second time here; a network lost since the check above has no
        // capabilities and is shown as no connection.
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Networks with neither Wi-Fi nor cellular transport, such as Ethernet or VPN only, are
        // shown as no connection.
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            networkStatusView.setText(StringRes.no_connection)
            isCancelable = true
        } else {
            networkStatusView.setText(StringRes.connecting)
            // The listener is called before isCancelable is set, so it sees the dialog still
            // non-cancelable.
            listener?.onReady(this)
            isCancelable = true
        }
    }
}
