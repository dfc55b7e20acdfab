package com.ralraro.android.data

import com.ralraro.android.BuildConfig
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit

object Net {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /**
     * Trimming then appending guarantees exactly one trailing slash, which Retrofit requires of a
     * base URL.
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/') + "/"

    // Endpoints that must NOT carry an Authorization header (a stale/expired
    // token there would 401 a signup/login or an already-valid refresh).
    private val publicPaths = listOf(
        "auth/register", "auth/resend-otp", "auth/verify-otp",
        "auth/login", "auth/config", "auth/google", "auth/refresh",
    )

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request()
        val path = req.url.encodedPath
        // Matches either the exact suffix after a slash or a bare suffix, so "auth/login" is
        // public whether the base URL adds a path prefix or not.
        val isPublic = publicPaths.any { path.endsWith("/$it") || path.endsWith(it) }
        val token = TokenStore.access
        // A blank or missing token sends the request unchanged; the authenticator then skips it on
        // 401 because no Authorization header is present.
        val newReq = if (!isPublic && !token.isNullOrBlank()) {
            req.newBuilder().header("Authorization", "Bearer $token").build()
        } else req
        chain.proceed(newReq)
    }

    // Drives the "content is loading" indicator: counts every call in flight on
    // this client.
    private val activityInterceptor = Interceptor { chain ->
        NetworkActivity.begin()
        // The finally block keeps begin and end paired even when proceed throws, so the counter
        // cannot stay raised after a failed call.
        try {
            chain.proceed(chain.request())
        } finally {
            NetworkActivity.end()
        }
    }

    // On 401, refresh the access token ONCE and retry. Skips requests that carried
    // no Authorization header (nothing to refresh) and caps attempts so a dead
    // refresh token cannot loop. Returns null (give up → 401 propagates) on any failure.
    private val refreshAuthenticator = Authenticator { _, response ->
        if (response.request.header("Authorization") == null) return@Authenticator null
        // The first 401 counts as 1; a retried request that fails again has a prior response,
        // giving 2, so a refresh happens at most once per call.
        if (responseCount(response) >= 2) return@Authenticator null // already retried once
        val refresh = TokenStore.refresh ?: return@Authenticator null
        val newTokens = tryRefresh(refresh) ?: return@Authenticator null
        // Stored before the retry is built so later requests pick up the new access token through
        // the interceptor.
        TokenStore.setTokensSync(newTokens.access_token, newTokens.refresh_token)
        response.request.newBuilder()
            .header("Authorization", "Bearer ${newTokens.access_token}")
            .build()
    }

    // Plain client for the refresh call itself (no interceptors → no recursion).
    private val bareClient = OkHttpClient.Builder().build()

    private val client = OkHttpClient.Builder()
        .addInterceptor(activityInterceptor)
        .addInterceptor(authInterceptor)
        .authenticator(refreshAuthenticator)
        .build()

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }

    private fun responseCount(response: Response): Int {
        var r: Response? = response
        var n = 1
        // Walks the priorResponse chain; e.g. original 401 plus one retried 401 yields 2.
        while (r?.priorResponse != null) { n++; r = r.priorResponse }
        return n
    }

    /**
     * Any network, HTTP or parse failure yields null, which makes the authenticator give up.
     */
    private fun tryRefresh(refresh: String): TokenPair? = try {
        val body = Net.json.encodeToString(RefreshReq.serializer(), RefreshReq(refresh))
        val req = Request.Builder()
            .url(base + "auth/refresh")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        bareClient.newCall(req).execute().use { r ->
            if (!r.isSuccessful) null
            else r.body?.string()?.let { Net.json.decodeFromString(TokenPair.serializer(), it) }
        }
    } catch (_: Exception) { null }
}
