/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. Incoming messages that
 * carry a notification payload are shown as a system notification, and data-only messages are
 * ignored. A new token is written to the signed-in user's milestone document and, once that write
 * succeeds, cached in shared preferences.
 */
package com.solrito.rewards.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solrito.rewards.MipmapRes
import com.solrito.rewards.StringRes
import app.data.AppRepository
import com.google.firebase.auth.FirebaseAuth

class MessageServices : FirebaseMessagingService(){
    override fun onMessageReceived(message: RemoteMessage) {
        if(message.notification != null){
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager

            // Runs on every message; creating a channel that already exists with the same id and
            // settings does nothing.
            notificationManager.createNotificationChannel(
                NotificationChannel("Message", "Notification", NotificationManager.IMPORTANCE_DEFAULT))

            val builder =
                NotificationCompat.Builder(this, "Message")

            builder.setSmallIcon(MipmapRes.ic_launcher)
            builder.setContentText(message.notification!!.body)

            // The fixed id 1000 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(1000, builder.build())
        }
    }

    override fun onNewToken(token: String) {
        val sharedPreferences = getSharedPreferences(
            getString(StringRes.app_name), MODE_PRIVATE)
        val user = FirebaseAuth.getInstance().currentUser
        // With no signed-in user, the token is neither uploaded nor cached.
        if(user != null){
            AppRepository.MILESTONE.document(user.uid)
                .update("message", token)
                .addOnCompleteListener {
                    // The token is cached only after the upload succeeds, so the stored value
                    // matches the token last saved to the milestone document; failures are only
                    // logged.
                    if(it.isSuccessful){
                        sharedPreferences
                            .edit()
                            .putString("Notification", token)
                            .apply()
                    }else{
                        if(it.exception != null && it.exception!!.localizedMessage != null){
                            Log.d("Milestone notification", it.exception!!.localizedMessage!!)
                        }
                    }
                }
        }
    }

}
