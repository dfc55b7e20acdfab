// Stand-in for AndroidX Biometric (Google Maven only): the device can authenticate when its screen
// lock is secure; a shown prompt waits for the host to succeed() or cancel() it as the user would.
package androidx.biometric

import android.app.KeyguardManager
import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

class BiometricManager private constructor(private val context: Context) {
    /**
     * Ignores authenticators and reads only the keyguard, unlike AndroidX, which checks enrolment
     * per authenticator.
     */
    fun canAuthenticate(@Suppress("UNUSED_PARAMETER") authenticators: Int): Int =
        if (context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true) BIOMETRIC_SUCCESS
        else BIOMETRIC_ERROR_NONE_ENROLLED

    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
        const val BIOMETRIC_WEAK = 0x00FF
        const val DEVICE_CREDENTIAL = 0x8000
    }

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11

        @JvmStatic fun from(context: Context) = BiometricManager(context)
    }
}

class BiometricPrompt(
    @Suppress("UNUSED_PARAMETER") activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    /** What the prompt shows; set by authenticate. */
    lateinit var info: PromptInfo
        private set

    fun authenticate(info: PromptInfo) { this.info = info; showing = this }

    /** The user passes the check. */
    fun succeed() = close { callback.onAuthenticationSucceeded(AuthenticationResult()) }

    /** The user dismisses the prompt. */
    fun cancel() = close { callback.onAuthenticationError(ERROR_USER_CANCELED, "Cancelled") }

    private fun close(answer: () -> Unit) {
        check(showing === this) { "This prompt is not showing" }
        showing = null
        executor.execute(answer)
    }

    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class AuthenticationResult

    class PromptInfo private constructor(val title: CharSequence, val subtitle: CharSequence?, val allowedAuthenticators: Int) {
        class Builder {
            private var title: CharSequence? = null
            private var subtitle: CharSequence? = null
            private var authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK

            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
            fun setAllowedAuthenticators(authenticators: Int) = apply { this.authenticators = authenticators }
            fun build(): PromptInfo {
                // No negative-button check, unlike AndroidX, which requires one unless device
                // credential is allowed.
                val title = requireNotNull(title?.takeIf { it.isNotEmpty() }) { "Title must be set and non-empty." }
                return PromptInfo(title, subtitle, authenticators)
            }
        }
    }

    companion object {
        const val ERROR_USER_CANCELED = 10

        /** The prompt on screen, for the host to answer; null when none is. */
        @Volatile @JvmStatic var showing: BiometricPrompt? = null
    }
}
