/*
 * Declares the backend's Retrofit endpoints for auth, profile, selfie, settings, search,
 * connections, support, stats and push tokens. Every call is a suspend function, so it must run in
 * a coroutine and returns the response body deserialized into the declared type. Retrofit throws
 * instead of returning when the response is not successful. Paths have no leading slash, so they
 * resolve against the base URL of the Retrofit instance. In search, Retrofit leaves out any @Query
 * argument that is null, so a call with all defaults sends no filters.
 */
package com.ralraro.android.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // Auth
    @POST("auth/register") suspend fun register(@Body body: RegisterReq): SimpleStatus
    /**
     * verifyOtp, login, googleLogin and refresh all yield a TokenPair, while register and
     * resendOtp return only a status.
     */
    @POST("auth/verify-otp") suspend fun verifyOtp(@Body body: VerifyOtpReq): TokenPair
    @POST("auth/resend-otp") suspend fun resendOtp(@Body body: ResendOtpReq): SimpleStatus
    @POST("auth/login") suspend fun login(@Body body: LoginReq): TokenPair
    /**
     * authConfig is a plain GET with no body or parameters.
     */
    @GET("auth/config") suspend fun authConfig(): AuthConfig
    @POST("auth/google") suspend fun googleLogin(@Body body: GoogleLoginReq): TokenPair
    @POST("auth/refresh") suspend fun refresh(@Body body: RefreshReq): TokenPair
    @POST("auth/device") suspend fun registerDevice(@Body body: DeviceRegisterReq): SimpleStatus

    // Profile
    @GET("profile/me") suspend fun myProfile(): Profile
    @PUT("profile/me") suspend fun updateProfile(@Body body: ProfileUpdate): Profile
    @POST("profile/location") suspend fun setLocation(@Body body: LocationIn): Profile
    @POST("profile/delete") suspend fun deleteAccount(@Body body: DeleteAccountReq): SimpleStatus
    @POST("profile/break") suspend fun takeBreak(): SimpleStatus
    @GET("profile/intentions") suspend fun intentions(): List<IntentionOut>
    /**
     * Retrofit URL-encodes userId when it substitutes it into the path.
     */
    @GET("profile/{userId}") suspend fun viewProfile(@Path("userId") userId: String): Profile

    // Selfie
    @POST("selfie/verify") suspend fun verifySelfies(@Body body: SelfieVerifyReq): SelfieVerifyResult
    /**
     * history and cleanup send no body, unlike the daily submission.
     */
    @POST("selfie/daily") suspend fun ralraRo(@Body body: RalraRoReq): RalraRoResult
    @GET("selfie/daily/history") suspend fun dailyHistory(): DailyHistory
    @POST("selfie/daily/cleanup") suspend fun dailyCleanup(): CleanupResult

    // Settings
    @GET("settings") suspend fun getSettings(): SettingsResp
    @PUT("settings") suspend fun updateSettings(@Body body: SettingsIn): SettingsResp

    // Search
    @GET("search") suspend fun search(
        @Query("intention") intention: String? = null,
        @Query("min_score") minScore: Int? = null,
        @Query("radius_km") radiusKm: Double? = null,
        @Query("gender") gender: String? = null,
        @Query("q") name: String? = null,
    ): List<Profile>
    /**
     * ignore and unignore take the same IgnoreIn body, so one payload can be sent to either
     * endpoint.
     */
    @POST("search/ignore") suspend fun ignoreProfile(@Body body: IgnoreIn): SimpleStatus
    @POST("search/unignore") suspend fun unignoreProfile(@Body body: IgnoreIn): SimpleStatus
    @GET("search/ignored") suspend fun ignoredProfiles(): List<Profile>

    // Connections
    @GET("connections") suspend fun connections(): List<ConnectionOut>
    @POST("connections/requests") suspend fun sendRequest(@Body body: ConnectionRequestIn): ConnectionRequestOut
    @GET("connections/requests") suspend fun listRequests(): RequestsResp
    @GET("connections/sent") suspend fun sentRequests(): List<SentReq>
    /**
     * These {id} values sit under connections/requests/, while messages, disconnect and feedback
     * place {id} directly under connections/.
     */
    @POST("connections/requests/{id}/accept") suspend fun accept(@Path("id") id: String, @Body body: DecisionIn): AcceptResp
    @POST("connections/requests/{id}/reject") suspend fun reject(@Path("id") id: String, @Body body: DecisionIn): SimpleStatus
    /**
     * withdraw sends no body, unlike accept and reject, which both require DecisionIn.
     */
    @POST("connections/requests/{id}/withdraw") suspend fun withdrawRequest(@Path("id") id: String): SimpleStatus
    @GET("connections/{id}/messages") suspend fun messages(@Path("id") id: String): List<MessageOut>
    @POST("connections/{id}/messages") suspend fun sendMessage(@Path("id") id: String, @Body body: MessageIn): MessageOut
    /**
     * disconnect and feedback both take FeedbackIn.
     */
    @POST("connections/{id}/disconnect") suspend fun disconnect(@Path("id") id: String, @Body body: FeedbackIn): SimpleStatus
    @POST("connections/{id}/feedback") suspend fun feedback(@Path("id") id: String, @Body body: FeedbackIn): SimpleStatus
    @GET("connections/quota") suspend fun quota(): Quota

    // Support restore
    @POST("support/restore") suspend fun supportRestore(@Body body: SupportRestoreIn): SimpleStatus
    // Stats
    @GET("stats") suspend fun stats(): StatsResp

    // Push
    @POST("devices/push-token") suspend fun registerPushToken(@Body body: PushTokenReq): SimpleStatus
    /**
     * Unregistering posts the same PushTokenReq shape as registering rather than using DELETE.
     */
    @POST("devices/push-token/unregister") suspend fun unregisterPushToken(@Body body: PushTokenReq): SimpleStatus
}
