package com.ralraro.android.push

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.data.PushTokenReq
import com.ralraro.android.data.Repository
import kotlinx.coroutines.tasks.await

/** Registers this device's push token with the backend for the signed-in account. */
object Push {
    suspend fun register() {
        // The token is fetched on each call, so register and unregister send the same current
        // token.
        Repository.api.registerPushToken(PushTokenReq(FirebaseMessaging.getInstance().token.await()))
    }

    suspend fun unregister() {
        // This calls the backend, so it has to run while the session tokens are still set.
        Repository.api.unregisterPushToken(PushTokenReq(FirebaseMessaging.getInstance().token.await()))
    }
}

/** Receives push messages; each message's type bumps the in-app notification count. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // A message without a type is still counted, passed on as an empty string.
        NotificationCenter.onEvent(message.data["type"] ?: "")
    }
}
