// Stand-in for Accompanist Permissions (Google Maven only): a runtime permission's status, read from
// the host, re-read on resume and on request; a request asks the Activity when still denied.
package com.google.accompanist.permissions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

annotation class ExperimentalPermissionsApi

sealed interface PermissionStatus {
    data object Granted : PermissionStatus
    /**
     * Denied is an object here with no shouldShowRationale, unlike Accompanist's Denied data
     * class.
     */
    data object Denied : PermissionStatus
}

val PermissionStatus.isGranted: Boolean get() = this == PermissionStatus.Granted

interface PermissionState {
    val permission: String
    val status: PermissionStatus
    fun launchPermissionRequest()
}

@Composable
fun rememberPermissionState(permission: String): PermissionState {
    val context = LocalContext.current
    val state = remember(context, permission) { HostPermissionState(permission, context) }
    LifecycleResumeEffect(state) {
        state.refresh()
        onPauseOrDispose {}
    }
    return state
}

private class HostPermissionState(override val permission: String, private val context: Context) : PermissionState {
    override var status: PermissionStatus by mutableStateOf(read())
        private set

    fun refresh() { status = read() }

    override fun launchPermissionRequest() {
        refresh()
        // The user's answer isn't observed here, so status changes only on the next resume or
        // request. Accompanist updates it from an activity-result launcher.
        if (!status.isGranted) context.activity()?.requestPermissions(arrayOf(permission), REQUEST_CODE)
    }

    private fun read() =
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) PermissionStatus.Granted
        else PermissionStatus.Denied

    private tailrec fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }

    private companion object { const val REQUEST_CODE = 0x5e1f }
}
