// Stand-in for the app's backend server: a small in-memory implementation of the API the app
// calls, served over HTTP on 127.0.0.1, for local runs and tests. Nothing is persisted.
package com.ralraro.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.*
import kotlinx.serialization.json.*

// ---- In-memory model ----

private class User(val id: String, val email: String) {
    var passwordHash: String? = null
    var emailVerified = false
    var state = "verifying"                 // "verifying" | "verified" | "on_break"
    var breakUntil: Instant? = null
    var name: String? = null; var age: Int? = null; var gender: String? = null   // set once
    var language: String? = null; var about: String? = null
    var intention: String? = null           // intention code
    var links: List<Pair<String, String?>> = emptyList()                        // url to label
    var latitude: Double? = null; var longitude: Double? = null; var locationText: String? = null
    var good = 0; var bad = 0               // ratings received
    var photo: String? = null               // file name served under photos/
    var lastSelfie: Instant? = null
    var selfieVisible = false
    val ignored = mutableSetOf<String>()
    val pushTokens = mutableSetOf<String>()
}

private class Otp(val code: String, val expires: Instant, var used: Boolean = false)

private class Session(val userId: String, val issued: Instant)

private class ConnRequest(val id: String, val from: String, val to: String, val created: Instant) {
    var status = "pending"                  // "pending" | "accepted" | "rejected" | "withdrawn"
    var comment: String? = null
    var connectionId: String? = null
}

private class Message(val id: String, val senderId: String, val body: String, val created: Instant)

private class Connection(val id: String, val a: String, val b: String) {
    var status = "active"                   // "active" | "closing" | "closed"
    val ratings = mutableMapOf<String, Int>()   // rater id -> rating of the other member
    val messages = mutableListOf<Message>()
    fun has(userId: String) = userId == a || userId == b
    fun other(userId: String) = if (userId == a) b else a
}

private class ApiError(val status: Int, val detail: String) : Exception(detail)

private fun fail(status: Int, detail: String): Nothing = throw ApiError(status, detail)

// ---- Routing plumbing ----

private class Call(val args: List<String>, val body: JsonObject, val query: Map<String, String>) {
    lateinit var me: User
}

private class Route(spec: String, val public: Boolean, val run: Call.() -> JsonElement) {
    private val method = spec.substringBefore(' ')
    private val parts = spec.substringAfter(' ').split('/')

    /** The `{}` segments of [segs] when this route matches, else null. */
    fun match(m: String, segs: List<String>): List<String>? =
        if (m != method || segs.size != parts.size) null
        else if (parts.indices.any { parts[it] != "{}" && parts[it] != segs[it] }) null
        else parts.indices.filter { parts[it] == "{}" }.map { segs[it] }
}

private class Reply(val status: Int, val bytes: ByteArray, val type: String)

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.need(key: String): String = str(key) ?: fail(400, "Missing field: $key")
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** A JSON object from plain Kotlin values (String, Number, Boolean, JsonElement or null). */
private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (key, value) ->
    key to when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> error("Not a JSON value: $value")
    }
})

private fun status(s: String) = obj("status" to s)

object Backend {
    private const val JSON_TYPE = "application/json"
    private const val CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
    private const val MATCH_SCORE = 0.9
    private const val VISIBLE_LIMIT = 50
    private val INTENTIONS = linkedMapOf(
        "friendship" to "Friendship", "dating" to "Dating",
        "networking" to "Networking", "activity" to "Activity partner",
    )

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    // Shared state, guarded by [lock].
    private val users = mutableMapOf<String, User>()
    private val otps = mutableMapOf<String, Otp>()              // by email
    private val sessions = mutableMapOf<String, Session>()      // by access token
    private val refreshTokens = mutableMapOf<String, String>()  // refresh token -> user id
    private val photos = mutableMapOf<String, ByteArray>()      // file name -> JPEG bytes
    private val requests = mutableMapOf<String, ConnRequest>()  // insertion order = creation order
    private val connections = mutableMapOf<String, Connection>()

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the API base URL, e.g. "http://127.0.0.1:41234/api". Idempotent: a second call returns the running server's URL. */
    fun start(port: Int = 0): String = synchronized(this) {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also { s ->
            val pool = Executors.newFixedThreadPool(8)
            s.createContext("/") { handle(it) }
            s.executor = pool
            s.start()
            server = s
            executor = pool
        }
        "http://127.0.0.1:${running.address.port}/api"
    }

