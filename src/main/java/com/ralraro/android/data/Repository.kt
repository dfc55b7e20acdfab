/*
 * Provides email and Google login calls, which store the returned access and refresh tokens and
 * then call Push.register, plus a helper that turns relative photo paths into absolute URLs on the
 * configured API base. Both logins run inside apiCall, so failures reach callers as friendly
 * ApiException messages.
 */
package com.ralraro.android.data

import com.ralraro.android.BuildConfig
import com.ralraro.android.push.Push

object Repository {
    /**
     * The trailing slash is trimmed so that photoUrl's join adds exactly one separator; blank or
     * null paths give null instead of a bare base URL.
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/')
    fun photoUrl(relative: String?): String? =
        if (relative.isNullOrBlank()) null else "$base/$relative"

    val api get() = Net.api

    suspend fun login(email: String, password: String) = apiCall {
        val t = api.login(LoginReq(email, password, device_code = TokenStore.device()))
        TokenStore.setTokens(t.access_token, t.refresh_token); Push.register()
    }
    suspend fun googleLogin(idToken: String) = apiCall {
        val t = api.googleLogin(GoogleLoginReq(idToken, TokenStore.device()))
        TokenStore.setTokens(t.access_token, t.refresh_token); Push.register()
    }
}
