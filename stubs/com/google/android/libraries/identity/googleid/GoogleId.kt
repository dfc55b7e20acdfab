// Stand-in for Google Identity's googleid library (Google Maven only): the Google ID request and
// its credential, whose ID token is an unsigned JWT for the device account.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GetGoogleIdOption private constructor(val serverClientId: String, val filterByAuthorizedAccounts: Boolean) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }
        fun setServerClientId(id: String) = apply { serverClientId = id }
        fun build(): GetGoogleIdOption {
            require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
            return GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts)
        }
    }
}

/**
 * Only idToken is exposed, not the library's id, display name, given and family names, phone
 * number or picture.
 */
class GoogleIdTokenCredential private constructor(val idToken: String, data: Bundle) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_ID_TOKEN = "id_token"

        @JvmStatic fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(requireNotNull(data.getString(KEY_ID_TOKEN)) { "No ID token in the data" }, data)

        /** The credential of the account [email], its token addressed to [audience]. */
        internal fun signIn(email: String, audience: String): GoogleIdTokenCredential {
            // The subject is derived from a hash of the lowercased email rather than issued by
            // Google, so it stays the same for each email.
            val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())).toString().take(21)
            val payload = buildJsonObject {
                put("iss", "https://accounts.google.com"); put("sub", sub); put("email", email); put("aud", audience)
            }
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val token = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                b64.encodeToString(payload.toString().toByteArray()) + "."
            return createFrom(Bundle().apply { putString(KEY_ID_TOKEN, token) })
        }
    }
}
