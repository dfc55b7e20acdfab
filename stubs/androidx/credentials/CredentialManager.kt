// Stand-in for AndroidX Credentials (Google Maven only): answers a Google ID request from the one
// device account named by the system property ralraro.google.account (an email), if set.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

abstract class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        const val ACCOUNT_PROPERTY = "ralraro.google.account"

        @JvmStatic fun create(@Suppress("UNUSED_PARAMETER") context: Context): CredentialManager = DeviceCredentialManager
    }
}

private object DeviceCredentialManager : CredentialManager {
    /**
     * Only the first GetGoogleIdOption is used, and its filterByAuthorizedAccounts flag is
     * ignored. The real CredentialManager shows the user an account picker and applies that
     * filter.
     */
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val account = System.getProperty(CredentialManager.ACCOUNT_PROPERTY)?.trim().orEmpty()
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (account.isEmpty() || option == null) throw NoCredentialException("No credentials available")
        return GetCredentialResponse(GoogleIdTokenCredential.signIn(account, option.serverClientId))
    }
}
