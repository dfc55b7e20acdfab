package com.ralraro.android.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.ralraro.android.BuildConfig

/** Google sign-in could not give an ID token; the message is shown to the user. */
class GoogleSignInException(message: String) : Exception(message)

/** Asks the Credential Manager for a Google account and returns its ID token for the backend. */
suspend fun signInWithGoogle(ctx: Context): String {
    /**
     * Not filtering to authorized accounts lets the user pick any Google account on the device,
     * not only ones that signed in before.
     */
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val cred = try {
        CredentialManager.create(ctx).getCredential(ctx, request).credential
    } catch (e: GetCredentialException) {
        // Every Credential Manager failure, including the user dismissing the picker, becomes
        // GoogleSignInException. A null message falls back to a fixed text.
        throw GoogleSignInException(e.message ?: "Google sign-in failed")
    }
    /**
     * Only a Google ID token credential carries the token; any other credential type ends in the
     * exception below.
     */
    if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        return GoogleIdTokenCredential.createFrom(cred.data).idToken
    }
    throw GoogleSignInException("Unexpected credential type")
}
