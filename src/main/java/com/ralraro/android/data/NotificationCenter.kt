package com.ralraro.android.data

import androidx.compose.runtime.mutableIntStateOf

/** In-app live-notification bell state. */
object NotificationCenter {
    val connections = mutableIntStateOf(0)

    fun onEvent(@Suppress("UNUSED_PARAMETER") type: String) {
        // Every event adds one whatever its type; the value only returns to zero through
        // clearConnections.
        connections.intValue = connections.intValue + 1
    }

    /** Resets the live connection count. */
    fun clearConnections() {
        connections.intValue = 0
    }
}
