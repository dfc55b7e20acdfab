// Stand-in for Firebase Cloud Messaging (Google Maven only): one random push token per device
// (process), and the service that push messages are handed to.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * New each run; Firebase keeps the token across restarts.
     */
    private val deviceToken = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String> get() = Task(deviceToken, null)

    companion object {
        private val device = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = device
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}
