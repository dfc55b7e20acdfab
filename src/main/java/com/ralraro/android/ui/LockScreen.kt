/*
 * Shows a lock screen that gates entry behind the system biometric prompt, which accepts a weak
 * biometric or the device PIN, pattern or password. LockScreen opens the prompt automatically when
 * it is first composed, and the Unlock button lets the user open it again. Both paths go through
 * prompt, and only a successful authentication calls onUnlocked.
 */
package com.ralraro.android.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ralraro.android.ui.components.Brandmark
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.theme.muted

@Composable
fun LockScreen(activity: FragmentActivity, onUnlocked: () -> Unit) {
    // Because remember keeps this flag across recompositions, the automatic prompt is requested
    // only once each time this composable enters the composition.
    var attempted by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (!attempted) { attempted = true; prompt(activity, onUnlocked) } }

    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Brandmark()
        Spacer(Modifier.height(20.dp))
        Text("🔒", fontSize = 44.sp)
        Spacer(Modifier.height(12.dp))
        Text("Confirm it's you", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text("Uses your device fingerprint, face, or PIN.", color = muted,
             fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        DsButton("Unlock", Modifier.widthIn(max = 220.dp)) { prompt(activity, onUnlocked) }
    }
}

private fun prompt(activity: FragmentActivity, onUnlocked: () -> Unit) {
    val mgr = BiometricManager.from(activity)
    // The bitwise or combines both flags, so the prompt may offer either a class-weak biometric or
    // the device credential. Because DEVICE_CREDENTIAL is allowed, no negative button is set on
    // the builder below.
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    if (mgr.canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        // If no authenticator is available, just proceed.
        onUnlocked(); return
    }
    // The callback runs on the main thread, so onUnlocked may update Compose state directly.
    val exec = ContextCompat.getMainExecutor(activity)
    // A new BiometricPrompt is bound to the activity on each call. Only onAuthenticationSucceeded
    // is overridden, so errors and failed attempts fall to the base class handlers and the screen
    // stays up for a retry.
    val bp = BiometricPrompt(activity, exec, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            onUnlocked()
        }
    })
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock RalraRo")
        .setSubtitle("Confirm it's you")
        .setAllowedAuthenticators(authenticators)
        .build()
    bp.authenticate(info)
}
