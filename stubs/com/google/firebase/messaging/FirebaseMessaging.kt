// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose service is not
// here: one token for this install, and the service and message classes the app extends and reads.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * This token is new each process start, whereas a real token persists across launches.
     */
    private val installToken = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A received message, from the extras that deliver it; "gcm.notification.body" makes a notification. */
class RemoteMessage(private val bundle: Bundle) {
    val notification: Notification?
        get() = bundle.getString("gcm.notification.body")?.let { Notification(it) }

    class Notification internal constructor(val body: String?)
}
