/*
 * Holds access and refresh tokens and a device code in memory, and mirrors them into the context's
 * preferences DataStore. load must run first, because it captures the application context that
 * setTokens, setTokensSync and clear need in order to persist. Until then, those methods only
 * update the fields.
 */
package com.ralraro.android.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * In-memory token holder backed by DataStore for persistence.
 */
object TokenStore {
    @Volatile var access: String? = null
    @Volatile var refresh: String? = null

    @Volatile var deviceCode: String? = null
    /**
     * Only load sets this; while it is null, every write stays in memory.
     */
    private var appContext: Context? = null

    private val ACCESS = stringPreferencesKey("access")
    private val REFRESH = stringPreferencesKey("refresh")
    private val DEVICE = stringPreferencesKey("device")

    suspend fun load(ctx: Context) {
        appContext = ctx.applicationContext
        val p = ctx.dataStore.data.first()
        access = p[ACCESS]
        refresh = p[REFRESH]
        // A missing or blank stored code is replaced by a fresh random one, which is saved so
        // later launches reuse it.
        deviceCode = p[DEVICE]?.takeIf { it.isNotBlank() } ?: run {
            val code = "android-" + UUID.randomUUID()
            ctx.dataStore.edit { it[DEVICE] = code }
            code
        }
    }

    suspend fun setTokens(a: String, r: String) {
        access = a
        refresh = r
        appContext?.let { ctx ->
            ctx.dataStore.edit {
                it[ACCESS] = a
                it[REFRESH] = r
            }
        }
    }

    /** Non-suspending variant; the DataStore write runs in the background. */
    fun setTokensSync(a: String, r: String) {
        access = a
        refresh = r
        appContext?.let { ctx ->
            CoroutineScope(Dispatchers.IO).launch {
                ctx.dataStore.edit {
                    it[ACCESS] = a
                    it[REFRESH] = r
                }
            }
        }
    }

    suspend fun clear() {
        access = null
        refresh = null
        appContext?.let { ctx ->
            ctx.dataStore.edit {
                // Only the tokens are removed, so the device code survives clearing.
                it.remove(ACCESS)
                it.remove(REFRESH)
            }
        }
    }

    /**
     * Falls back to a fixed code when load has not set deviceCode.
     */
    fun device(): String = deviceCode ?: "android-device-00000000"
    fun isLoggedIn(): Boolean = !access.isNullOrBlank()
}