    /** Stops the server and forgets all state, so the next start begins empty. */
    fun stop(): Unit = synchronized(this) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        synchronized(lock) {
            listOf(users, otps, sessions, refreshTokens, photos, requests, connections).forEach { it.clear() }
        }
    }

    /** The last one-time code printed on the console for this email ("see backend console"), or null. */
    fun lastCode(email: String): String? = synchronized(lock) { otps[email.trim().lowercase()]?.code }

    /** The push tokens registered for this email's account (read-only, for tests). */
    fun pushTokens(email: String): Set<String> = synchronized(lock) { byEmail(email.trim().lowercase())?.pushTokens?.toSet().orEmpty() }

    // ---- Settings (JVM system properties, read when used) ----

    private fun setting(name: String, default: Long): Long =
        System.getProperty("ralraro.backend.$name")?.trim()?.toLongOrNull() ?: default
    private fun accessTtlSeconds() = setting("accessTtl", 900)
    private fun googleEnabled() = System.getProperty("ralraro.backend.google")?.trim() != "false"
    private fun dailyRequests() = setting("dailyRequests", 5).toInt()
    private fun maxConnections() = setting("maxConnections", 10).toInt()
    private fun messageTtl(): Duration = Duration.ofHours(setting("messageTtlHours", 72))

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = readBody(ex)
            synchronized(lock) { dispatch(ex, body) }
        } catch (e: ApiError) {
            errorReply(e.status, e.detail)
        } catch (e: IllegalArgumentException) {     // wrong JSON shapes, bad numbers
            errorReply(400, "Malformed request")
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(500, "Internal server error")
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        } finally {
            ex.close()
        }
    }

    private fun errorReply(status: Int, detail: String) =
        Reply(status, obj("detail" to detail).toString().toByteArray(), JSON_TYPE)

    private fun readBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().decodeToString()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(400, "Malformed JSON") }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = it.substringBefore('=') to it.substringAfter('=', "")
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun dispatch(ex: HttpExchange, body: JsonObject): Reply {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/")) fail(404, "Not found")
        val segs = path.removePrefix("/api/").trim('/').split('/')
        val method = ex.requestMethod.uppercase()
        endFinishedBreaks()
        if (method == "GET" && segs.size == 2 && segs[0] == "photos") {
            return Reply(200, photos[segs[1]] ?: fail(404, "Photo not found"), "image/jpeg")
        }
        for (route in routes) {
            val args = route.match(method, segs) ?: continue
            val call = Call(args, body, query(ex))
            if (!route.public) call.me = authenticate(ex)
            return Reply(200, route.run(call).toString().toByteArray(), JSON_TYPE)
        }
        fail(404, "Not found")
    }

    private fun pub(spec: String, run: Call.() -> JsonElement) = Route(spec, true, run)
    private fun auth(spec: String, run: Call.() -> JsonElement) = Route(spec, false, run)

    // First match wins, so fixed paths come before their `{}` siblings.
    private val routes = listOf(
        pub("POST auth/register") { register(body) },
        pub("POST auth/verify-otp") { verifyOtp(body) },
        pub("POST auth/resend-otp") { resendOtp(body) },
        pub("POST auth/login") { login(body) },
        pub("GET auth/config") { obj("google_sso_enabled" to googleEnabled(), "google_client_id" to CLIENT_ID) },
        pub("POST auth/google") { googleLogin(body) },
        pub("POST auth/refresh") { refresh(body) },

        auth("GET profile/me") { profileJson(me, me) },
        auth("PUT profile/me") { updateProfile(me, body) },
        auth("POST profile/location") { setLocation(me, body) },
        auth("POST profile/delete") { deleteAccount(me, body) },
        auth("POST profile/break") { takeBreak(me) },
        auth("GET profile/intentions") {
            JsonArray(INTENTIONS.map { (code, label) -> obj("code" to code, "label" to label) })
        },
        auth("GET profile/{}") { profileJson(users[args[0]] ?: fail(404, "User not found"), me) },

        auth("POST selfie/verify") { verifySelfies(me, body) },
        auth("POST selfie/daily") { dailySelfie(me, body) },

        auth("GET settings") { settingsJson(me) },
        auth("PUT settings") {
            body.bool("selfie_visible_to_connections")?.let { me.selfieVisible = it }
            settingsJson(me)
        },

        auth("GET search") { search(me, query) },
        auth("POST search/ignore") {
            val other = users[body.need("user_id")] ?: fail(404, "User not found")
            if (other === me) fail(400, "You can't hide yourself")
            me.ignored += other.id
            status("ignored")
        },
        auth("POST search/unignore") { me.ignored -= body.need("user_id"); status("unignored") },
        auth("GET search/ignored") { JsonArray(me.ignored.mapNotNull { users[it] }.map { profileJson(it, me) }) },

        auth("GET connections") { listConnections(me) },
        auth("POST connections/requests") { sendRequest(me, body) },
        auth("GET connections/requests") { incomingRequests(me) },
        auth("GET connections/sent") { sentRequests(me) },
        auth("GET connections/quota") {
            obj(
                "remaining_requests_today" to remainingToday(me),
                "active_connections" to activeCount(me.id),
                "max_active_connections" to maxConnections(),
            )
        },
        auth("POST connections/requests/{}/accept") { accept(me, args[0], body) },
        auth("POST connections/requests/{}/reject") {
            val r = pendingRequest(me, args[0], asRecipient = true)
            r.status = "rejected"
            r.comment = body.str("comment")?.trim()?.takeIf { it.isNotEmpty() }
            status("rejected")
        },
        auth("POST connections/requests/{}/withdraw") {
            pendingRequest(me, args[0], asRecipient = false).status = "withdrawn"
            status("withdrawn")
        },
        auth("GET connections/{}/messages") { listMessages(me, args[0]) },
        auth("POST connections/{}/messages") { postMessage(me, args[0], body) },
        auth("POST connections/{}/disconnect") { disconnect(me, args[0], body) },
        auth("POST connections/{}/feedback") { feedback(me, args[0], body) },

        auth("POST devices/push-token") { me.pushTokens += body.need("token"); status("ok") },
        auth("POST devices/push-token/unregister") { me.pushTokens -= body.need("token"); status("ok") },
    )

    // ---- Small helpers ----

    private fun now(): Instant = Instant.now()
    private fun uuid() = UUID.randomUUID().toString()
    private fun iso(t: Instant) = t.truncatedTo(ChronoUnit.SECONDS).toString()
    private fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
    private fun byEmail(email: String) = users.values.find { it.email == email }
    private fun normEmail(b: JsonObject) = b.need("email").trim().lowercase()

    private fun hash(u: User, password: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("${u.id}:$password".toByteArray())
        return Base64.getEncoder().encodeToString(digest)
    }

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun endFinishedBreaks() {
        val t = now()
        users.values.filter { it.state == "on_break" && it.breakUntil?.isAfter(t) != true }.forEach {
            it.state = "verified"
            it.breakUntil = null
        }
    }

    /** Whole days left of a break, rounded up; null when not on a break. */
    private fun breakDays(u: User): Int? = u.breakUntil?.takeIf { u.state == "on_break" }?.let {
        val secondsLeft = Duration.between(now(), it).seconds
        ((secondsLeft + 86_399) / 86_400).toInt()
    }

    private fun ratingPct(u: User) = (u.good + 1) * 100.0 / (u.good + u.bad + 2)

    private fun activeCount(userId: String) = connections.values.count { it.status == "active" && it.has(userId) }

    private fun distanceKm(a: User, b: User): Double? {
        val lat1 = Math.toRadians(a.latitude ?: return null)
        val lon1 = Math.toRadians(a.longitude ?: return null)
        val lat2 = Math.toRadians(b.latitude ?: return null)
        val lon2 = Math.toRadians(b.longitude ?: return null)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** Decodes a data URL or bare base64 image and re-encodes it as JPEG; null when unreadable. */
    private fun decodeImage(data: String?): ByteArray? = runCatching {
        val b64 = data!!.substringAfter("base64,").filterNot { it.isWhitespace() }
        val decoder = if (b64.any { it == '-' || it == '_' }) Base64.getUrlDecoder() else Base64.getDecoder()
        val img = ImageIO.read(ByteArrayInputStream(decoder.decode(b64)))!!
        val rgb = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(img, 0, 0, Color.WHITE, null); dispose() }
        ByteArrayOutputStream().also { check(ImageIO.write(rgb, "jpg", it)) }.toByteArray()
    }.getOrNull()

    private fun setPhoto(u: User, jpeg: ByteArray) {
        u.photo?.let(photos::remove)
        val file = "${uuid()}.jpg"      // a new name per photo, so cached images never go stale
        photos[file] = jpeg
        u.photo = file
    }

    // ---- JSON views ----

    private fun profileJson(u: User, viewer: User): JsonObject {
        val pct = ratingPct(u)
        return obj(
            "id" to u.id, "name" to u.name, "email" to u.email.takeIf { u === viewer },
            "age" to u.age, "gender" to u.gender, "language" to u.language, "location" to u.locationText,
            "intention" to u.intention?.let { INTENTIONS[it] }, "about" to u.about,
            "score" to pct.roundToInt(), "rating_pct" to pct, "good_ratings" to u.good, "bad_ratings" to u.bad,
            "connections_count" to activeCount(u.id), "state" to u.state, "photo_uri" to photoUri(u),
            "links" to JsonArray(u.links.map { (url, label) -> obj("url" to url, "label" to label) }),
            "distance_km" to distanceKm(viewer, u)?.takeIf { u !== viewer }?.let { (it * 10).roundToInt() / 10.0 },
            "break_days" to breakDays(u),
        )
    }

    private fun preview(u: User): JsonObject {
        val disabled = u.lastSelfie?.isAfter(now().minus(Duration.ofHours(24))) != true
        return obj(
            "id" to u.id, "name" to u.name, "photo_uri" to photoUri(u),
            "status" to if (disabled) "disabled" else "active",
            "on_break" to (u.state == "on_break"), "break_days" to breakDays(u), "disabled" to disabled,
        )
    }

    private fun photoUri(u: User) = u.photo?.let { "photos/$it" }

    private fun settingsJson(u: User) = obj("selfie_visible_to_connections" to u.selfieVisible)

    // ---- Auth ----

    private fun issueTokens(u: User): JsonObject {
        val access = newToken()
        val refresh = newToken()
        sessions[access] = Session(u.id, now())
        refreshTokens[refresh] = u.id
        return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer")
    }

    private fun revokeTokens(u: User) {
        sessions.values.removeIf { it.userId == u.id }
        refreshTokens.values.removeIf { it == u.id }
    }

    private fun authenticate(ex: HttpExchange): User {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val session = token?.let { sessions[it] } ?: fail(401, "Not authenticated")
        if (!session.issued.plusSeconds(accessTtlSeconds()).isAfter(now())) {
            sessions.remove(token)
            fail(401, "Not authenticated")
        }
        return users[session.userId] ?: fail(401, "Not authenticated")
    }

    private fun sendCode(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[email] = Otp(code, now().plus(Duration.ofMinutes(10)))
        println("[backend] one-time code for $email: $code")
    }

    private fun register(b: JsonObject): JsonElement {
        val email = normEmail(b)
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "Please enter a valid email address")
        val password = b.str("password")
        if (password == null || password.length < 8) fail(400, "Password must be at least 8 characters")
        val existing = byEmail(email)
        if (existing?.emailVerified == true) fail(409, "An account with this email already exists")
        val u = existing ?: User(uuid(), email).also { users[it.id] = it }
        u.passwordHash = hash(u, password)
        sendCode(email)
        return status("code_sent")
    }

    private fun verifyOtp(b: JsonObject): JsonElement {
        val email = normEmail(b)
        val otp = otps[email]
        val u = byEmail(email)
        if (u == null || otp == null || otp.used || otp.code != b.need("code").trim() || otp.expires.isBefore(now())) {
            fail(400, "Invalid or expired code")
        }
        otp.used = true
        u.emailVerified = true
        return issueTokens(u)
    }

    private fun resendOtp(b: JsonObject): JsonElement {
        val email = normEmail(b)
        byEmail(email) ?: fail(404, "No account with this email")
        sendCode(email)
        return status("code_sent")
    }

    private fun login(b: JsonObject): JsonElement {
        val u = byEmail(normEmail(b))
        val password = b.str("password")
        if (u?.passwordHash == null || password == null || hash(u, password) != u.passwordHash) {
            fail(401, "Invalid email or password")
        }
        if (!u.emailVerified) fail(403, "Please verify your email first: enter the code we sent you")
        return issueTokens(u)
    }

    private fun googleLogin(b: JsonObject): JsonElement {
        if (!googleEnabled()) fail(403, "Google sign-in is disabled")
        val email = runCatching {
            val payload = Base64.getUrlDecoder().decode(b.str("id_token")!!.split('.')[1])
            Json.parseToJsonElement(payload.decodeToString()).jsonObject.str("email")
        }.getOrNull()?.trim()?.lowercase()
        if (email.isNullOrEmpty()) fail(401, "Invalid Google token")
        val u = byEmail(email) ?: User(uuid(), email).also { users[it.id] = it }
        u.emailVerified = true
        return issueTokens(u)
    }

    private fun refresh(b: JsonObject): JsonElement {
        val userId = refreshTokens.remove(b.need("refresh_token")) ?: fail(401, "Invalid or expired refresh token")
        return issueTokens(users[userId] ?: fail(401, "Invalid or expired refresh token"))
    }

    // ---- Profile ----

    private fun updateProfile(u: User, b: JsonObject): JsonElement {
        val intention = b.str("intention_code")?.trim()?.takeIf { it.isNotEmpty() }
        if (intention != null && intention !in INTENTIONS) fail(400, "Unknown intention: $intention")
        // Name, age and gender are set once and can't be changed afterwards.
        if (u.name.isNullOrBlank()) b.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.name = it }
        if (u.age == null) b.int("age")?.let { u.age = it }
        if (u.gender.isNullOrBlank()) b.str("gender")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.gender = it }
        b.str("language")?.let { u.language = it.trim() }
        intention?.let { u.intention = it }
        b.str("about")?.let { u.about = it.trim() }
        (b["links"] as? JsonArray)?.let { links ->
            u.links = links.map { it.jsonObject }.map { it.need("url").trim() to it.str("label") }
                .filter { it.first.isNotEmpty() }
        }
        return profileJson(u, u)
    }

    private fun setLocation(u: User, b: JsonObject): JsonElement {
        val lat = b.double("latitude")
        val lon = b.double("longitude")
        val text = b.str("text")?.trim()?.takeIf { it.isNotEmpty() }
        if ((lat == null || lon == null) && text == null) fail(400, "Please send a location")
        if (lat != null && lon != null) {
            u.latitude = lat
            u.longitude = lon
        }
        text?.let { u.locationText = it }
        return profileJson(u, u)
    }

    private fun deleteAccount(u: User, b: JsonObject): JsonElement {
        if (b.bool("confirm") == false) fail(400, "Please confirm that you want to delete your account")
        users.remove(u.id)
        revokeTokens(u)
        otps.remove(u.email)
        u.photo?.let(photos::remove)
        requests.values.removeIf { it.from == u.id || it.to == u.id }
        connections.values.removeIf { it.has(u.id) }
        users.values.forEach { it.ignored.remove(u.id) }
        return status("deleted")
    }

    private fun takeBreak(u: User): JsonElement {
        u.state = "on_break"
        u.breakUntil = now().plus(Duration.ofDays(7))
        revokeTokens(u)
        return status("on_break")
    }

    // ---- Selfies ----

    private fun verifySelfies(u: User, b: JsonObject): JsonElement {
        if (u.state == "on_break") fail(403, "You are on a break")
        val images = (b["images"] as? JsonArray)?.map { decodeImage((it as? JsonPrimitive)?.contentOrNull) }
        if (images.isNullOrEmpty() || images.any { it == null }) {
            return obj("status" to "failed", "message" to "We couldn't read your selfies. Please retake them.")
        }
        u.state = "verified"
        if (u.photo == null) setPhoto(u, images.first()!!)
        u.lastSelfie = now()
        return obj("status" to "verified", "match_score" to MATCH_SCORE, "message" to "You're verified.")
    }

    private fun dailySelfie(u: User, b: JsonObject): JsonElement {
        if (u.state != "verified") fail(428, "Please verify your identity first")
        val jpeg = decodeImage(b.str("image")) ?: fail(400, "We couldn't read your selfie. Please retake it.")
        setPhoto(u, jpeg)
        u.lastSelfie = now()
        return obj("date" to today().toString(), "match_score" to MATCH_SCORE, "active" to true)
    }

    // ---- Search ----

    private fun search(me: User, q: Map<String, String>): JsonElement {
        fun param(key: String) = q[key]?.trim()?.takeIf { it.isNotEmpty() }
        val intention = param("intention")
        val minScore = param("min_score")?.let { it.toIntOrNull() ?: fail(400, "min_score must be a whole number") }
        val radius = param("radius_km")?.let { it.toDoubleOrNull() ?: fail(400, "radius_km must be a number") }
        val gender = param("gender")
        val name = param("q")
        val found = users.values.filter { u ->
            u !== me && u.state != "verifying" && !u.name.isNullOrBlank() && u.id !in me.ignored &&
                (u.locationText != null || u.latitude != null) &&
                (intention == null || u.intention == intention) &&
                (minScore == null || ratingPct(u) >= minScore) &&
                (radius == null || (distanceKm(me, u) ?: Double.MAX_VALUE) <= radius) &&
                (gender == null || u.gender.equals(gender, ignoreCase = true)) &&
                (name == null || u.name!!.contains(name, ignoreCase = true))
        }.sortedWith(compareBy<User, Double?>(nullsLast()) { distanceKm(me, it) }.thenBy { it.name })
        return JsonArray(found.map { profileJson(it, me) })
    }

    // ---- Connection requests ----

    private fun isPending(r: ConnRequest) =
        r.status == "pending" && r.created.isAfter(now().minus(Duration.ofDays(7)))

    private fun remainingToday(me: User): Int {
        val sentToday = requests.values.count {
            it.from == me.id && it.created.atZone(ZoneOffset.UTC).toLocalDate() == today()
        }
        return max(0, dailyRequests() - sentToday)
    }

    /** Refuses when [me] or [other] already has the maximum number of active connections. */
    private fun checkRoom(me: User, other: User) {
        val limit = maxConnections()
        if (activeCount(me.id) >= limit) fail(409, "You already have the maximum of $limit active connections")
        if (activeCount(other.id) >= limit) {
            fail(409, "${other.name ?: "This person"} can't take new connections right now")
        }
    }

    private fun sendRequest(me: User, b: JsonObject): JsonElement {
        val to = users[b.need("recipient_id")] ?: fail(404, "User not found")
        if (to === me) fail(400, "You can't send a request to yourself")
        if (requests.values.any { isPending(it) && setOf(it.from, it.to) == setOf(me.id, to.id) }) {
            fail(409, "There is already a pending request between you")
        }
        if (connections.values.any { it.status == "active" && it.has(me.id) && it.has(to.id) }) {
            fail(409, "You are already connected")
        }
        if (remainingToday(me) <= 0) fail(429, "Daily request limit reached")
        checkRoom(me, to)
        val r = ConnRequest(uuid(), me.id, to.id, now())
        requests[r.id] = r
        return obj("request_id" to r.id, "status" to "pending", "remaining_requests_today" to remainingToday(me))
    }

    private fun incomingRequests(me: User): JsonElement {
        val pending = requests.values.filter { it.to == me.id && isPending(it) }
        val visible = pending.take(VISIBLE_LIMIT).map { r ->
            obj("id" to r.id, "sender" to preview(users.getValue(r.from)), "created_at" to iso(r.created))
        }
        return obj(
            "incoming" to JsonArray(visible), "total_pending" to pending.size,
            "visible_limit" to VISIBLE_LIMIT, "hidden_count" to max(0, pending.size - VISIBLE_LIMIT),
        )
    }

    private fun sentStatus(r: ConnRequest): String = when {
        r.status == "pending" && !isPending(r) -> "expired"
        r.status == "accepted" ->
            connections[r.connectionId]?.status?.let { if (it == "active") "connected" else it } ?: "closed"
        else -> r.status
    }

    private fun sentRequests(me: User): JsonElement = JsonArray(
        requests.values.filter { it.from == me.id && it.status != "withdrawn" }.reversed().map { r ->
            obj(
                "id" to r.id, "recipient" to preview(users.getValue(r.to)), "status" to sentStatus(r),
                "decision_comment" to r.comment, "created_at" to iso(r.created),
            )
        }
    )

    /** A still-pending request addressed to [me] (as recipient) or sent by [me]. */
    private fun pendingRequest(me: User, id: String, asRecipient: Boolean): ConnRequest {
        val r = requests[id] ?: fail(404, "Request not found")
        if ((if (asRecipient) r.to else r.from) != me.id) fail(403, "This request isn't yours to answer")
        if (!isPending(r)) fail(409, "This request is no longer pending")
        return r
    }

    private fun accept(me: User, id: String, b: JsonObject): JsonElement {
        val r = pendingRequest(me, id, asRecipient = true)
        checkRoom(me, users.getValue(r.from))
        val c = Connection(uuid(), r.from, r.to)
        connections[c.id] = c
        r.status = "accepted"
        r.connectionId = c.id
        r.comment = b.str("comment")?.trim()?.takeIf { it.isNotEmpty() }
        return obj("connection_id" to c.id, "status" to "connected")
    }

    // ---- Connections, chat, ratings ----

    private fun listConnections(me: User): JsonElement = JsonArray(
        connections.values.filter { it.has(me.id) && it.status != "closed" }.map { c ->
            val other = c.other(me.id)
            obj(
                "connection_id" to c.id, "other_user_id" to other, "other" to preview(users.getValue(other)),
                "status" to c.status, "i_gave_feedback" to (me.id in c.ratings),
            )
        }
    )

    private fun memberOf(me: User, id: String): Connection {
        val c = connections[id] ?: fail(404, "Connection not found")
        if (!c.has(me.id)) fail(403, "This isn't your connection")
        return c
    }

    private fun messageJson(m: Message, me: User) = obj(
        "id" to m.id, "sender_id" to m.senderId, "mine" to (m.senderId == me.id), "body" to m.body,
        "created_at" to iso(m.created), "expires_at" to iso(m.created.plus(messageTtl())),
    )

    private fun listMessages(me: User, id: String): JsonElement {
        val c = memberOf(me, id)
        val cutoff = now().minus(messageTtl())
        c.messages.removeIf { !it.created.isAfter(cutoff) }
        return JsonArray(c.messages.map { messageJson(it, me) })
    }

    private fun postMessage(me: User, id: String, b: JsonObject): JsonElement {
        val c = memberOf(me, id)
        val text = b.str("body")?.trim()
        if (text.isNullOrEmpty()) fail(400, "Message can't be empty")
        if (c.status != "active") fail(409, "This connection has ended")
        val other = users.getValue(c.other(me.id))
        if (other.state == "on_break") fail(409, "${other.name ?: "This person"} is on a break")
        val m = Message(uuid(), me.id, text, now())
        c.messages += m
        return messageJson(m, me)
    }

    private fun rating(b: JsonObject): Int {
        val rating = b.int("rating")
        if (rating == null || rating !in 1..10) fail(400, "Rating must be between 1 and 10")
        return rating
    }

    /** Records [me]'s rating of the other member; the connection closes once both have rated. */
    private fun rate(c: Connection, me: User, rating: Int) {
        if (me.id in c.ratings) fail(409, "You have already rated this connection")
        c.ratings[me.id] = rating
        val other = users.getValue(c.other(me.id))
        if (rating > 5) other.good++ else other.bad++
        if (c.ratings.size == 2) c.status = "closed"
    }

    private fun disconnect(me: User, id: String, b: JsonObject): JsonElement {
        val c = memberOf(me, id)
        val rating = rating(b)
        if (c.status != "active") fail(409, "This connection is already closing")
        c.status = "closing"
        rate(c, me, rating)
        return status("closing")
    }

    private fun feedback(me: User, id: String, b: JsonObject): JsonElement {
        val c = memberOf(me, id)
        val rating = rating(b)
        if (c.status == "active") fail(409, "Disconnect first, then leave feedback")
        rate(c, me, rating)
        return status("ok")
    }
}
