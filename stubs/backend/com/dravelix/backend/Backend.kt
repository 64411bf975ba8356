/*
 * Stand-in for the app's backend, written from the app's own callers (network/ApiService.kt and the data
 * classes beside it): an in-memory Javalin server on 127.0.0.1 for the start and the tests, with a main of
 * its own. Errors are JSON {"error", "code"}, as network/ApiErrors.kt reads them. What only an outside
 * provider could do has a plain stand-in: e-mail is not sent (a verification is taken as done, a password
 * reset is recorded), the phone line's SIP credential is made up here, and a generated group cover is one
 * solid colour.
 */
package com.dravelix.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import javax.imageio.ImageIO
import java.util.concurrent.CompletableFuture
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Backend {

    class User(
        val id: String,
        val email: String,
        val password: String,
        var displayName: String,
        var deviceId: String?,
        var countryCode: String? = null,
        var languageCode: String? = null,
        var sipUsername: String? = null,
        var sipPassword: String? = null,
    ) {
        var avatarUrl: String? = null
        var ringtoneUrl: String? = null
        var ringtoneVolumePercent = 80
        var vibrateOnCall = true
        var ttsSpeed: String? = null
        /** The call translation picked in account settings: "openai" or "gemini". */
        var translationEngine = "openai"
        /** The number a code was sent to, and the code, until it is confirmed. */
        var pendingPhone: String? = null
        var pendingCode: String? = null
        var verifiedPhone: String? = null
        /** The phone number this user's outgoing calls show, once the user has one. */
        var callerIdNumber: String? = null
    }

    private class HttpError(val status: Int, val error: String, val code: String? = null) : Exception(error)

    private val gson = Gson()
    val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** E-mail addresses a password reset was asked for, in order. */
    val passwordResets = CopyOnWriteArrayList<String>()

    /** Who allows whom: "userId>targetUserId" to allowed. Contacts are mutual when each allows the other. */
    val access = ConcurrentHashMap<String, Boolean>()

    fun allows(userId: String, targetUserId: String): Boolean = access["$userId>$targetUserId"] == true

    /** A user's own contact group. */
    class Group(val id: String, var name: String, var coverUrl: String? = null, var sortOrder: Int = 0)

    /** Contact groups by owner, and each owner's contacts' group ids. */
    val groups = ConcurrentHashMap<String, MutableList<Group>>()
    val memberships = ConcurrentHashMap<String, MutableMap<String, List<String>>>()

    private fun groupsOf(userId: String) = groups.computeIfAbsent(userId) { CopyOnWriteArrayList() }

    /** Images served at /api/images/{id}: generated and uploaded group covers. */
    val images = ConcurrentHashMap<String, ByteArray>()

    /** Invitation links, in order of creation. */
    val invitations = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Push tokens by user id. */
    val pushTokens = ConcurrentHashMap<String, String>()
    /** Each user's circles (group chats), as the circles' JSON; myStatus "left" once declined. */
    val circles = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    /** A circle made through the app: each member's answer ("accepted", "pending", "left") and who shares location in it. */
    class CircleGroup(val id: String, val creatorId: String, val name: String, val comment: String?, val createdAt: String) {
        var isActive = true
        var avatarUrl: String? = null
        val status = ConcurrentHashMap<String, String>()
        val sharing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val circleGroups = ConcurrentHashMap<String, CircleGroup>()

    /** Circles' messages, oldest first: a circle message's receiverId is its circle's id. */
    val circleMessages = CopyOnWriteArrayList<Message>()

    /** Each circle's group-voice relay: its connected members' sockets, and who holds the floor. */
    class VoiceChannel {
        val members = ConcurrentHashMap<String, WsContext>()
        @Volatile var floor: Map<String, String>? = null
    }

    val voiceChannels = ConcurrentHashMap<String, VoiceChannel>()

    /** Each user's open invitations to circles. */
    val circleInvites = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    /** Call sessions by id, as the calling side created them. */
    val calls = ConcurrentHashMap<String, Map<String, Any?>>()
    /** Call signals (offer, answer, candidates, media-tier proposals) in the order sent. */
    val signals = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Each call's last heartbeat per user, epoch ms, keyed "callId>userId". */
    val callHeartbeats = ConcurrentHashMap<String, Long>()
    /** One side of a call on the HTTP-polling relay: the other side's frames, and whether it heard that side is in. */
    class PollQueue(val frames: java.util.concurrent.LinkedBlockingQueue<ByteArray> = java.util.concurrent.LinkedBlockingQueue()) {
        @Volatile var told = false
    }
    /** The HTTP-polling relay's registered sides, by call id and user id; frames are forwarded unread. */
    val pollRelays = ConcurrentHashMap<String, ConcurrentHashMap<String, PollQueue>>()
    /** The media tier the transport config forces (the app's admin setting), or null for the automatic ladder. */
    @Volatile var mediaForcedTier: String? = null
    /** Whether the transport config offers the Tor tier, and how long it gives Tor to bootstrap. */
    @Volatile var torEnabled = false
    @Volatile var torBootstrapTimeoutMs = 45_000L
    /** Open fast-translation sockets of calls (`/ws/internal-fast-audio`), by "callId>userId". */
    val callFastAudio = ConcurrentHashMap<String, WsContext>()
    /** The phrases said in calls' fast translation, in order. */
    val fastPhrases = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Tells the other side of [call] that [me] turned fast translation on or off; it speaks in its own language. */
    private fun fastControl(call: Map<String, Any?>, me: User, on: Boolean, continuous: Boolean) {
        val peerId = if (me.id == call["callerId"]) call["calleeId"] else call["callerId"]
        val message = mapOf("type" to "fastMode", "on" to on, "ownIso" to users[peerId]?.languageCode, "continuous" to continuous)
        callFastAudio["${call["id"]}>$peerId"]?.send(gson.toJson(message))
    }

    /** Open live-translation sockets of calls (`/ws/call-audio`), by "callId>userId". */
    val callAudio = ConcurrentHashMap<String, WsContext>()

    /**
     * What the translation provider recognised [speakerId] saying in a call (no speech model runs here, so a
     * test says it): both sides' feeds get the line, and the listener a subtitle put into their language.
     */
    fun heardInCall(callId: String, speakerId: String, text: String) {
        val call = calls.getValue(callId)
        val listenerId = if (speakerId == call["callerId"]) call["calleeId"] else call["callerId"]
        val line = mapOf("type" to "chatMessage", "speakerId" to speakerId, "speakerName" to users[speakerId]?.displayName, "text" to text, "partial" to false)
        for (side in listOf(speakerId, listenerId)) callAudio["$callId>$side"]?.send(gson.toJson(line))
        callAudio["$callId>$listenerId"]?.send(gson.toJson(mapOf("type" to "subtitle", "text" to "[${users[listenerId]?.languageCode}] $text")))
        // Kept as the call's translation feed, which both sides' history lists.
        val kept = mapOf("id" to UUID.randomUUID().toString(), "speaker_id" to speakerId, "speaker_name" to users[speakerId]?.displayName, "text" to text, "created_at" to stamp())
        callMessages.merge(callId, listOf(kept), List<Map<String, Any?>>::plus)
        for (side in listOf(speakerId, listenerId)) internalCalls.computeIfAbsent(side as String) { CopyOnWriteArrayList() }.apply {
            if (none { it["call_id"] == callId }) add(mapOf("id" to callId, "call_id" to callId, "peer_id" to if (side == speakerId) listenerId else speakerId, "call_type" to "internal", "started_at" to call["createdAt"]))
        }
    }

    /** How long a call may ring unanswered before it times out. */
    @Volatile var ringTimeoutMs = 45_000L
    private val ringTimer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    /** Each user's realtime-translation settings, as last saved (a JSON object). */
    val aiSettings = ConcurrentHashMap<String, JsonObject>()

    /** A direct message; one deleted "for me" is hidden from that user alone. */
    class Message(
        val id: String,
        val senderId: String,
        val receiverId: String,
        var text: String?,
        val createdAt: String,
        val imageUrl: String? = null,
        val imageSizeBytes: Int? = null,
        var editedAt: String? = null,
        var deliveredAt: String? = null,
        var readAt: String? = null,
        val hiddenFor: MutableSet<String> = ConcurrentHashMap.newKeySet(),
        val sharedListId: String? = null,
        /** A finished call's log entry in the conversation: its id, outcome and length. */
        val callId: String? = null,
        val outcome: String? = null,
        val durationSeconds: Int = 0,
    )

    /** Direct messages, oldest first. */
    val messages = CopyOnWriteArrayList<Message>()

    /** A shared list of a private chat or a circle ("group"), its members the chat's users; its items and their responses. */
    class SharedList(
        val id: String, val chatId: String, val createdBy: String, val title: String, val description: String?,
        val deadlineAt: String?, val createdAt: String, val members: List<String>, val chatType: String = "private",
    )
    class ListEntry(val id: String, val parentId: String, val userId: String, val fields: JsonObject, val createdAt: String) {
        var checked = false
    }

    val sharedLists = ConcurrentHashMap<String, SharedList>()
    val listItems = CopyOnWriteArrayList<ListEntry>()
    val listResponses = CopyOnWriteArrayList<ListEntry>()

    /** Whether a user shares call text with a peer ("userId>peerId"); sharing is on until set. */
    val textSharing = ConcurrentHashMap<String, Boolean>()

    /** Each user's internal call records and the translated lines of each call, as the app reads them. */
    val internalCalls = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()
    val callMessages = ConcurrentHashMap<String, List<Map<String, Any?>>>()

    /** Files served at /uploads/{id}: avatars and ringtones. */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    /** Whom a user lets see their location, until when: "ownerId>viewerId" to the end of the grant. */
    val locationAccess = ConcurrentHashMap<String, Instant>()

    /** Each user's recorded locations, oldest first: recordedAt, latitude, longitude. */
    val locations = ConcurrentHashMap<String, MutableList<List<Any>>>()

    /** A geo alert that [ownerId] placed on [targetUserId]'s location: a point and its radii. */
    class GeoAlertRec(val id: String, val ownerId: String, val targetUserId: String, val name: String, val latitude: Double,
                      val longitude: Double, val windowSeconds: Int, val radii: MutableList<MutableMap<String, Any>>)

    val geoAlerts = ConcurrentHashMap<String, GeoAlertRec>()

    /** The geo_alert pushes the stand-in would send through Firebase, in order: a test hands them to the app's push service. */
    val sentPushes = CopyOnWriteArrayList<Map<String, String>>()

    /** The alert tone each owner picked per tracked contact: "ownerId>trackedId" to the tone id. */
    val geoAlertTones = ConcurrentHashMap<String, String>()

    /** Invitation e-mails the stand-in was asked to send: none goes out. */
    val invitationEmails = CopyOnWriteArrayList<Map<String, Any?>>()

    /** The guest chat of each chat-enabled invitation. */
    val invitationMessages = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    /** Each user's plan ("FREE" until a test sets another) and active entitlements (feature keys). */
    val plans = ConcurrentHashMap<String, String>()
    val entitlements = ConcurrentHashMap<String, List<String>>()

    /** Checkout sessions: what each was for, and the links its page offers back into the app. None is ever paid. */
    val checkouts = ConcurrentHashMap<String, Map<String, Any?>>()

    /** Each user's balance in cents; none until a payment, which only a test makes. */
    val balances = ConcurrentHashMap<String, Int>()

    /** Phone-network calls, as the call history shows them, by id; "userId" is whose call it is. */
    val pstnCalls = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    /** Open translation sockets of phone-network calls (`/ws/pstn-translation-audio`), by call id, and each call's kept lines. */
    val pstnAudio = ConcurrentHashMap<String, WsContext>()
    val pstnMessages = ConcurrentHashMap<String, List<Map<String, Any?>>>()

    /**
     * What the translation provider recognised the phone-network party saying in [pstnCallId] (no speech model
     * runs here, so a test says it): while translation is on, the app's feed gets the line put into the user's language.
     */
    fun pstnPartySaid(pstnCallId: String, text: String) {
        val call = pstnCalls.getValue(pstnCallId)
        if (call["translating"] != true) return
        val translation = "[${call["translation_target_iso"]}] $text"
        val id = UUID.randomUUID().toString()
        pstnMessages.merge(pstnCallId, listOf(mapOf("id" to id, "text" to "Callee: $translation", "created_at" to stamp())), List<Map<String, Any?>>::plus)
        call["has_translation_text"] = true
        pstnAudio[pstnCallId]?.send(gson.toJson(mapOf("type" to "chatLine", "id" to id, "label" to "Callee", "original" to text, "translation" to translation)))
    }

    /** A request for a phone number: the answers and documents sent, and the phone network's review of it. */
    class NumberRequest(val id: String, val userId: String, val countryCode: String, val numberType: String, val createdAt: String) {
        @Volatile var status = "pending-approval"
        /** The phone network's group of the requirements given, which its support's messages are about. */
        val requirementGroupId = "rg-" + id.take(8)
        @Volatile var rejectionComment: String? = null
        @Volatile var phoneNumber: String? = null
        var answers: JsonObject = JsonObject()
        var address: JsonObject = JsonObject()
        val documents = ConcurrentHashMap<String, ByteArray>()
        /** The conversation with support: (fromSupport, text). */
        val comments = CopyOnWriteArrayList<Pair<Boolean, String>>()
    }

    val numberRequests = ConcurrentHashMap<String, NumberRequest>()
    /** Each user's numbers, in the order bought. */
    val phoneNumbers = ConcurrentHashMap<String, MutableList<String>>()

    /** The phone network's review: [status] ("approved", "rejected"…), with support's words, if any, as a comment. */
    fun reviewNumberRequest(id: String, status: String, comment: String? = null) {
        val request = numberRequests.getValue(id)
        request.status = status
        request.rejectionComment = comment
        comment?.let { request.comments += true to it }
    }

    /** SMS of each user's number, oldest first, as the API gives them. */
    val smsMessages = CopyOnWriteArrayList<Map<String, Any?>>()

    /** An SMS from [from] reaches [userId]'s number: kept, and pushed to the user's control stream. */
    fun smsArrives(userId: String, from: String, text: String) {
        val message = mapOf("id" to UUID.randomUUID().toString(), "userId" to userId, "direction" to "incoming", "text" to text,
            "status" to "received", "created_at" to stamp(), "peer_number" to from)
        smsMessages += message
        push(userId, "sms-received", mapOf("peerNumber" to from, "text" to text, "createdAt" to message["created_at"]))
    }

    /** The caller of the phone-network call ringing on each user's number, as the network's webhook tells it. */
    private val pstnCallers = ConcurrentHashMap<String, String>()

    /** A call from [from] reaches [userId]'s number: its caller is kept for the record the app makes on answering it. */
    fun pstnCallArrives(userId: String, from: String) {
        pstnCallers[userId] = from
    }

    /** [user]'s phone-network call [id], if it is one. */
    private fun pstnCallOf(user: User, id: String?) = id?.let { pstnCalls[it] }?.takeIf { it["userId"] == user.id }

    /** The app-side call ids already charged. */
    private val chargedCalls: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A self-translation session: its languages, its lines, and the socket the app listens on. */
    class SelfSession(val id: String, val userId: String, val peerId: String?, val startedAt: String) {
        var own: String? = null
        var target: String? = null
        val lines = CopyOnWriteArrayList<Map<String, Any?>>()
        var socket: WsContext? = null
        var repeats = 0
    }

    val selfSessions = ConcurrentHashMap<String, SelfSession>()

    private var lastStamp = 0L

    /** Now as ISO-8601 with milliseconds, one fixed layout that sorts as text; each stamp is later than the last. */
    @Synchronized
    fun stamp(): String {
        lastStamp = maxOf(lastStamp + 1, System.currentTimeMillis())
        return STAMP.format(Instant.ofEpochMilli(lastStamp))
    }

    /** Users' last heartbeat, epoch ms. */
    val heartbeats = ConcurrentHashMap<String, Long>()

    /** One open control stream (server-sent events); it ends when a write fails. */
    private class EventStream(private val out: OutputStream) {
        val closed = CompletableFuture<Unit>()

        @Synchronized
        fun send(text: String) {
            try {
                out.write(text.toByteArray())
                out.flush()
            } catch (e: Exception) {
                closed.complete(Unit)
            }
        }
    }

    /** Open control streams (SSE /api/call/stream), by user id. */
    private val streams = ConcurrentHashMap<String, CopyOnWriteArrayList<EventStream>>()

    fun streamCount(userId: String): Int = streams[userId]?.size ?: 0

    /** Sends an event on every control stream of [userId]. */
    fun push(userId: String, event: String, data: Any) {
        val json = data as? String ?: gson.toJson(data)
        streams[userId]?.forEach { it.send("event: $event\ndata: $json\n\n") }
    }

    private var app: Javalin? = null

    val baseUrl: String get() = "http://127.0.0.1:${app!!.port()}/"

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun start(port: Int = 0): Backend {
        app = Javalin.create().apply {
            exception(HttpError::class.java) { e, ctx -> send(ctx, e.status, error(e.error, e.code)) }
            post("/api/auth/register") { register(it) }
            post("/api/auth/login") { login(it) }
            post("/api/auth/forgot-password") { ctx ->
                passwordResets += body(ctx).string("email") ?: throw HttpError(400, "Email is required")
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/profile") { ctx -> send(ctx, 200, profile(user(ctx), ctx.queryParam("deviceId"))) }
            put("/api/profile") { updateProfile(it) }
            get("/config") { ctx -> send(ctx, 200, mapOf("serverId" to "stand-in", "assetVersion" to "1")) }
            get("/api/time") { ctx ->
                val now = Instant.now()
                send(ctx, 200, mapOf("now" to now.toString(), "epochMs" to now.toEpochMilli()))
            }
            get("/api/languages") { ctx ->
                send(ctx, 200, LANGUAGES.map { (code, name) -> mapOf("code" to code, "name" to name, "code2" to code, "iso639_3" to ISO_639_3[code]) })
            }
            get("/api/countries") { ctx -> send(ctx, 200, COUNTRIES.map { (code, name) -> mapOf("code" to code, "name" to name) }) }
            get("/api/telnyx/sip-credential") { sipCredential(it) }
            // The phone network's price of a minute to a destination, by the longest dialling code it starts with.
            get("/api/telnyx/outbound-rate") { ctx ->
                user(ctx)
                val digits = ctx.queryParam("destination").orEmpty().filter { it.isDigit() }
                if (digits.isEmpty()) throw HttpError(400, "destination is required")
                val code = (3 downTo 1).map { digits.take(it) }.firstOrNull { it in OUTBOUND_RATES }
                send(ctx, 200, mapOf("ratePerMinute" to (OUTBOUND_RATES[code] ?: DEFAULT_OUTBOUND_RATE), "currency" to "USD",
                    "country" to code, "approximate" to (code == null)))
            }
            post("/api/auth/heartbeat") { ctx ->
                heartbeats[user(ctx).id] = System.currentTimeMillis()
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/transport-config/effective") { ctx -> user(ctx); send(ctx, 200, transportConfig()) }
            // No TURN server stands here; the app keeps its default ICE servers.
            get("/api/turn-credentials") { ctx -> user(ctx); send(ctx, 200, emptyList<Any>()) }
            get("/api/users") { ctx -> send(ctx, 200, contacts(user(ctx))) }
            get("/api/users/search") { ctx ->
                val me = user(ctx)
                val found = userByEmail(ctx.queryParam("email")?.trim().orEmpty())?.takeIf { it.id != me.id }
                send(ctx, 200, listOfNotNull(found?.let { candidate(me, it) }))
            }
            post("/api/user-access") { setAccess(it) }
            get("/api/user-access/outgoing") { ctx ->
                val me = user(ctx)
                val includeDisabled = ctx.queryParam("includeDisabled") == "true"
                send(ctx, 200, users.values.filter { it.id != me.id }
                    .filter { access["${me.id}>${it.id}"] == true || (includeDisabled && access.containsKey("${me.id}>${it.id}")) }
                    .map { candidate(me, it) })
            }
            post("/api/push/token") { ctx ->
                pushTokens[user(ctx).id] = body(ctx).string("token") ?: throw HttpError(400, "token is required")
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/push/token/clear") { ctx -> pushTokens.remove(user(ctx).id); send(ctx, 200, emptyMap<String, Any>()) }
            // A user's circles: those a test gives (`circles`) and those made through the app that the user is in.
            get("/api/circles") { ctx ->
                val me = user(ctx)
                val includeLeft = ctx.queryParam("includeLeft") == "true"
                val made = circleGroups.values.filter { it.status[me.id] in setOf("accepted", "left") }.map { circleJson(it, me.id) }
                send(ctx, 200, (circles[me.id].orEmpty() + made).filter { includeLeft || it["myStatus"] == "accepted" })
            }
            get("/api/circles/invitations") { ctx ->
                val me = user(ctx)
                send(ctx, 200, circleInvites[me.id].orEmpty() + circleGroups.values.filter { it.status[me.id] == "pending" && it.isActive }.map {
                    mapOf("circleId" to it.id, "name" to it.name, "comment" to it.comment, "creatorId" to it.creatorId,
                        "creatorName" to users[it.creatorId]?.displayName, "createdAt" to it.createdAt)
                })
            }
            post("/api/circles/{id}/accept") { ctx -> circleGroups[ctx.pathParam("id")]?.let { answer(ctx, it, "accepted") } ?: answerCircle(ctx, "accepted") }
            post("/api/circles/{id}/reject") { ctx -> circleGroups[ctx.pathParam("id")]?.let { answer(ctx, it, "left") } ?: answerCircle(ctx, "left") }
            post("/api/circles/{id}/leave-permanently") { ctx -> answer(ctx, memberCircle(ctx), "left") }
            post("/api/circles") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val name = body.string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "name is required")
                if (plans[me.id] == null && circleGroups.values.count { it.creatorId == me.id } >= FREE_OWN_CIRCLES) {
                    throw HttpError(402, "Your plan's circles are used up", "group_circle_limit")
                }
                val circle = CircleGroup(UUID.randomUUID().toString(), me.id, name, body.string("comment")?.ifBlank { null }, stamp())
                circle.status[me.id] = "accepted"
                invite(circle, me, body.getAsJsonArray("memberIds")?.map { it.asString }.orEmpty())
                circleGroups[circle.id] = circle
                send(ctx, 201, circleJson(circle, me.id))
            }
            get("/api/circles/{id}/members") { ctx ->
                val circle = memberCircle(ctx)
                send(ctx, 200, circle.status.map { (userId, status) -> memberJson(circle, userId, status) })
            }
            post("/api/circles/{id}/members") { ctx ->
                val me = user(ctx)
                val circle = ownCircle(ctx)
                val ids = body(ctx).getAsJsonArray("memberIds")?.map { it.asString }.orEmpty()
                invite(circle, me, ids)
                send(ctx, 200, ids.map { memberJson(circle, it, circle.status[it]!!) })
            }
            delete("/api/circles/{id}/members/{userId}") { ctx ->
                val circle = ownCircle(ctx)
                val userId = ctx.pathParam("userId")
                if (userId == circle.creatorId || circle.status.remove(userId) == null) throw HttpError(404, "Not a member")
                circle.sharing.remove(userId)
                send(ctx, 200, memberJson(circle, userId, "removed"))
            }
            put("/api/circles/{id}/share-location") { ctx ->
                val me = user(ctx)
                val circle = memberCircle(ctx)
                if (body(ctx).get("enabled")?.asBoolean == true) circle.sharing += me.id else circle.sharing -= me.id
                send(ctx, 200, memberJson(circle, me.id, circle.status[me.id]!!))
            }
            put("/api/circles/{id}/active") { ctx ->
                val me = user(ctx)
                val circle = ownCircle(ctx)
                circle.isActive = body(ctx).get("enabled")?.asBoolean ?: throw HttpError(400, "enabled is required")
                send(ctx, 200, circleJson(circle, me.id))
            }
            post("/api/circles/{id}/avatar") { ctx ->
                val circle = ownCircle(ctx)
                val file = ctx.uploadedFile("avatar") ?: throw HttpError(400, "avatar is required")
                circle.avatarUrl = storeUpload(file.content().readBytes())
                send(ctx, 200, circleJson(circle, circle.creatorId))
            }
            delete("/api/circles/{id}") { ctx ->
                val circle = ownCircle(ctx)
                circleGroups.remove(circle.id)
                send(ctx, 200, emptyMap<String, Any>())
            }
            // The last fix of each member who shares their location in the circle.
            get("/api/circles/{id}/locations") { ctx ->
                val circle = chatCircle(ctx)
                send(ctx, 200, circle.sharing.filter { circle.status[it] == "accepted" }.mapNotNull { id ->
                    locations[id]?.lastOrNull()?.let { mapOf("userId" to id, "displayName" to users[id]?.displayName,
                        "latitude" to it[1], "longitude" to it[2], "recordedAt" to it[0]) }
                })
            }
            get("/api/circles/{id}/messages") { ctx ->
                val me = user(ctx)
                val circle = chatCircle(ctx)
                send(ctx, 200, circleMessages.filter { it.receiverId == circle.id && me.id !in it.hiddenFor }.map(::circleMessageJson))
            }
            post("/api/circles/{id}/messages") { ctx ->
                val text = body(ctx).string("messageText")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "messageText is required")
                send(ctx, 201, circleMessageJson(postToCircle(chatCircle(ctx), user(ctx), text)))
            }
            post("/api/circles/{id}/messages/image") { ctx ->
                val bytes = ctx.uploadedFile("image")?.content()?.readBytes() ?: throw HttpError(400, "image is required")
                send(ctx, 201, circleMessageJson(postToCircle(chatCircle(ctx), user(ctx), null, bytes)))
            }
            patch("/api/circles/{id}/messages/{messageId}") { ctx ->
                val (circle, message) = ownCircleMessage(ctx)
                message.text = body(ctx).string("messageText")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "messageText is required")
                message.editedAt = stamp()
                circleEvent(circle, "circle-message-edited", message)
                send(ctx, 200, mapOf("id" to message.id, "messageText" to message.text, "editedAt" to message.editedAt))
            }
            delete("/api/circles/{id}/messages/{messageId}") { ctx ->
                when (ctx.queryParam("scope")) {
                    "all" -> ownCircleMessage(ctx).let { (circle, message) ->
                        circleMessages.remove(message)
                        circleEvent(circle, "circle-message-deleted", message)
                    }
                    "me" -> {
                        val circle = chatCircle(ctx)
                        circleMessages.firstOrNull { it.id == ctx.pathParam("messageId") && it.receiverId == circle.id }
                            ?.hiddenFor?.add(user(ctx).id) ?: throw HttpError(404, "Message not found")
                    }
                    else -> throw HttpError(400, "scope must be me or all")
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            // Who of the circle is in its group voice now, and who holds the floor.
            get("/api/group-voice/{id}/roster") { ctx ->
                val circle = chatCircle(ctx)
                val channel = voiceChannels[circle.id]
                send(ctx, 200, mapOf("members" to circle.status.filterValues { it == "accepted" }.keys.map {
                    mapOf("userId" to it, "displayName" to users[it]?.displayName, "connected" to (channel?.members?.containsKey(it) == true))
                }, "floor" to channel?.floor))
            }
            // The group-voice relay (GroupVoiceEngine's protocol): JSON text for the roster and the floor, which one
            // member holds at a time; binary Opus packets from the floor's holder go to the others unread.
            ws("/ws/group-voice") { ws ->
                fun channelOf(ctx: WsContext) = voiceChannels.values.firstOrNull { ch -> ch.members.values.any { it.sessionId() == ctx.sessionId() } }
                fun userOf(channel: VoiceChannel, ctx: WsContext) = channel.members.entries.first { it.value.sessionId() == ctx.sessionId() }.key
                fun tell(channel: VoiceChannel, message: Map<String, Any?>, except: String? = null) =
                    channel.members.filterKeys { it != except }.values.forEach { it.send(gson.toJson(message)) }
                fun release(channel: VoiceChannel, userId: String) {
                    if (channel.floor?.get("userId") != userId) return
                    channel.floor = null
                    tell(channel, mapOf("type" to "floor-released", "userId" to userId))
                }
                ws.onConnect { ctx ->
                    val userId = tokens[ctx.queryParam("token")]
                    val circle = circleGroups[ctx.queryParam("circleId").orEmpty()]
                    if (userId == null || circle == null || circle.status[userId] != "accepted") return@onConnect ctx.closeSession(4401, "No such circle")
                    val channel = voiceChannels.computeIfAbsent(circle.id) { VoiceChannel() }
                    // A FREE account's circle has group voice while it has at most FREE_VOICE_MEMBERS members.
                    if (plans[circle.creatorId] == null && circle.status.values.count { it == "accepted" } > FREE_VOICE_MEMBERS) {
                        ctx.send(gson.toJson(mapOf("type" to "upgrade-required", "reason" to "group_voice_limit")))
                        return@onConnect ctx.closeSession(4402, "group_voice_limit")
                    }
                    channel.members.put(userId, ctx)?.closeSession(4409, "Joined again")
                    ctx.send(gson.toJson(mapOf("type" to "joined", "roster" to channel.members.keys.toList(), "floor" to channel.floor)))
                    tell(channel, mapOf("type" to "member-joined", "userId" to userId), except = userId)
                }
                ws.onMessage { ctx ->
                    val channel = channelOf(ctx) ?: return@onMessage
                    val userId = userOf(channel, ctx)
                    val message = gson.fromJson(ctx.message(), JsonObject::class.java)
                    when (message.string("type")) {
                        "floor-request" -> synchronized(channel) {
                            val holder = channel.floor?.get("userId")
                            if (holder != null && holder != userId) return@onMessage ctx.send(gson.toJson(mapOf("type" to "floor-denied", "currentSpeakerId" to holder)))
                            channel.floor = mapOf("userId" to userId, "via" to (message.string("via") ?: "ptt"))
                            tell(channel, mapOf("type" to "floor-granted") + channel.floor!!)
                        }
                        "floor-release" -> synchronized(channel) { release(channel, userId) }
                    }
                }
                ws.onBinaryMessage { ctx ->
                    val channel = channelOf(ctx) ?: return@onBinaryMessage
                    val userId = userOf(channel, ctx)
                    if (channel.floor?.get("userId") != userId) return@onBinaryMessage
                    channel.members.filterKeys { it != userId }.values.forEach { it.send(java.nio.ByteBuffer.wrap(ctx.data(), ctx.offset(), ctx.length())) }
                }
                ws.onClose { ctx ->
                    val channel = channelOf(ctx) ?: return@onClose
                    val userId = userOf(channel, ctx)
                    channel.members.remove(userId)
                    synchronized(channel) { release(channel, userId) }
                    tell(channel, mapOf("type" to "member-left", "userId" to userId))
                }
            }
            get("/api/contact-groups") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf(
                    "groups" to groupsOf(me.id).sortedBy { it.sortOrder }.map(::groupJson),
                    "membershipByContactId" to (memberships[me.id] ?: emptyMap()),
                ))
            }
            post("/api/contact-groups") { ctx ->
                val mine = groupsOf(user(ctx).id)
                val name = body(ctx).string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "name is required")
                val group = Group(UUID.randomUUID().toString(), name, sortOrder = mine.size)
                mine += group
                send(ctx, 201, groupJson(group))
            }
            patch("/api/contact-groups/{id}") { ctx ->
                val group = groupsOf(user(ctx).id).firstOrNull { it.id == ctx.pathParam("id") } ?: throw HttpError(404, "Group not found")
                val body = body(ctx)
                body.string("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { group.name = it }
                body.string("coverUrl")?.let { group.coverUrl = it }
                send(ctx, 200, groupJson(group))
            }
            delete("/api/contact-groups/{id}") { ctx ->
                val me = user(ctx)
                if (!groupsOf(me.id).removeIf { it.id == ctx.pathParam("id") }) throw HttpError(404, "Group not found")
                memberships[me.id]?.replaceAll { _, ids -> ids - ctx.pathParam("id") }
                send(ctx, 200, emptyMap<String, Any>())
            }
            put("/api/contact-groups/reorder") { ctx ->
                val mine = groupsOf(user(ctx).id)
                body(ctx).getAsJsonArray("orderedIds")?.forEachIndexed { index, id ->
                    mine.firstOrNull { it.id == id.asString }?.sortOrder = index
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            put("/api/contact-groups/{contactUserId}/memberships") { ctx ->
                val me = user(ctx)
                val own = groupsOf(me.id).map { it.id }.toSet()
                val ids = body(ctx).getAsJsonArray("groupIds")?.map { it.asString }?.filter { it in own }.orEmpty()
                memberships.computeIfAbsent(me.id) { ConcurrentHashMap() }[ctx.pathParam("contactUserId")] = ids
                send(ctx, 200, mapOf("groupIds" to ids))
            }
            // No image model stands here: a generated cover is one solid colour chosen from the group's name.
            post("/api/contact-groups/cover/generate") { ctx ->
                user(ctx)
                val name = body(ctx).string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "name is required")
                send(ctx, 200, mapOf("previewUrl" to storeImage(solidPng(0xFF000000.toInt() or (name.hashCode() and 0xFFFFFF)))))
            }
            post("/api/contact-groups/cover/upload") { ctx ->
                user(ctx)
                val file = ctx.uploadedFile("image") ?: throw HttpError(400, "image is required")
                send(ctx, 200, mapOf("url" to storeImage(file.content().readBytes())))
            }
            get("/api/images/{id}") { ctx ->
                val bytes = images[ctx.pathParam("id")] ?: throw HttpError(404, "No such image")
                ctx.contentType("image/png").result(bytes)
            }
            post("/api/invitations") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val id = UUID.randomUUID().toString()
                val seconds = body.get("durationSeconds")?.asLong ?: throw HttpError(400, "durationSeconds is required")
                val limit = when (plans[me.id]) { null -> FREE_WEB_INVITES; "PREMIUM_1" -> 30; else -> Int.MAX_VALUE }
                if (invitations.count { it["ownerUserId"] == me.id } >= limit) {
                    throw HttpError(402, "Your plan's web invites are used up", "web_invite_limit")
                }
                val invitation = mapOf(
                    "id" to id, "ownerUserId" to me.id, "mode" to body.string("channel"), "status" to "pending",
                    "allowChat" to (body.string("channel") == "chat"), "allowTranslation" to (body.get("allowTranslation")?.asBoolean ?: true),
                    "accessDurationSeconds" to seconds, "expiresAt" to Instant.now().plusSeconds(seconds).toString(),
                    "guestName" to body.string("guestName"), "source" to body.string("source"),
                    "createdAt" to Instant.now().toString(), "link" to "${baseUrl}invite/$id",
                )
                invitations += invitation
                send(ctx, 201, invitation)
            }
            get("/api/ai-settings") { ctx ->
                val settings = aiSettings[user(ctx).id] ?: gson.toJsonTree(DEFAULT_AI_SETTINGS)
                send(ctx, 200, mapOf("settings" to settings, "availableModels" to AI_MODELS, "availableVoices" to AI_VOICES))
            }
            put("/api/ai-settings") { ctx ->
                val settings = body(ctx)
                if (settings.get("realtimeModel")?.asString !in AI_MODELS.map { it["id"] }) throw HttpError(400, "Unknown model")
                aiSettings[user(ctx).id] = settings
                send(ctx, 200, mapOf("settings" to settings))
            }
            get("/api/invitations") { ctx -> val me = user(ctx); send(ctx, 200, invitations.filter { it["ownerUserId"] == me.id }) }
            post("/api/invitations/{id}/send-email") { ctx ->
                val invitation = ownInvitation(ctx)
                val body = body(ctx)
                val email = body.string("recipientEmail")?.trim()?.takeIf { it.contains('@') } ?: throw HttpError(400, "A valid e-mail is required")
                if (invitationEmails.any { it["invitationId"] == invitation["id"] && it["recipientEmail"] == email }) {
                    throw HttpError(429, "Already sent to this address")
                }
                invitationEmails += mapOf("invitationId" to invitation["id"], "recipientEmail" to email, "link" to body.string("link"), "message" to body.string("message"))
                val sent = invitation + mapOf("recipientEmail" to email, "emailSentAt" to stamp())
                invitations[invitations.indexOf(invitation)] = sent
                send(ctx, 202, sent)
            }
            get("/api/invitations/{id}/messages") { ctx ->
                val invitation = ownInvitation(ctx)
                send(ctx, 200, mapOf("items" to invitationMessages[invitation["id"]].orEmpty(), "hasMore" to false))
            }
            post("/api/invitations/{id}/messages") { ctx ->
                val me = user(ctx)
                val invitation = ownInvitation(ctx)
                val text = body(ctx).string("messageText")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "messageText is required")
                val message = mapOf("type" to "message", "id" to UUID.randomUUID().toString(), "senderId" to me.id, "messageText" to text, "createdAt" to stamp())
                invitationMessages.computeIfAbsent(invitation["id"] as String) { CopyOnWriteArrayList() } += message
                send(ctx, 201, message)
            }
            // No guest has called through an invitation here, so its statistics are empty.
            get("/api/invitations/{id}/stats") { ctx -> ownInvitation(ctx); send(ctx, 200, emptyList<Any>()) }
            post("/api/profile/avatar") { ctx ->
                val me = user(ctx)
                val file = ctx.uploadedFile("avatar") ?: throw HttpError(400, "avatar is required")
                me.avatarUrl = storeUpload(file.content().readBytes())
                send(ctx, 200, mapOf("avatarUrl" to me.avatarUrl))
            }
            get("/uploads/{id}") { ctx -> ctx.result(uploads[ctx.pathParam("id")] ?: throw HttpError(404, "No such file")) }
            get("/api/ringtones") { ctx -> send(ctx, 200, RINGTONES.map { (id, name) -> mapOf("id" to id, "name" to name) }) }
            // A preset's sound: a short tone of its own pitch, as a WAV file.
            get("/api/ringtones/{id}/audio") { ctx ->
                val index = RINGTONES.indexOfFirst { it.first == ctx.pathParam("id") }
                if (index < 0) throw HttpError(404, "No such ringtone")
                ctx.contentType("audio/wav").result(toneWav(440.0 * (index + 1)))
            }
            post("/api/profile/ringtone-selection") { ctx ->
                val me = user(ctx)
                val id = body(ctx).string("ringtoneId")?.takeIf { id -> RINGTONES.any { it.first == id } } ?: throw HttpError(404, "No such ringtone")
                me.ringtoneUrl = "/api/ringtones/$id/audio"
                send(ctx, 200, mapOf("ringtoneUrl" to me.ringtoneUrl))
            }
            post("/api/profile/ringtone") { ctx ->
                val me = user(ctx)
                val file = ctx.uploadedFile("ringtone") ?: throw HttpError(400, "ringtone is required")
                me.ringtoneUrl = storeUpload(file.content().readBytes())
                send(ctx, 200, mapOf("ringtoneUrl" to me.ringtoneUrl))
            }
            put("/api/profile/ringtone-settings") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                body.get("ringtoneVolumePercent")?.takeIf { !it.isJsonNull }?.asInt?.let { me.ringtoneVolumePercent = it.coerceIn(0, 100) }
                body.get("vibrateOnCall")?.takeIf { !it.isJsonNull }?.asBoolean?.let { me.vibrateOnCall = it }
                send(ctx, 200, mapOf("ringtoneVolumePercent" to me.ringtoneVolumePercent, "vibrateOnCall" to me.vibrateOnCall))
            }
            put("/api/tts-speed") { ctx ->
                user(ctx).ttsSpeed = body(ctx).string("speed") ?: throw HttpError(400, "speed is required")
                send(ctx, 200, emptyMap<String, Any>())
            }
            // No SMS goes out: the code waits here, where a test reads it (User.pendingCode).
            post("/api/profile/phone-verification/send") { ctx ->
                val me = user(ctx)
                val phone = body(ctx).string("phoneNumber")?.takeIf { it.matches(Regex("^\\+[1-9]\\d{7,14}$")) }
                    ?: throw HttpError(400, "Invalid phone number")
                if (phone == me.verifiedPhone) {
                    send(ctx, 200, mapOf("status" to "approved", "phoneNumber" to phone, "alreadyVerified" to true))
                } else {
                    me.pendingPhone = phone
                    me.pendingCode = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
                    send(ctx, 200, mapOf("status" to "pending", "phoneNumber" to phone, "resendAfterSeconds" to 60))
                }
            }
            post("/api/profile/phone-verification/confirm") { ctx ->
                val me = user(ctx)
                if (me.pendingCode == null || body(ctx).string("code") != me.pendingCode) throw HttpError(400, "The code is not correct")
                me.verifiedPhone = me.pendingPhone
                me.pendingPhone = null
                me.pendingCode = null
                send(ctx, 200, mapOf("verified" to true, "phoneNumber" to me.verifiedPhone))
            }
            get("/api/location-access/contacts") { ctx ->
                val me = user(ctx)
                send(ctx, 200, users.values.filter { it.id != me.id && allows(me.id, it.id) && allows(it.id, me.id) }.map { other ->
                    val until = locationAccess["${me.id}>${other.id}"]?.takeIf { it > Instant.now() }?.toString()
                    mapOf("id" to other.id, "email" to other.email, "display_name" to other.displayName, "avatar_url" to other.avatarUrl,
                        "location_allowed" to (until != null), "location_expires_at" to until)
                })
            }
            get("/api/location-access/status/{peerId}") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf("canView" to (locationAccess["${ctx.pathParam("peerId")}>${me.id}"]?.isAfter(Instant.now()) == true)))
            }
            post("/api/location-access") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val viewer = body.string("viewerId")?.let { users[it] } ?: throw HttpError(404, "User not found")
                if (body.get("allowed")?.asBoolean == true) {
                    val seconds = body.get("durationSeconds")?.takeIf { !it.isJsonNull }?.asLong ?: throw HttpError(400, "durationSeconds is required")
                    locationAccess["${me.id}>${viewer.id}"] = Instant.now().plusSeconds(seconds)
                } else {
                    locationAccess.remove("${me.id}>${viewer.id}")
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/location-access/revoke-all") { ctx ->
                val me = user(ctx)
                locationAccess.keys.removeIf { it.startsWith("${me.id}>") }
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/locations") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val latitude = body.get("latitude").asDouble
                val longitude = body.get("longitude").asDouble
                locations.computeIfAbsent(me.id) { CopyOnWriteArrayList() } += listOf(stamp(), latitude, longitude)
                checkGeoAlerts(me, latitude, longitude)
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/locations/export.csv") { ctx ->
                val rows = locations[user(ctx).id].orEmpty()
                ctx.contentType("text/csv").result("recordedAt,latitude,longitude\n" + rows.joinToString("") { it.joinToString(",") + "\n" })
            }
            get("/api/locations/{userId}/history-days") { ctx ->
                val days = locations[viewableBy(ctx)].orEmpty().groupBy { (it[0] as String).take(10) }.toSortedMap(compareByDescending { it })
                val limit = ctx.queryParam("limit")?.toInt() ?: 7
                val offset = ctx.queryParam("offset")?.toInt() ?: 0
                send(ctx, 200, mapOf("days" to days.entries.drop(offset).take(limit).map { mapOf("date" to it.key, "pointCount" to it.value.size) },
                    "total" to days.size, "limit" to limit, "offset" to offset))
            }
            get("/api/geo-alerts/tone/{userId}") { ctx ->
                val me = user(ctx)
                val tracked = ctx.pathParam("userId")
                send(ctx, 200, mapOf("toneId" to geoAlertTones["${me.id}>$tracked"], "ownerId" to me.id, "trackedUserId" to tracked))
            }
            put("/api/geo-alerts/tone/{userId}") { ctx ->
                val me = user(ctx)
                val tracked = ctx.pathParam("userId")
                geoAlertTones["${me.id}>$tracked"] = body(ctx).string("toneId") ?: throw HttpError(400, "toneId is required")
                send(ctx, 200, mapOf("toneId" to geoAlertTones["${me.id}>$tracked"], "ownerId" to me.id, "trackedUserId" to tracked))
            }
            get("/api/geo-alerts/{userId}") { ctx ->
                val me = user(ctx)
                val target = viewableBy(ctx)
                send(ctx, 200, geoAlerts.values.filter { it.ownerId == me.id && it.targetUserId == target }.map(::geoAlertJson))
            }
            post("/api/geo-alerts") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val target = body.string("targetUserId") ?: throw HttpError(400, "targetUserId is required")
                if (locationAccess["$target>${me.id}"]?.isAfter(Instant.now()) != true) throw HttpError(403, "You may not see this location")
                if (plans[me.id] == null && geoAlerts.values.count { it.ownerId == me.id } >= FREE_GEO_ALERTS) {
                    throw HttpError(402, "Your plan's geo alerts are used up", "geoalert_limit")
                }
                val radii = body.getAsJsonArray("radiiMeters")?.map { mutableMapOf<String, Any>("id" to UUID.randomUUID().toString(), "radiusMeters" to it.asInt, "isInside" to false) }
                    ?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "radiiMeters is required")
                val alert = GeoAlertRec(UUID.randomUUID().toString(), me.id, target, body.string("name") ?: "Place",
                    body.get("latitude").asDouble, body.get("longitude").asDouble, body.get("approachingWindowSeconds")?.asInt ?: 0, radii.toMutableList())
                geoAlerts[alert.id] = alert
                send(ctx, 201, geoAlertJson(alert))
            }
            put("/api/geo-alerts/{alertId}/radii/{radiusId}") { ctx ->
                val alert = ownGeoAlert(ctx, ctx.pathParam("alertId"))
                val radius = alert.radii.firstOrNull { it["id"] == ctx.pathParam("radiusId") } ?: throw HttpError(404, "No such radius")
                radius["radiusMeters"] = body(ctx).get("radiusMeters")?.asInt?.takeIf { it > 0 } ?: throw HttpError(400, "radiusMeters must be positive")
                send(ctx, 200, radius)
            }
            delete("/api/geo-alerts/{alertId}") { ctx ->
                geoAlerts.remove(ownGeoAlert(ctx, ctx.pathParam("alertId")).id)
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/geo-alerts/{alertId}/route-history") { ctx ->
                val alert = ownGeoAlert(ctx, ctx.pathParam("alertId"))
                send(ctx, 200, locations[alert.targetUserId].orEmpty().map { mapOf("recordedAt" to it[0], "latitude" to it[1], "longitude" to it[2]) })
            }
            get("/api/locations/{userId}") { ctx ->
                val last = locations[viewableBy(ctx)].orEmpty().lastOrNull() ?: throw HttpError(404, "No location yet")
                send(ctx, 200, mapOf("recordedAt" to last[0], "latitude" to last[1], "longitude" to last[2]))
            }
            // The other phone hears it on its control stream, as the app's presence listens for it.
            post("/api/locations/{userId}/refresh-request") { ctx ->
                push(viewableBy(ctx), "location-refresh-requested", mapOf("requestedBy" to user(ctx).id))
                send(ctx, 200, emptyMap<String, Any>())
            }
            // The fixes of a day: a UTC date, or localDate at the phone's offset of tz minutes from UTC.
            get("/api/locations/{userId}/route-history") { ctx ->
                val target = viewableBy(ctx)
                val local = ctx.queryParam("localDate")
                val shift = if (local != null) (ctx.queryParam("tz")?.toLong() ?: 0L) * 60 else 0L
                val day = local ?: ctx.queryParam("date")
                send(ctx, 200, locations[target].orEmpty()
                    .filter { day == null || Instant.parse(it[0] as String).plusSeconds(shift).toString().startsWith(day) }
                    .map { mapOf("recordedAt" to it[0], "latitude" to it[1], "longitude" to it[2]) })
            }
            get("/api/sms-invite-message") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf("message" to "${me.displayName} invites you to talk on Connector: ${ctx.queryParam("link").orEmpty()}".trim()))
            }
            get("/api/messages/{peerId}") { ctx ->
                val me = user(ctx)
                val peerId = ctx.pathParam("peerId")
                val limit = ctx.queryParam("limit")?.toInt() ?: 50
                val before = ctx.queryParam("before")
                val all = conversation(me.id, peerId).filter { before == null || it.createdAt < before }
                send(ctx, 200, mapOf("items" to all.takeLast(limit).map { messageJson(it, me.id) }, "hasMore" to (all.size > limit)))
            }
            post("/api/messages") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val text = body.string("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
                sendMessage(ctx, me, body.string("receiverId"), text)
            }
            post("/api/messages/image") { ctx ->
                val me = user(ctx)
                val bytes = ctx.uploadedFile("image")?.content()?.readBytes() ?: throw HttpError(400, "image is required")
                sendMessage(ctx, me, ctx.formParam("receiverId"), null, bytes)
            }
            post("/api/messages/{peerId}/delivered") { ctx -> markFromPeer(ctx, "messages-delivered") { it.deliveredAt == null } }
            post("/api/messages/{peerId}/read") { ctx -> markFromPeer(ctx, "messages-read") { it.readAt == null } }
            patch("/api/messages/{messageId}") { ctx ->
                val message = ownMessage(ctx)
                message.text = body(ctx).string("messageText")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "messageText is required")
                message.editedAt = stamp()
                push(message.receiverId, "message-edited", messageJson(message))
                send(ctx, 200, mapOf("id" to message.id, "messageText" to message.text, "editedAt" to message.editedAt))
            }
            delete("/api/messages/{messageId}") { ctx ->
                when (ctx.queryParam("scope")) {
                    "all" -> {
                        val message = ownMessage(ctx)
                        messages.remove(message)
                        push(message.receiverId, "message-deleted", mapOf("id" to message.id, "senderId" to message.senderId))
                    }
                    "me" -> {
                        val me = user(ctx)
                        messages.firstOrNull { it.id == ctx.pathParam("messageId") && me.id in setOf(it.senderId, it.receiverId) }
                            ?.hiddenFor?.add(me.id) ?: throw HttpError(404, "Message not found")
                    }
                    else -> throw HttpError(400, "scope must be me or all")
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/internal-calls/text-sharing/{peerId}") { ctx ->
                send(ctx, 200, mapOf("share" to (textSharing["${user(ctx).id}>${ctx.pathParam("peerId")}"] ?: true)))
            }
            put("/api/internal-calls/text-sharing/{peerId}") { ctx ->
                val share = body(ctx).get("share")?.takeIf { !it.isJsonNull }?.asBoolean ?: throw HttpError(400, "share is required")
                textSharing["${user(ctx).id}>${ctx.pathParam("peerId")}"] = share
                send(ctx, 200, mapOf("share" to share))
            }
            get("/api/internal-calls") { ctx ->
                val peerId = ctx.queryParam("peerId")
                val translatedOnly = ctx.queryParam("translatedOnly") == "1"
                send(ctx, 200, mapOf("calls" to internalCalls[user(ctx).id].orEmpty()
                    .filter { peerId == null || it["peer_id"] == peerId }
                    .filter { !translatedOnly || ((it["translation_seconds"] as? Int) ?: 0) > 0 || it["call_type"] == "self" }))
            }
            get("/api/internal-calls/{callId}/messages") { ctx ->
                val me = user(ctx)
                val callId = ctx.pathParam("callId")
                if (internalCalls[me.id].orEmpty().none { it["call_id"] == callId }) throw HttpError(404, "Call not found")
                send(ctx, 200, mapOf("messages" to callMessages[callId].orEmpty()))
            }
            post("/api/self-translation/start") { ctx ->
                val me = user(ctx)
                val cents = balances[me.id] ?: 0
                if (cents < 200) throw HttpError(402, "Translation needs a balance of at least $2.", "INSUFFICIENT_BALANCE")
                val session = SelfSession(UUID.randomUUID().toString(), me.id, body(ctx).string("peerId"), stamp())
                selfSessions[session.id] = session
                send(ctx, 200, mapOf("sessionId" to session.id, "remainingSeconds" to cents * 60L / TRANSLATION_CENTS_PER_MINUTE))
            }
            post("/api/self-translation/{id}/languages") { ctx ->
                val session = selfSession(ctx)
                val body = body(ctx)
                session.own = body.string("ownCode")?.takeIf { it in LANGUAGES.toMap() } ?: throw HttpError(400, "Unknown language")
                session.target = body.string("targetCode")?.takeIf { it in LANGUAGES.toMap() } ?: throw HttpError(400, "Unknown language")
                send(ctx, 200, mapOf(
                    "ownIso" to session.own, "ownName" to LANGUAGES.toMap()[session.own], "targetName" to LANGUAGES.toMap()[session.target],
                    "leftIso" to session.own, "rightIso" to session.target,
                ))
            }
            // No translation model stands here: a phrase comes back as itself, tagged with the language it was put into.
            post("/api/self-translation/{id}/text") { ctx ->
                val session = selfSession(ctx)
                val body = body(ctx)
                val text = body.string("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
                val into = (if (body.get("reverse")?.takeIf { !it.isJsonNull }?.asBoolean == true) session.own else session.target)
                    ?: throw HttpError(409, "Choose both languages first")
                for (line in listOf(
                    mapOf("type" to "chatMessage", "speakerId" to "self-original", "text" to text),
                    mapOf("type" to "chatMessage", "speakerId" to "self-translation", "text" to "[$into] $text"),
                )) {
                    session.lines += line
                    session.socket?.send(gson.toJson(line))
                }
                session.socket?.send(gson.toJson(mapOf("type" to "translationDone")))
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/self-translation/{id}/repeat") { ctx ->
                val session = selfSession(ctx)
                if (session.lines.isEmpty()) throw HttpError(409, "Nothing to repeat yet")
                session.repeats++
                session.socket?.send(gson.toJson(mapOf("type" to "translationDone")))
                send(ctx, 200, emptyMap<String, Any>())
            }
            // A stopped session is kept as a call of type "self" in the user's history, with its lines.
            post("/api/self-translation/{id}/stop") { ctx ->
                val session = selfSession(ctx)
                selfSessions.remove(session.id)
                session.socket?.closeSession()
                internalCalls.computeIfAbsent(session.userId) { CopyOnWriteArrayList() } += mapOf(
                    "id" to session.id, "call_id" to session.id, "peer_id" to session.peerId,
                    "peer_name" to session.peerId?.let { users[it]?.displayName }, "call_type" to "self",
                    "final_status" to "ended", "started_at" to session.startedAt, "ended_at" to stamp(),
                    "translation_source_language" to session.own, "translation_target_language" to session.target,
                    "has_translation_text" to session.lines.isNotEmpty(),
                )
                callMessages[session.id] = session.lines.mapIndexed { index, line ->
                    mapOf("id" to "${session.id}-$index", "speaker_id" to line["speakerId"], "text" to line["text"])
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            // The session's audio socket: the lines above come down it as text frames.
            ws("/ws/internal-fast-audio") { ws ->
                ws.onConnect { ctx ->
                    val userId = tokens[ctx.queryParam("token")]
                    val session = selfSessions[ctx.queryParam("callId").orEmpty()]?.takeIf { it.userId == userId }
                    val call = calls[ctx.queryParam("callId").orEmpty()]?.takeIf { userId == it["callerId"] || userId == it["calleeId"] }
                    // A self-translation session's socket, or a side of a call's fast translation.
                    if (session != null) session.socket = ctx
                    else if (call != null) callFastAudio["${call["id"]}>$userId"] = ctx
                    else ctx.closeSession(4401, "No such session")
                }
                ws.onClose { ctx ->
                    selfSessions.values.filter { it.socket?.sessionId() == ctx.sessionId() }.forEach { it.socket = null }
                    callFastAudio.entries.removeIf { it.value.sessionId() == ctx.sessionId() }
                }
            }
            post("/api/shared-lists") { ctx ->
                val me = user(ctx)
                val body = body(ctx)
                val title = body.string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "title is required")
                // A circle's list is its accepted members' and its card goes to the circle's chat.
                if (body.string("chatType") == "group") {
                    val circle = circleGroups[body.string("circleId").orEmpty()]?.takeIf { it.status[me.id] == "accepted" } ?: throw HttpError(404, "No such circle")
                    val list = SharedList(UUID.randomUUID().toString(), circle.id, me.id, title, body.string("description"),
                        body.string("deadlineAt"), stamp(), circle.status.filterValues { it == "accepted" }.keys.toList(), "group")
                    sharedLists[list.id] = list
                    val card = postToCircle(circle, me, null, sharedListId = list.id)
                    return@post send(ctx, 201, mapOf("list" to listJson(list), "messageId" to card.id))
                }
                if (body.string("chatType") != "private") throw HttpError(400, "Unknown chat type")
                val peer = body.string("peerId")?.let { users[it] }?.takeIf { allows(it.id, me.id) } ?: throw HttpError(404, "User not found")
                val list = SharedList(
                    UUID.randomUUID().toString(), listOf(me.id, peer.id).sorted().joinToString(":"), me.id, title,
                    body.string("description"), body.string("deadlineAt"), stamp(), listOf(me.id, peer.id),
                )
                sharedLists[list.id] = list
                // The list's card in the chat, which both sides' chats load on "new-message".
                val card = Message(UUID.randomUUID().toString(), me.id, peer.id, null, stamp(), sharedListId = list.id)
                messages += card
                list.members.forEach { push(it, "new-message", messageJson(card)) }
                send(ctx, 201, mapOf("list" to listJson(list), "messageId" to card.id))
            }
            get("/api/shared-lists/{id}") { ctx ->
                val list = memberList(ctx, ctx.pathParam("id"))
                send(ctx, 200, mapOf("list" to listJson(list), "items" to listItems.filter { it.parentId == list.id }.map(::itemJson)))
            }
            delete("/api/shared-lists/{id}") { ctx ->
                val me = user(ctx)
                val list = memberList(ctx, ctx.pathParam("id"))
                if (list.createdBy != me.id) throw HttpError(403, "Only its creator can delete a list")
                sharedLists.remove(list.id)
                val items = listItems.filter { it.parentId == list.id }.map { it.id }.toSet()
                listItems.removeIf { it.parentId == list.id }
                listResponses.removeIf { it.parentId in items }
                messages.filter { it.sharedListId == list.id }.forEach { card ->
                    messages.remove(card)
                    list.members.filter { it != me.id }.forEach { push(it, "message-deleted", mapOf("id" to card.id, "senderId" to card.senderId)) }
                }
                circleMessages.filter { it.sharedListId == list.id }.forEach { card ->
                    circleMessages.remove(card)
                    circleGroups[list.chatId]?.let { circleEvent(it, "circle-message-deleted", card) }
                }
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/shared-lists/{id}/items") { ctx ->
                val me = user(ctx)
                val list = memberList(ctx, ctx.pathParam("id"))
                val fields = body(ctx)
                if (ITEM_FIELDS.none { fields.string(it) != null }) throw HttpError(400, "An item needs some content")
                val item = ListEntry(UUID.randomUUID().toString(), list.id, me.id, fields, stamp())
                listItems += item
                listUpdated(list, me)
                send(ctx, 201, itemJson(item))
            }
            get("/api/shared-lists/items/{itemId}") { ctx ->
                val item = memberItem(ctx)
                send(ctx, 200, mapOf(
                    "list" to listJson(sharedLists[item.parentId]!!), "item" to itemJson(item),
                    "responses" to listResponses.filter { it.parentId == item.id }.map(::responseJson),
                ))
            }
            put("/api/shared-lists/items/{itemId}/checked") { ctx ->
                val item = memberItem(ctx)
                item.checked = body(ctx).get("checked")?.takeIf { !it.isJsonNull }?.asBoolean ?: throw HttpError(400, "checked is required")
                listUpdated(sharedLists[item.parentId]!!, user(ctx))
                send(ctx, 200, emptyMap<String, Any>())
            }
            // A response may only carry the item's new checked state, which it then sets.
            post("/api/shared-lists/items/{itemId}/responses") { ctx ->
                val me = user(ctx)
                val item = memberItem(ctx)
                val fields = body(ctx)
                val checked = fields.get("checked")?.takeIf { !it.isJsonNull }?.asBoolean
                if (checked == null && ITEM_FIELDS.none { fields.string(it) != null }) throw HttpError(400, "A response needs some content")
                val response = ListEntry(UUID.randomUUID().toString(), item.id, me.id, fields, stamp())
                checked?.let { item.checked = it; response.checked = it }
                listResponses += response
                listUpdated(sharedLists[item.parentId]!!, me)
                send(ctx, 201, responseJson(response))
            }
            post("/api/shared-lists/media") { ctx ->
                user(ctx)
                val file = ctx.uploadedFile("file") ?: throw HttpError(400, "file is required")
                val url = storeImage(file.content().readBytes())
                send(ctx, 201, mapOf("url" to url, "publicId" to url.substringAfterLast('/'),
                    "resourceType" to if (file.contentType()?.startsWith("video") == true) "video" else "image"))
            }
            get("/api/plan") { ctx -> send(ctx, 200, planJson(user(ctx))) }
            get("/api/billing/entitlements") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf("entitlements" to entitlements[me.id].orEmpty().map {
                    mapOf("featureKey" to it, "productId" to it.lowercase(), "productType" to "subscription", "isActive" to true)
                }))
            }
            get("/api/stripe/subscription") { ctx ->
                val plan = plans[user(ctx).id]
                send(ctx, 200, mapOf("subscription" to plan?.let { mapOf("plan" to it, "active" to true) }))
            }
            post("/api/stripe/checkout/subscription") { ctx ->
                val me = user(ctx)
                val plan = body(ctx).string("plan")?.takeIf { it in PAID_PLANS && PAID_PLANS.indexOf(it) > PAID_PLANS.indexOf(plans[me.id]) }
                    ?: throw HttpError(400, "This plan cannot be bought from your current plan")
                send(ctx, 200, mapOf("url" to checkout(me, mapOf("purpose" to "subscription", "plan" to plan))))
            }
            post("/api/stripe/checkout/topup") { ctx ->
                val me = user(ctx)
                val cents = body(ctx).get("amountCents")?.asInt?.takeIf { it in 100..50000 } ?: throw HttpError(400, "Amount out of range")
                send(ctx, 200, mapOf("url" to checkout(me, mapOf("purpose" to "topup", "amountCents" to cents))))
            }
            // The payment page: it takes no payment, and only leads back into the app.
            get("/checkout/{id}") { ctx ->
                val session = checkouts[ctx.pathParam("id")] ?: throw HttpError(404, "No such checkout")
                ctx.html("<p>No payment is taken here.</p><a href=\"${session["successUrl"]}\">Done</a> <a href=\"${session["cancelUrl"]}\">Cancel</a>")
            }
            get("/api/stripe/session/{id}") { ctx ->
                val me = user(ctx)
                val session = checkouts[ctx.pathParam("id")]?.takeIf { it["userId"] == me.id } ?: throw HttpError(404, "No such checkout")
                send(ctx, 200, mapOf("paid" to false, "purpose" to session["purpose"], "plan" to session["plan"],
                    "amountCents" to session["amountCents"], "currency" to "USD", "email" to me.email))
            }
            get("/api/telnyx/pstn-translation/calls") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf("calls" to pstnCalls.values.filter { it["userId"] == me.id }.sortedByDescending { it["started_at"] as String }))
            }
            post("/api/telnyx/pstn-translation/prepare") { ctx ->
                val me = user(ctx)
                val id = UUID.randomUUID().toString()
                pstnCalls[id] = ConcurrentHashMap<String, Any?>(mapOf("id" to id, "userId" to me.id, "from_number" to me.callerIdNumber,
                    "to_number" to body(ctx).string("toNumber"), "started_at" to stamp(), "direction" to "outgoing").filterValues { it != null })
                send(ctx, 200, mapOf("pstnCallId" to id, "clientState" to java.util.Base64.getEncoder().encodeToString(id.toByteArray())))
            }
            // A call that came in to the user's number, as the phone network's webhook told it.
            post("/api/telnyx/pstn-translation/prepare-incoming") { ctx ->
                val me = user(ctx)
                val id = UUID.randomUUID().toString()
                pstnCalls[id] = ConcurrentHashMap<String, Any?>(mapOf("id" to id, "userId" to me.id, "to_number" to me.callerIdNumber,
                    "from_number" to pstnCallers.remove(me.id), "started_at" to stamp(), "direction" to "incoming").filterValues { it != null })
                send(ctx, 200, mapOf("pstnCallId" to id))
            }
            get("/api/sms/capability") { ctx ->
                val me = user(ctx)
                send(ctx, 200, if (me.callerIdNumber != null) mapOf("capable" to true, "reason" to null)
                    else mapOf("capable" to false, "reason" to "you have no phone number yet"))
            }
            get("/api/sms/messages") { ctx ->
                val me = user(ctx)
                send(ctx, 200, mapOf("messages" to smsMessages.filter { it["userId"] == me.id }.map { it - "userId" }))
            }
            post("/api/sms/send") { ctx ->
                val me = user(ctx)
                val from = me.callerIdNumber ?: throw HttpError(409, "You have no phone number yet")
                val req = body(ctx)
                val to = req.string("to")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "to is required")
                val text = req.string("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
                val message = mapOf("id" to UUID.randomUUID().toString(), "userId" to me.id, "direction" to "outgoing", "text" to text,
                    "status" to "sent", "created_at" to stamp(), "peer_number" to to, "from_number" to from)
                smsMessages += message
                send(ctx, 200, mapOf("message" to message - "userId", "telnyxMessageId" to message["id"]))
            }
            // Number ordering: the countries, types and prices the phone network sells, and what each type asks for.
            get("/api/telnyx/supported-countries") { ctx -> user(ctx); send(ctx, 200, mapOf("countries" to NUMBER_REQUIREMENTS.keys.sorted())) }
            get("/api/telnyx/number-prices") { ctx ->
                user(ctx)
                val country = ctx.queryParam("countryCode").orEmpty().uppercase()
                val types = ctx.queryParam("types").orEmpty().split(',').map { it.trim() }
                send(ctx, 200, mapOf("prices" to NUMBER_PRICES[country].orEmpty().filterKeys { it in types }))
            }
            get("/api/telnyx/number-requirements") { ctx ->
                user(ctx)
                val country = ctx.queryParam("country").orEmpty().uppercase()
                send(ctx, 200, mapOf("countryCode" to country, "options" to NUMBER_REQUIREMENTS[country].orEmpty()))
            }
            post("/api/telnyx/requirements-assistant") { ctx ->
                user(ctx)
                val req = body(ctx)
                val country = req.string("countryCode").orEmpty().uppercase()
                val type = req.string("phoneNumberType").orEmpty()
                val asked = req.string("message").orEmpty()
                val option = NUMBER_REQUIREMENTS[country].orEmpty().firstOrNull { it["phoneNumberType"] == type }
                    ?: throw HttpError(404, "No such number type in $country")
                @Suppress("UNCHECKED_CAST")
                val needs = (option["requirements"] as List<Map<String, Any?>>).joinToString("; ") { "${it["name"]}: ${it["description"]}" }
                send(ctx, 200, mapOf("reply" to "For a $type number in $country you need - $needs. (You asked: $asked)"))
            }
            post("/api/telnyx/phone-application/submit") { ctx ->
                val me = user(ctx)
                val country = ctx.formParam("countryCode")?.uppercase() ?: throw HttpError(400, "countryCode is required")
                val type = ctx.formParam("phoneNumberType") ?: throw HttpError(400, "phoneNumberType is required")
                @Suppress("UNCHECKED_CAST")
                val option = NUMBER_REQUIREMENTS[country].orEmpty().firstOrNull { it["phoneNumberType"] == type }
                    ?: throw HttpError(400, "No such number type in $country")
                val answers = gson.fromJson(ctx.formParam("textRequirements") ?: "{}", JsonObject::class.java)
                val address = gson.fromJson(ctx.formParam("addressRequirement") ?: "{}", JsonObject::class.java)
                @Suppress("UNCHECKED_CAST")
                for (requirement in option["requirements"] as List<Map<String, Any?>>) {
                    val id = requirement["id"] as String
                    val given = when (requirement["type"]) {
                        "textual" -> answers.get(id)?.asString?.isNotBlank() == true
                        "address" -> address.get("street_address")?.asString?.isNotBlank() == true
                        "document" -> ctx.uploadedFile("document_$id") != null
                        else -> true
                    }
                    if (!given) throw HttpError(400, "${requirement["name"]} is required")
                }
                val request = NumberRequest(UUID.randomUUID().toString(), me.id, country, type, stamp())
                request.answers = answers
                request.address = address
                ctx.uploadedFileMap().forEach { (field, files) -> request.documents[field.removePrefix("document_")] = files.first().content().readBytes() }
                numberRequests[request.id] = request
                send(ctx, 200, application(request, me))
            }
            get("/api/telnyx/phone-application") { ctx ->
                val me = user(ctx)
                val latest = numberRequests.values.filter { it.userId == me.id }.maxByOrNull { it.createdAt } ?: throw HttpError(404, "No application")
                send(ctx, 200, application(latest, me))
            }
            get("/api/telnyx/available-numbers") { ctx ->
                val me = user(ctx)
                val request = numberRequests[ctx.queryParam("requestId").orEmpty()]?.takeIf { it.userId == me.id && it.status == "approved" }
                    ?: throw HttpError(404, "No approved request")
                val code = COUNTRY_DIALLING_CODES.getValue(request.countryCode)
                val price = NUMBER_PRICES.getValue(request.countryCode).getValue(request.numberType)
                val taken = phoneNumbers.values.flatten().toSet()
                // The offered numbers are built here from the country's dialling code and a fixed
                // pattern, so every approved request for a country sees the same three, less any
                // already bought. The phone network's own number search lists numbers that are
                // actually free in its inventory.
                send(ctx, 200, mapOf("numbers" to (1..3).map { "+${code}30555000$it" }.filter { it !in taken }.map {
                    mapOf("phoneNumber" to it, "upfrontCost" to price["upfrontMin"], "monthlyCost" to price["monthlyMin"], "currency" to "USD", "location" to request.countryCode)
                }))
            }
            get("/api/telnyx/my-numbers") { ctx -> send(ctx, 200, myNumbers(user(ctx))) }
            // Buying the number picked for an approved request: its first month and set-up are taken from the balance.
            post("/api/telnyx/my-numbers/purchase") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val request = numberRequests[req.string("requestId")]?.takeIf { it.userId == me.id && it.status == "approved" }
                    ?: throw HttpError(409, "The request is not approved")
                val number = req.string("phoneNumber") ?: throw HttpError(400, "phoneNumber is required")
                val price = NUMBER_PRICES.getValue(request.countryCode).getValue(request.numberType)
                val cents = Math.round(((price["monthlyMin"] as String).toDouble() + (price["upfrontMin"] as String).toDouble()) * 100).toInt()
                if ((balances[me.id] ?: 0) < cents) throw HttpError(402, "The balance does not cover the number")
                balances.merge(me.id, -cents) { a, b -> a + b }
                // Buying changes only this process's records: the request's number, the user's
                // list of numbers, the caller id and the balance. Nothing is ordered from the
                // phone network, where a number has to be bought through a number order before it
                // can be used.
                request.phoneNumber = number
                phoneNumbers.computeIfAbsent(me.id) { CopyOnWriteArrayList() } += number
                if (me.callerIdNumber == null) me.callerIdNumber = number
                send(ctx, 200, myNumbers(me))
            }
            post("/api/telnyx/my-numbers/outgoing") { ctx ->
                val me = user(ctx)
                val number = body(ctx).string("numberId")?.takeIf { it in phoneNumbers[me.id].orEmpty() } ?: throw HttpError(404, "No such number")
                me.callerIdNumber = number
                send(ctx, 200, myNumbers(me))
            }
            get("/api/telnyx/my-numbers/requests/{requestId}/comments") { ctx ->
                val me = user(ctx)
                val request = numberRequests[ctx.pathParam("requestId")]?.takeIf { it.userId == me.id } ?: throw HttpError(404, "No such request")
                send(ctx, 200, comments(request))
            }
            post("/api/telnyx/my-numbers/requests/{requestId}/comments") { ctx ->
                val me = user(ctx)
                val request = numberRequests[ctx.pathParam("requestId")]?.takeIf { it.userId == me.id } ?: throw HttpError(404, "No such request")
                request.comments += false to (body(ctx).string("body")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "body is required"))
                send(ctx, 200, comments(request))
            }
            // Translation of a call needs a balance of $2; it is put into the caller's language (target). Two-way: the
            // user's own speech goes to the other party too, put into the other party's language.
            for ((path, outgoing) in listOf("start" to false, "two-way/start" to true)) post("/api/telnyx/pstn-translation/$path") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val call = pstnCallOf(me, req.string("pstnCallId")) ?: throw HttpError(404, "No such call")
                if ((balances[me.id] ?: 0) < 200) throw HttpError(402, "Translation needs a balance of at least $2.")
                call["translation_source_language"] = req.string("sourceLanguageName")
                call["translation_target_language"] = req.string("targetLanguageName")
                call["translation_target_iso"] = req.string("targetLanguageIsoCode")
                call["translating"] = true
                if (outgoing) call["outgoing"] = true
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/telnyx/pstn-translation/outgoing/stop") { ctx ->
                pstnCallOf(user(ctx), body(ctx).string("pstnCallId"))?.set("outgoing", false)
                send(ctx, 200, emptyMap<String, Any>())
            }
            // Fast translation: each phrase the user says is put into the other party's language and said on the line.
            post("/api/telnyx/pstn-translation/fast/start") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val call = pstnCallOf(me, req.string("pstnCallId")) ?: throw HttpError(404, "No such call")
                if ((balances[me.id] ?: 0) < 200) throw HttpError(402, "Translation needs a balance of at least $2.")
                call["translation_source_language"] = req.string("peerLanguageName")
                call["translation_target_language"] = req.string("ownLanguageName")
                call["translation_target_iso"] = req.string("ownLanguageIsoCode")
                call["peer_iso"] = req.string("peerLanguageIsoCode")
                call["translating"] = true
                send(ctx, 200, mapOf("ownIso" to req.string("ownLanguageIsoCode"), "peerIso" to req.string("peerLanguageIsoCode")))
            }
            post("/api/telnyx/pstn-translation/fast/text") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val id = req.string("pstnCallId").orEmpty()
                val call = pstnCalls[id]?.takeIf { it["userId"] == me.id && it["translating"] == true } ?: throw HttpError(409, "Fast translation is not running")
                val text = req.string("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
                val said = "[${call["peer_iso"]}] $text"
                pstnMessages.merge(id, listOf(mapOf("id" to UUID.randomUUID().toString(), "text" to "${me.displayName}: $said", "created_at" to stamp())), List<Map<String, Any?>>::plus)
                call["has_translation_text"] = true
                pstnAudio[id]?.send(gson.toJson(mapOf("type" to "chatMessage", "speakerId" to me.id, "speakerName" to me.displayName, "text" to "$text\n$said")))
                send(ctx, 200, emptyMap<String, Any>())
            }
            for (path in listOf("stop", "fast/stop")) post("/api/telnyx/pstn-translation/$path") { ctx ->
                pstnCallOf(user(ctx), body(ctx).string("pstnCallId"))?.set("translating", false)
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/telnyx/pstn-translation/audio-enabled") { ctx ->
                pstnCallOf(user(ctx), body(ctx).string("pstnCallId"))?.set("translation_audio_enabled", true)
                send(ctx, 200, emptyMap<String, Any>())
            }
            get("/api/telnyx/pstn-translation/messages") { ctx ->
                val me = user(ctx)
                val id = ctx.queryParam("pstnCallId").orEmpty()
                pstnCallOf(me, id) ?: throw HttpError(404, "No such call")
                send(ctx, 200, mapOf("messages" to pstnMessages[id].orEmpty()))
            }
            ws("/ws/pstn-translation-audio") { ws ->
                ws.onConnect { ctx ->
                    val userId = tokens[ctx.queryParam("token")]
                    val id = ctx.queryParam("pstnCallId").orEmpty()
                    if (userId == null || pstnCalls[id]?.get("userId") != userId) ctx.closeSession(4401, "No such call")
                    else pstnAudio[id] = ctx
                }
                ws.onClose { ctx -> pstnAudio.entries.removeIf { it.value.sessionId() == ctx.sessionId() } }
            }
            // The call's price: the destination's rate for each started minute, taken from the balance once per call.
            post("/api/telnyx/phone-application/charge-call") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val digits = req.string("destination").orEmpty().filter { it.isDigit() }
                val seconds = req.get("durationSeconds")?.asLong ?: 0L
                val rate = (3 downTo 1).map { digits.take(it) }.firstOrNull { it in OUTBOUND_RATES }?.let { OUTBOUND_RATES[it] } ?: DEFAULT_OUTBOUND_RATE
                val fresh = chargedCalls.add(req.string("callId") ?: throw HttpError(400, "callId is required"))
                val cents = if (fresh) Math.round(rate * 100 * ((seconds + 59) / 60)).toInt() else 0
                val balance = balances.merge(me.id, -cents) { a, b -> a + b }
                send(ctx, 200, mapOf("chargedCents" to cents, "newBalanceCents" to balance, "ratePerMinute" to rate,
                    "currency" to "USD", "alreadyCharged" to !fresh))
            }
            post("/api/telnyx/pstn-translation/finalize-call") { ctx ->
                val me = user(ctx)
                val req = body(ctx)
                val call = pstnCallOf(me, req.string("pstnCallId")) ?: throw HttpError(404, "No such call")
                call["ended_at"] = stamp()
                call["duration_seconds"] = req.get("durationSeconds")?.asInt
                call["charged_cents"] = req.get("chargedCents")?.asInt
                call["currency"] = req.string("currency")
                send(ctx, 200, emptyMap<String, Any>())
            }
            // Server-sent events, served by hand: the app's stream asks without "Accept: text/event-stream".
            get("/api/call/stream") { ctx ->
                val userId = ctx.queryParam("token")?.let { tokens[it] } ?: throw HttpError(401, "Not signed in")
                ctx.res().apply {
                    status = 200
                    characterEncoding = "UTF-8"
                    contentType = "text/event-stream"
                    addHeader("Cache-Control", "no-cache")
                    flushBuffer()
                }
                ctx.async({ it.timeout = 0L }) { openStream(userId, EventStream(ctx.res().outputStream)) }
            }
            post("/api/call") { ctx -> startCall(ctx) }
            get("/api/call/{id}") { ctx ->
                user(ctx)
                send(ctx, 200, calls[ctx.pathParam("id")] ?: throw HttpError(404, "No such call"))
            }
            post("/api/call/{id}/ringing") { ctx -> moveCall(ctx, "ringing", setOf("calling"), callee = true) }
            post("/api/call/{id}/accept") { ctx -> moveCall(ctx, "accepted", LIVE_CALL - "accepted", callee = true) }
            post("/api/call/{id}/decline") { ctx -> moveCall(ctx, "declined", LIVE_CALL - "accepted", callee = true) }
            post("/api/call/{id}/cancel") { ctx -> moveCall(ctx, "cancelled", LIVE_CALL - "accepted", callee = false) }
            post("/api/call/{id}/end") { ctx -> moveCall(ctx, "ended", setOf("accepted"), callee = null) }
            post("/api/call/{id}/heartbeat") { ctx ->
                val me = user(ctx)
                callHeartbeats["${party(ctx, me)["id"]}>${me.id}"] = System.currentTimeMillis()
                send(ctx, 200, emptyMap<String, Any>())
            }
            // The caller's or the callee's language in this call, which also becomes that user's profile language.
            post("/api/call/{id}/language") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                val code = body(ctx).string("language")?.takeIf { it in LANGUAGES.toMap() } ?: throw HttpError(400, "Unknown language")
                me.languageCode = code
                val side = if (me.id == call["callerId"]) "callerLanguage" else "calleeLanguage"
                val updated = call + mapOf(side to code, "updatedAt" to stamp())
                calls[call["id"] as String] = updated
                for (party in listOf(updated["callerId"], updated["calleeId"])) push(party as String, "call-updated", updated)
                send(ctx, 200, updated)
            }
            // A side's translation mode in the call: translation runs while either side has one.
            post("/api/call/{id}/translation") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                val body = body(ctx)
                val mode = body.get("mode")?.takeIf { !it.isJsonNull }?.asInt ?: if (body.get("enabled")?.asBoolean == true) 1 else 0
                val side = if (me.id == call["callerId"]) "callerTranslationMode" else "calleeTranslationMode"
                val other = if (side == "callerTranslationMode") call["calleeTranslationMode"] else call["callerTranslationMode"]
                val updated = call + mapOf(side to mode, "translationEnabled" to (mode > 0 || (other as Int? ?: 0) > 0), "updatedAt" to stamp())
                calls[call["id"] as String] = updated
                for (party in listOf(updated["callerId"], updated["calleeId"])) push(party as String, "call-updated", updated)
                send(ctx, 200, updated)
            }
            // The Tor tier's audio and video relays: the two sides of a call's session are paired by call and session
            // token, and once both are in each hears "RELAY_READY"; then each message of one goes to the other unread.
            for (relay in listOf("/ws/media-relay-audio", "/ws/media-relay-video")) ws(relay) { ws ->
                val sides = ConcurrentHashMap<String, CopyOnWriteArrayList<WsContext>>()
                fun others(ctx: WsContext) = sides.values.firstOrNull { it.any { side -> side.sessionId() == ctx.sessionId() } }.orEmpty().filter { it.sessionId() != ctx.sessionId() }
                ws.onConnect { ctx ->
                    val userId = tokens[ctx.queryParam("token")]
                    val call = calls[ctx.queryParam("callId").orEmpty()]
                    if (userId == null || call == null || (userId != call["callerId"] && userId != call["calleeId"])) ctx.closeSession(4401, "No such call")
                    else {
                        val pair = sides.computeIfAbsent("${call["id"]}>${ctx.queryParam("sessionToken")}") { CopyOnWriteArrayList() }.apply { add(ctx) }
                        if (pair.size == 2) pair.forEach { it.send("RELAY_READY") }
                    }
                }
                ws.onMessage { ctx -> others(ctx).forEach { it.send(ctx.message()) } }
                ws.onBinaryMessage { ctx -> others(ctx).forEach { it.send(java.nio.ByteBuffer.wrap(ctx.data(), ctx.offset(), ctx.length())) } }
                ws.onClose { ctx -> sides.values.forEach { pair -> pair.removeIf { it.sessionId() == ctx.sessionId() } } }
            }
            ws("/ws/call-audio") { ws ->
                ws.onConnect { ctx ->
                    val userId = tokens[ctx.queryParam("token")]
                    val call = calls[ctx.queryParam("callId").orEmpty()]
                    if (userId == null || call == null || (userId != call["callerId"] && userId != call["calleeId"])) ctx.closeSession(4401, "No such call")
                    else callAudio["${call["id"]}>$userId"] = ctx
                }
                ws.onClose { ctx -> callAudio.entries.removeIf { it.value.sessionId() == ctx.sessionId() } }
            }
            // Fast translation in a call: the speaker's phrases, put into the listener's language.
            post("/api/call/{id}/fast/start") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                val peer = users[if (me.id == call["callerId"]) call["calleeId"] else call["callerId"]]
                fastControl(call, me, on = true, continuous = false)
                send(ctx, 200, mapOf("ownIso" to me.languageCode, "ownName" to me.displayName, "peerIso" to peer?.languageCode,
                    "peerName" to peer?.displayName, "leader" to true))
            }
            post("/api/call/{id}/fast/text") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                val text = body(ctx).string("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "text is required")
                val peerId = if (me.id == call["callerId"]) call["calleeId"] as String else call["callerId"] as String
                fastPhrases += mapOf("callId" to call["id"], "speakerId" to me.id, "text" to text)
                val line = { said: String -> gson.toJson(mapOf("type" to "chatMessage", "speakerId" to me.id, "speakerName" to me.displayName, "text" to said)) }
                callFastAudio["${call["id"]}>${me.id}"]?.send(line(text))
                callFastAudio["${call["id"]}>$peerId"]?.send(line("[${users[peerId]?.languageCode}] $text"))
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/call/{id}/fast/stop") { ctx ->
                val me = user(ctx)
                fastControl(party(ctx, me), me, on = false, continuous = false)
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/call/{id}/fast/mode") { ctx ->
                val me = user(ctx)
                val continuous = body(ctx).get("continuous")?.asBoolean == true
                fastControl(party(ctx, me), me, on = true, continuous = continuous)
                send(ctx, 200, emptyMap<String, Any>())
            }
            // The media relay is this server.
            get("/api/call/{id}/relay") { ctx -> party(ctx, user(ctx)); send(ctx, 200, mapOf("relayBaseUrl" to baseUrl)) }
            post("/api/media-relay-http/{id}/register") { ctx ->
                val me = user(ctx)
                pollRelays.computeIfAbsent(party(ctx, me)["id"] as String) { ConcurrentHashMap() }[me.id] = PollQueue()
                send(ctx, 200, emptyMap<String, Any>())
            }
            // One byte says what follows: 0 nothing yet, 1 the other side is in (once), 2 the other side's frames.
            get("/api/media-relay-http/{id}/poll") { ctx ->
                val me = user(ctx)
                val relay = pollRelays[party(ctx, me)["id"]] ?: throw HttpError(409, "Not registered")
                val queue = relay[me.id] ?: throw HttpError(409, "Not registered")
                val answer = if (relay.size == 2 && !queue.told) {
                    queue.told = true
                    byteArrayOf(1)
                } else queue.frames.poll(POLL_WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)?.let { first ->
                    val out = ByteArrayOutputStream().apply { write(2); write(first) }
                    generateSequence { queue.frames.poll() }.forEach(out::write)
                    out.toByteArray()
                } ?: byteArrayOf(0)
                ctx.contentType("application/octet-stream").result(answer)
            }
            post("/api/media-relay-http/{id}/send") { ctx ->
                val me = user(ctx)
                val bytes = ctx.bodyAsBytes()
                pollRelays[party(ctx, me)["id"]]?.forEach { (userId, queue) -> if (userId != me.id) queue.frames.offer(bytes) }
                send(ctx, 200, emptyMap<String, Any>())
            }
            post("/api/call/{id}/protocol") { ctx -> party(ctx, user(ctx)); send(ctx, 200, emptyMap<String, Any>()) }
            post("/api/call/{id}/signal") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                val body = body(ctx)
                val other = if (call["callerId"] == me.id) call["calleeId"] else call["callerId"]
                val signal = mapOf(
                    "id" to UUID.randomUUID().toString(), "callId" to call["id"], "senderId" to me.id,
                    "receiverId" to (body.string("receiverId") ?: other), "type" to body.string("type"),
                    "payload" to body.getAsJsonObject("payload"), "createdAt" to stamp(),
                )
                signals += signal
                push(signal["receiverId"] as String, "signal", signal)
                send(ctx, 200, signal)
            }
            get("/api/call/{id}/signals") { ctx ->
                val me = user(ctx)
                val call = party(ctx, me)
                send(ctx, 200, signals.filter { it["callId"] == call["id"] && it["receiverId"] == me.id })
            }
            get("/api/call-history/{peerId}") { ctx ->
                val me = user(ctx)
                val peer = ctx.pathParam("peerId")
                send(ctx, 200, messages.filter { it.callId != null && setOf(it.senderId, it.receiverId) == setOf(me.id, peer) }.map { entry ->
                    val call = calls.getValue(entry.callId!!)
                    mapOf("id" to entry.id, "callId" to entry.callId, "callerId" to call["callerId"], "calleeId" to call["calleeId"],
                        "callerName" to call["callerName"], "calleeName" to users[call["calleeId"]]?.displayName,
                        "startedAt" to call["createdAt"], "endedAt" to call["endedAt"], "durationSeconds" to entry.durationSeconds,
                        "wasDelivered" to (entry.outcome == "answered"), "finalStatus" to call["status"])
                })
            }
        }.start("127.0.0.1", port)
        tlsRelay = startTlsRelay()
        return this
    }

    fun stop() {
        streams.values.flatten().forEach { it.closed.complete(Unit) }
        app?.stop()
        app = null
        runCatching { tlsRelay?.close() }
        tlsRelay = null
    }

    private var tlsRelay: java.net.ServerSocket? = null

    /**
     * The TLS/TCP media relay on 127.0.0.1:[TLS_RELAY_PORT]. A side names itself with one line,
     * "token=…&callId=…&epoch=…"; once both sides of the call are in, each hears "RELAY_READY" and
     * the bytes of one go to the other unread.
     */
    private fun startTlsRelay(): java.net.ServerSocket {
        val keys = javax.net.ssl.KeyManagerFactory.getInstance("PKIX").apply { init(relayKeyStore(), RELAY_PASSWORD) }
        val context = javax.net.ssl.SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = context.serverSocketFactory.createServerSocket()
        server.reuseAddress = true
        server.bind(java.net.InetSocketAddress("127.0.0.1", TLS_RELAY_PORT))
        val waiting = ConcurrentHashMap<String, java.net.Socket>()
        fun daemon(work: () -> Unit) = Thread(work).apply { isDaemon = true; start() }
        daemon {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                daemon {
                    runCatching {
                        val input = socket.getInputStream()
                        val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
                        val fields = line.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                        val userId = tokens[fields["token"]]
                        val call = calls[fields["callId"]]
                        if (userId == null || call == null || (userId != call["callerId"] && userId != call["calleeId"])) {
                            socket.getOutputStream().write("REFUSED\n".toByteArray())
                            socket.close()
                            return@runCatching
                        }
                        val callId = call["id"] as String
                        val other = synchronized(waiting) { waiting.remove(callId).also { if (it == null) waiting[callId] = socket } } ?: return@runCatching
                        for (side in listOf(other, socket)) side.getOutputStream().apply { write("RELAY_READY\n".toByteArray()); flush() }
                        for ((from, to) in listOf(other to socket, socket to other)) daemon {
                            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                            runCatching { to.close() }
                        }
                    }
                }
            }
        }
        return server
    }

    private fun register(ctx: Context) {
        val body = body(ctx)
        val email = body.string("email")?.trim().orEmpty()
        val password = body.string("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) throw HttpError(400, "Email and password are required")
        if (!email.contains('@')) throw HttpError(400, "Invalid email address")
        synchronized(users) {
            if (userByEmail(email) != null) throw HttpError(409, "This email is already registered", "EMAIL_TAKEN")
            val user = User(
                id = UUID.randomUUID().toString(),
                email = email,
                password = password,
                displayName = body.string("displayName")?.trim()?.ifEmpty { null } ?: email.substringBefore('@'),
                deviceId = body.string("deviceId"),
            )
            users[user.id] = user
            send(ctx, 201, session(user))
        }
    }

    private fun login(ctx: Context) {
        val body = body(ctx)
        val user = userByEmail(body.string("email")?.trim().orEmpty())
        if (user == null || user.password != body.string("password")) {
            throw HttpError(401, "Invalid email or password")
        }
        body.string("deviceId")?.let { user.deviceId = it }
        send(ctx, 200, session(user))
    }

    private fun updateProfile(ctx: Context) {
        val user = user(ctx)
        val body = body(ctx)
        body.string("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.displayName = it }
        body.string("countryCode")?.let { user.countryCode = it }
        body.string("languageCode")?.let { user.languageCode = it }
        body.string("translationEngine")?.let { user.translationEngine = it }
        send(ctx, 200, profile(user, null))
    }

    /** A circle made through the app that the signed-in user belongs to (or was invited to), or 404. */
    private fun memberCircle(ctx: Context): CircleGroup {
        val me = user(ctx)
        return circleGroups[ctx.pathParam("id")]?.takeIf { it.status.containsKey(me.id) } ?: throw HttpError(404, "No such circle")
    }

    /** The circle of the path if the signed-in user is an accepted member, whose chat, map and voice they share; 403 otherwise. */
    private fun chatCircle(ctx: Context): CircleGroup =
        memberCircle(ctx).takeIf { it.status[user(ctx).id] == "accepted" } ?: throw HttpError(403, "Not a member of this circle")

    /** The circle message of the path that the signed-in user sent, with its circle, or 404. */
    private fun ownCircleMessage(ctx: Context): Pair<CircleGroup, Message> {
        val circle = chatCircle(ctx)
        return circle to (circleMessages.firstOrNull { it.id == ctx.pathParam("messageId") && it.receiverId == circle.id && it.senderId == user(ctx).id }
            ?: throw HttpError(404, "Message not found"))
    }

    /** Posts [text], [image] or a list's card from [me] to [circle]: its members hear it, and the others get a push. */
    private fun postToCircle(circle: CircleGroup, me: User, text: String?, image: ByteArray? = null, sharedListId: String? = null): Message {
        val message = Message(UUID.randomUUID().toString(), me.id, circle.id, text, stamp(), image?.let(::storeImage), image?.size, sharedListId = sharedListId)
        circleMessages += message
        circleEvent(circle, "circle-message", message)
        circle.status.filter { (id, status) -> status == "accepted" && id != me.id }.keys.forEach {
            sentPushes += mapOf("to" to it, "type" to "circle_message", "circleId" to circle.id, "circleName" to circle.name,
                "senderName" to me.displayName, "text" to text.orEmpty(), "hasImage" to (image != null).toString())
        }
        return message
    }

    private fun circleEvent(circle: CircleGroup, event: String, message: Message) =
        circle.status.filterValues { it == "accepted" }.keys.forEach { push(it, event, circleMessageJson(message)) }

    private fun circleMessageJson(message: Message) =
        messageJson(message) + mapOf("circleId" to message.receiverId, "senderName" to users[message.senderId]?.displayName)

    /** The circle of the path if the signed-in user created it; 403 for its other members. */
    private fun ownCircle(ctx: Context): CircleGroup {
        val circle = memberCircle(ctx)
        if (circle.creatorId != user(ctx).id) throw HttpError(403, "Only the circle's creator can do this")
        return circle
    }

    /** Invites the creator's contacts among [ids] who are not members yet. */
    private fun invite(circle: CircleGroup, creator: User, ids: List<String>) {
        for (id in ids) {
            if (users[id] == null || !allows(creator.id, id)) throw HttpError(400, "Only your contacts can be invited")
            if (circle.status[id] != "accepted") circle.status[id] = "pending"
        }
    }

    private fun answer(ctx: Context, circle: CircleGroup, status: String) {
        val me = user(ctx)
        if (!circle.status.containsKey(me.id) || me.id == circle.creatorId) throw HttpError(404, "No such invitation")
        circle.status[me.id] = status
        if (status == "left") circle.sharing -= me.id
        send(ctx, 200, memberJson(circle, me.id, status))
    }

    private fun memberJson(circle: CircleGroup, userId: String, status: String) = mapOf(
        "circleId" to circle.id, "userId" to userId, "status" to status, "shareLocation" to (userId in circle.sharing),
        "displayName" to users[userId]?.displayName, "email" to users[userId]?.email,
    )

    /** The circle as [userId] sees it. */
    private fun circleJson(circle: CircleGroup, userId: String): Map<String, Any?> {
        val accepted = circle.status.filterValues { it == "accepted" }.keys.toList()
        return mapOf(
            "id" to circle.id, "creatorId" to circle.creatorId, "name" to circle.name, "comment" to circle.comment,
            "isCreator" to (circle.creatorId == userId), "isActive" to circle.isActive, "memberCount" to accepted.size,
            "pendingCount" to circle.status.values.count { it == "pending" }, "shareLocation" to (userId in circle.sharing),
            "avatarUrl" to circle.avatarUrl, "createdAt" to circle.createdAt, "memberIds" to accepted,
            "lastActivityAt" to circle.createdAt, "myStatus" to (circle.status[userId] ?: "left"),
        )
    }

    /** Joins or leaves a circle, answering its invitation when there is one. */
    private fun answerCircle(ctx: Context, status: String) {
        val me = user(ctx)
        val id = ctx.pathParam("id")
        val invite = circleInvites[me.id]?.firstOrNull { it["circleId"] == id }
        circleInvites[me.id]?.remove(invite)
        val mine = circles.getOrPut(me.id) { CopyOnWriteArrayList() }
        val circle = mine.firstOrNull { it["id"] == id }
            ?: invite?.let {
                mapOf(
                    "id" to id, "creatorId" to it["creatorId"], "name" to it["name"], "isActive" to true,
                    "memberIds" to listOf(it["creatorId"], me.id), "lastMessageAt" to Instant.now().toString(),
                )
            }
            ?: throw HttpError(404, "No such circle")
        mine.remove(circle)
        mine += circle + ("myStatus" to status)
        send(ctx, 200, mapOf("circleId" to id, "userId" to me.id, "status" to status))
    }

    /** Mutual contacts, and the users who allow me whom I don't allow yet (pending invitations). */
    private fun contacts(me: User): List<Map<String, Any?>> = users.values
        .filter { it.id != me.id && allows(it.id, me.id) }
        .sortedBy { it.displayName }
        .map { other ->
            userJson(other) + mapOf(
                "accessStatus" to if (allows(me.id, other.id)) "mutual" else "pendingIncoming",
                "isOnline" to (streamCount(other.id) > 0),
            )
        }

    /** The signed-in user's self-translation session of the path, or 404. */
    private fun selfSession(ctx: Context): SelfSession {
        val me = user(ctx)
        return selfSessions[ctx.pathParam("id")]?.takeIf { it.userId == me.id } ?: throw HttpError(404, "Session not found")
    }

    /** The shared list [id] if the signed-in user is one of its members, or 404. */
    private fun memberList(ctx: Context, id: String): SharedList {
        val me = user(ctx)
        return sharedLists[id]?.takeIf { me.id in it.members } ?: throw HttpError(404, "List not found")
    }

    private fun memberItem(ctx: Context): ListEntry {
        val item = listItems.firstOrNull { it.id == ctx.pathParam("itemId") } ?: throw HttpError(404, "Item not found")
        memberList(ctx, item.parentId)
        return item
    }

    /** Tells the list's other members that it changed. */
    private fun listUpdated(list: SharedList, actor: User) =
        list.members.filter { it != actor.id }.forEach { push(it, "shared-list-updated", mapOf("listId" to list.id, "chatId" to list.chatId)) }

    private fun listJson(list: SharedList) = mapOf(
        "id" to list.id, "chatType" to list.chatType, "chatId" to list.chatId, "createdBy" to list.createdBy, "title" to list.title,
        "description" to list.description, "deadlineAt" to list.deadlineAt, "createdAt" to list.createdAt, "updatedAt" to list.createdAt,
    )

    private fun entryJson(entry: ListEntry): Map<String, Any?> = ITEM_FIELDS.associateWith { entry.fields.string(it) } +
        mapOf("id" to entry.id, "checked" to entry.checked, "createdAt" to entry.createdAt,
            "numericValue" to entry.fields.get("numericValue")?.takeIf { !it.isJsonNull }?.asDouble)

    private fun itemJson(item: ListEntry): Map<String, Any?> {
        val responses = listResponses.filter { it.parentId == item.id }
        return entryJson(item) + mapOf(
            "listId" to item.parentId, "createdBy" to item.userId, "creatorName" to users[item.userId]?.displayName,
            "position" to listItems.filter { it.parentId == item.parentId }.indexOf(item),
            "responseCount" to responses.size, "latestResponse" to responses.lastOrNull()?.let(::responseJson),
        )
    }

    private fun responseJson(response: ListEntry) = entryJson(response) +
        mapOf("itemId" to response.parentId, "userId" to response.userId, "userName" to users[response.userId]?.displayName)

    /** The messages between two users that [userId] still sees, oldest first. */
    private fun conversation(userId: String, peerId: String) = messages.filter {
        userId !in it.hiddenFor && ((it.senderId == userId && it.receiverId == peerId) || (it.senderId == peerId && it.receiverId == userId))
    }

    /** A message as [viewerId] sees it: a call entry is outgoing for its caller. */
    private fun messageJson(message: Message, viewerId: String? = null) = mapOf(
        "type" to if (message.callId != null) "call" else if (message.sharedListId != null) "shared_list" else "message",
        "callId" to message.callId, "outcome" to message.outcome, "durationSeconds" to message.durationSeconds,
        "direction" to if (message.senderId == viewerId) "outgoing" else "incoming",
        "sharedListId" to message.sharedListId,
        "sharedList" to message.sharedListId?.let { sharedLists[it] }?.let { list ->
            val items = listItems.filter { it.parentId == list.id }
            mapOf("id" to list.id, "title" to list.title, "totalItems" to items.size, "checkedItems" to items.count { it.checked })
        }, "id" to message.id, "senderId" to message.senderId, "receiverId" to message.receiverId,
        "messageText" to message.text, "imageUrl" to message.imageUrl, "imageSizeBytes" to message.imageSizeBytes,
        "createdAt" to message.createdAt, "editedAt" to message.editedAt,
        "isDelivered" to (message.deliveredAt != null), "deliveredAt" to message.deliveredAt,
        "isRead" to (message.readAt != null), "readAt" to message.readAt,
    )

    /** Sends [text] or [image] from [me] to [receiverId], who must be a contact that allows it; the receiver hears "new-message" and gets a push. */
    private fun sendMessage(ctx: Context, me: User, receiverId: String?, text: String?, image: ByteArray? = null) {
        val receiver = receiverId?.let { users[it] } ?: throw HttpError(404, "User not found")
        if (!allows(receiver.id, me.id)) throw HttpError(403, "This user does not accept your messages")
        val message = Message(UUID.randomUUID().toString(), me.id, receiver.id, text, stamp(), image?.let(::storeImage), image?.size)
        messages += message
        push(receiver.id, "new-message", messageJson(message))
        sentPushes += mapOf("to" to receiver.id, "type" to "chat_message", "senderId" to me.id, "senderName" to me.displayName,
            "text" to text.orEmpty(), "hasImage" to (image != null).toString())
        send(ctx, 201, messageJson(message))
    }

    /** Marks the peer's messages to me that [unmarked] picks as delivered or read, and tells the peer. */
    private fun markFromPeer(ctx: Context, event: String, unmarked: (Message) -> Boolean) {
        val me = user(ctx)
        val peerId = ctx.pathParam("peerId")
        val now = stamp()
        val marked = messages.filter { it.senderId == peerId && it.receiverId == me.id && unmarked(it) }
        for (message in marked) {
            message.deliveredAt = message.deliveredAt ?: now
            if (event == "messages-read") message.readAt = now
        }
        if (marked.isNotEmpty()) push(peerId, event, mapOf("userId" to me.id, "ids" to marked.map { it.id }))
        send(ctx, 200, emptyMap<String, Any>())
    }

    /** The message of the path that the signed-in user sent, or 404. */
    private fun ownMessage(ctx: Context): Message {
        val me = user(ctx)
        return messages.firstOrNull { it.id == ctx.pathParam("messageId") && it.senderId == me.id }
            ?: throw HttpError(404, "Message not found")
    }

    private fun planJson(user: User): Map<String, Any?> {
        val plan = plans[user.id] ?: "FREE"
        return mapOf(
            "plan" to plan, "confirmedPlan" to plan, "isPremium" to (plan != "FREE"),
            "limits" to if (plan == "FREE") mapOf("webInvites" to FREE_WEB_INVITES, "locationHistoryDays" to 1, "ownCircles" to FREE_OWN_CIRCLES,
                "activeGeoAlerts" to FREE_GEO_ALERTS, "radioGroups" to 1, "radioMembers" to FREE_VOICE_MEMBERS) else emptyMap(),
            "rules" to mapOf("translationMinBalanceCents" to 200),
        )
    }

    /** A checkout session of [user]; the address of its page. */
    private fun checkout(user: User, details: Map<String, Any?>): String {
        val id = "cs_" + UUID.randomUUID().toString().replace("-", "")
        val back = "com.dravelix.app://payment-result?sessionId=$id&status="
        checkouts[id] = details + mapOf("userId" to user.id, "successUrl" to back + "success", "cancelUrl" to back + "cancel")
        return "${baseUrl}checkout/$id"
    }

    /** The user of the path, whose location the signed-in user may see (their own, granted to them or shared in a circle of both), or 403. */
    private fun viewableBy(ctx: Context): String {
        val me = user(ctx)
        val target = ctx.pathParam("userId")
        // A member who shares in a circle is seen by its members, as on the circle's map.
        val inSharedCircle = circleGroups.values.any { target in it.sharing && it.status[target] == "accepted" && it.status[me.id] == "accepted" }
        if (target != me.id && !inSharedCircle && locationAccess["$target>${me.id}"]?.isAfter(Instant.now()) != true) {
            throw HttpError(403, "You may not see this location")
        }
        return target
    }

    /** A fix of [user] that enters or leaves a radius of an alert on them flips it, and the alert's owner gets a geo_alert push. */
    private fun checkGeoAlerts(user: User, latitude: Double, longitude: Double) {
        for (alert in geoAlerts.values.filter { it.targetUserId == user.id }) {
            val meters = distanceMeters(latitude, longitude, alert.latitude, alert.longitude)
            for (radius in alert.radii) {
                val inside = meters <= (radius["radiusMeters"] as Int)
                if (inside == radius["isInside"]) continue
                radius["isInside"] = inside
                val what = "${user.displayName} ${if (inside) "reached" else "left"} ${alert.name}"
                sentPushes += mapOf(
                    "to" to alert.ownerId, "type" to "geo_alert", "title" to what, "body" to "$what (${radius["radiusMeters"]} m)",
                    "toneId" to (geoAlertTones["${alert.ownerId}>${user.id}"] ?: "tone_1"), "targetUserId" to user.id, "contactName" to user.displayName,
                )
            }
        }
    }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    private fun ownGeoAlert(ctx: Context, id: String): GeoAlertRec {
        val me = user(ctx)
        return geoAlerts[id]?.takeIf { it.ownerId == me.id } ?: throw HttpError(404, "No such alert")
    }

    private fun geoAlertJson(alert: GeoAlertRec) = mapOf(
        "id" to alert.id, "ownerId" to alert.ownerId, "targetUserId" to alert.targetUserId, "name" to alert.name,
        "latitude" to alert.latitude, "longitude" to alert.longitude, "approachingWindowSeconds" to alert.windowSeconds, "radii" to alert.radii,
    )

    /** The invitation of the path that the signed-in user made, or 404. */
    private fun ownInvitation(ctx: Context): Map<String, Any?> {
        val me = user(ctx)
        return invitations.firstOrNull { it["id"] == ctx.pathParam("id") && it["ownerUserId"] == me.id } ?: throw HttpError(404, "Invitation not found")
    }

    /** Keeps an uploaded file; its path on this server, as the app's profile fields hold it. */
    private fun storeUpload(bytes: ByteArray): String {
        val id = UUID.randomUUID().toString()
        uploads[id] = bytes
        return "/uploads/$id"
    }

    /** One second of a sine tone, 8 kHz mono 16-bit PCM in a WAV file. */
    private fun toneWav(hz: Double): ByteArray {
        val rate = 8000
        val pcm = java.nio.ByteBuffer.allocate(rate * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate) pcm.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(rate * 2)
        return header.array() + pcm.array()
    }

    private fun storeImage(bytes: ByteArray): String {
        val id = UUID.randomUUID().toString()
        images[id] = bytes
        return "${baseUrl}api/images/$id"
    }

    private fun solidPng(argb: Int): ByteArray {
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, argb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun groupJson(group: Group) = mapOf(
        "id" to group.id, "name" to group.name, "coverUrl" to group.coverUrl, "sortOrder" to group.sortOrder,
    )

    private fun candidate(me: User, other: User) = mapOf(
        "id" to other.id,
        "email" to other.email,
        "display_name" to other.displayName,
        "my_outgoing_allowed" to allows(me.id, other.id),
    )

    private fun setAccess(ctx: Context) {
        val me = user(ctx)
        val body = body(ctx)
        val target = body.string("targetUserId")?.let { users[it] } ?: throw HttpError(404, "User not found")
        val allowed = body.get("allowed")?.takeIf { !it.isJsonNull }?.asBoolean ?: throw HttpError(400, "allowed is required")
        access["${me.id}>${target.id}"] = allowed
        // The other side's home list changes: an invitation appears, becomes a contact, or goes.
        push(target.id, "presence", mapOf("userId" to me.id))
        send(ctx, 200, mapOf("id" to "${me.id}>${target.id}", "userId" to me.id, "targetUserId" to target.id, "allowed" to allowed))
    }

    private fun application(request: NumberRequest, user: User): Map<String, Any?> = mapOf(
        "id" to request.id, "userId" to user.id, "countryCode" to request.countryCode, "phoneNumberType" to request.numberType,
        "status" to request.status, "rejectionComment" to request.rejectionComment, "createdAt" to request.createdAt,
        "requirementGroupId" to request.requirementGroupId,
        "phoneNumber" to request.phoneNumber, "outgoingNumber" to request.phoneNumber?.let { user.callerIdNumber })

    private fun myNumbers(user: User): Map<String, Any?> {
        val requests = numberRequests.values.filter { it.userId == user.id }.sortedBy { it.createdAt }
        return mapOf(
            "numbers" to phoneNumbers[user.id].orEmpty().map { number ->
                val request = requests.firstOrNull { it.phoneNumber == number }
                mapOf("id" to number, "phoneNumber" to number, "countryCode" to request?.countryCode, "numberType" to request?.numberType,
                    "status" to "success", "isOutgoing" to (number == user.callerIdNumber), "requestId" to request?.id)
            },
            "requests" to requests.map {
                mapOf("id" to it.id, "countryCode" to it.countryCode, "numberType" to it.numberType, "status" to it.status,
                    "requirementGroupId" to it.requirementGroupId,
                    "rejectionComment" to it.rejectionComment, "createdAt" to it.createdAt)
            },
        )
    }

    private fun comments(request: NumberRequest) = mapOf("comments" to request.comments.mapIndexed { i, (fromSupport, text) ->
        mapOf("id" to "$i", "body" to text, "fromSupport" to fromSupport)
    })

    private fun sipCredential(ctx: Context) {
        val user = user(ctx)
        val justCreated = user.sipUsername == null
        if (justCreated) {
            user.sipUsername = "sip-" + user.id.take(8)
            user.sipPassword = UUID.randomUUID().toString()
        }
        send(ctx, 200, mapOf(
            "sipUsername" to user.sipUsername,
            "sipPassword" to user.sipPassword,
            "callerIdNumber" to user.callerIdNumber,
            "justCreated" to justCreated,
        ))
    }

    /** Starts [ctx]'s call: a caller already in a call is refused, a callee in one declines it as busy. */
    private fun startCall(ctx: Context) {
        val me = user(ctx)
        val body = body(ctx)
        val callee = body.string("calleeId")?.let { users[it] } ?: throw HttpError(404, "User not found")
        fun inCall(id: String) = calls.values.any { it["status"] in LIVE_CALL && (it["callerId"] == id || it["calleeId"] == id) }
        if (inCall(me.id)) throw HttpError(409, "You are already in a call", "already_in_call")
        val busy = inCall(callee.id)
        val now = stamp()
        val call = mapOf(
            "id" to UUID.randomUUID().toString(), "callerId" to me.id, "callerName" to me.displayName, "calleeId" to callee.id,
            "status" to if (busy) "declined" else "calling", "autoDeclinedReason" to if (busy) "busy" else null,
            "callType" to (body.string("callType") ?: "audio"), "callerLanguage" to me.languageCode,
            "calleeLanguage" to callee.languageCode, "createdAt" to now, "updatedAt" to now, "endedAt" to if (busy) now else null,
        )
        calls[call["id"] as String] = call
        if (busy) logCall(call) else {
            sentPushes += mapOf("to" to callee.id, "type" to "incoming_call", "callId" to call["id"] as String, "callerId" to me.id,
                "callerName" to me.displayName, "callType" to call["callType"] as String)
            push(callee.id, "call-updated", call)
            ringTimer.schedule({ if (calls[call["id"]]?.get("status") in setOf("calling", "ringing")) changeCall(call["id"] as String, "timeout") },
                ringTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        send(ctx, 201, call)
    }

    /** The call of [ctx]'s path, which [me] must be a party of. */
    private fun party(ctx: Context, me: User): Map<String, Any?> {
        val call = calls[ctx.pathParam("id")] ?: throw HttpError(404, "No such call")
        if (me.id != call["callerId"] && me.id != call["calleeId"]) throw HttpError(403, "Not your call")
        return call
    }

    /** Moves [ctx]'s call to [status] from one of [from]: the callee's, the caller's, or either side's ([callee] null) move. */
    private fun moveCall(ctx: Context, status: String, from: Set<String>, callee: Boolean?) {
        val me = user(ctx)
        val call = party(ctx, me)
        if (callee != null && (me.id == call["calleeId"]) != callee) throw HttpError(403, "Not yours to $status")
        if (call["status"] !in from) throw HttpError(409, "The call is ${call["status"]}")
        send(ctx, 200, changeCall(call["id"] as String, status))
    }

    /** Sets a call's status, tells both sides, and logs a finished call in their conversation. */
    private fun changeCall(id: String, status: String): Map<String, Any?> {
        val now = stamp()
        val call = calls.getValue(id) + mapOf("status" to status, "updatedAt" to now) +
            if (status == "accepted") mapOf("acceptedAt" to now) else if (status in LIVE_CALL) emptyMap() else mapOf("endedAt" to now)
        calls[id] = call
        for (side in listOf(call["callerId"], call["calleeId"])) push(side as String, "call-updated", call)
        if (status !in LIVE_CALL) logCall(call)
        return call
    }

    private fun logCall(call: Map<String, Any?>) {
        val outcome = when {
            call["acceptedAt"] != null -> "answered"
            call["autoDeclinedReason"] == "busy" -> "busy"
            call["status"] == "declined" -> "declined"
            else -> "no_answer"
        }
        val seconds = (call["acceptedAt"] as String?)?.let { java.time.Duration.between(Instant.parse(it), Instant.parse(call["endedAt"] as String)).seconds.toInt() } ?: 0
        val entry = Message(UUID.randomUUID().toString(), call["callerId"] as String, call["calleeId"] as String, null, call["createdAt"] as String,
            callId = call["id"] as String, outcome = outcome, durationSeconds = seconds)
        messages += entry
        for (side in listOf(entry.senderId, entry.receiverId)) push(side, "new-message", messageJson(entry, side))
    }

    private fun openStream(userId: String, stream: EventStream) {
        val clients = streams.computeIfAbsent(userId) { CopyOnWriteArrayList() }
        clients += stream
        stream.send(": connected\n\n")
        stream.closed.join()
        clients.remove(stream)
    }

    /** One control route, server1, which is this server. */
    private fun transportConfig(): Map<String, Any?> = mapOf(
        "configVersion" to 1,
        "applyImmediately" to false,
        "controlRoutes" to listOf(mapOf(
            "routeId" to "server1", "priority" to 0, "enabled" to true, "baseUrl" to baseUrl,
            "connectTimeoutMs" to 5000, "requestTimeoutMs" to 8000, "maxConsecutiveFailures" to 3, "cooldownMs" to 30000,
        )),
        "failoverParams" to mapOf(
            "latencyWarningMs" to 800, "latencyFailoverMs" to 2500, "consecutiveFailures" to 3,
            "connectTimeoutMs" to 5000, "requestTimeoutMs" to 8000, "sseReconnectTimeoutMs" to 10000,
            "iceDisconnectedGraceMs" to 5000, "iceRestartTimeoutMs" to 8000, "routeSwitchCooldownMs" to 30000,
            "minRouteStayMs" to 15000, "retryInitialDelayMs" to 1000, "retryMaxDelayMs" to 30000,
            "backoffMultiplier" to 2.0, "maxRecoveryAttempts" to 6, "torBootstrapTimeoutMs" to torBootstrapTimeoutMs,
        ),
        "controlMode" to "AUTO",
        "mediaMode" to if (mediaForcedTier == null) "AUTO" else "MANUAL",
        "mediaForcedTier" to mediaForcedTier,
        "manualFallbackAllowed" to true,
        "protectedRouteAllowed" to false,
        "ownCoturnServers" to emptyList<Any>(),
        "torEnabled" to torEnabled,
        "torBridgeLines" to mapOf("webtunnel" to emptyList<String>(), "obfs4" to emptyList<String>()),
        "pendingActionVersion" to 0,
    )

    private fun session(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return mapOf("token" to token, "user" to userJson(user))
    }

    private fun userJson(user: User): Map<String, Any?> = mapOf(
        "id" to user.id,
        "email" to user.email,
        "displayName" to user.displayName,
        "languageCode" to user.languageCode,
        "country_code" to user.countryCode,
        "isAdmin" to false,
    )

    private fun profile(user: User, deviceId: String?): Map<String, Any?> = mapOf(
        "id" to user.id,
        "email" to user.email,
        "displayName" to user.displayName,
        "countryCode" to user.countryCode,
        "languageCode" to user.languageCode,
        "balanceCents" to (balances[user.id] ?: 0),
        "avatarUrl" to user.avatarUrl,
        "ringtoneUrl" to user.ringtoneUrl,
        "ringtoneVolumePercent" to user.ringtoneVolumePercent,
        "vibrateOnCall" to user.vibrateOnCall,
        "translationEngine" to user.translationEngine,
        "phoneVerified" to (user.verifiedPhone != null),
        "verifiedPhoneNumber" to user.verifiedPhone,
        "balanceCurrency" to "USD",
        "isAdmin" to false,
        "deviceRecognized" to (deviceId != null && deviceId == user.deviceId),
    )

    /** The signed-in user of a request (Authorization: Bearer <token>), or 401. */
    fun user(ctx: Context): User {
        val token = ctx.header("Authorization")?.removePrefix("Bearer ")?.trim()
        return token?.let { tokens[it] }?.let { users[it] } ?: throw HttpError(401, "Not signed in")
    }

    private fun body(ctx: Context): JsonObject =
        runCatching { gson.fromJson(ctx.body(), JsonObject::class.java) }.getOrNull() ?: JsonObject()

    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun error(message: String, code: String?) = mapOf("error" to message, "code" to code)

    private fun send(ctx: Context, status: Int, body: Any) {
        ctx.status(status).contentType("application/json").result(gson.toJson(body))
    }

    companion object {
        private const val TRANSLATION_CENTS_PER_MINUTE = 10
        /** Invitation links a FREE account may make. */
        private const val FREE_WEB_INVITES = 5
        /** Circles a FREE account may create. */
        /** The TLS/TCP media relay's port, the one the app's TLS/TCP engine dials on the relay host. */
        const val TLS_RELAY_PORT = 5349
        private val RELAY_PASSWORD = "stand-in".toCharArray()

        /**
         * The relay's key and a trust store holding its certificate, made once per process where this
         * machine's TLS trust setting (javax.net.ssl.trustStore) points, or in a new folder.
         */
        private val relayFiles by lazy {
            val trust = System.getProperty("javax.net.ssl.trustStore")?.let { java.io.File(it) }
                ?: java.io.File(java.nio.file.Files.createTempDirectory("relay-certificate").toFile(), "trust.p12")
            trust.parentFile.mkdirs()
            val keys = java.io.File(trust.parentFile, "relay.p12")
            val cert = java.io.File(trust.parentFile, "relay.pem")
            listOf(trust, keys, cert).forEach { it.delete() }
            val keytool = java.io.File(System.getProperty("java.home"), "bin/keytool").path
            val pass = String(RELAY_PASSWORD)
            fun run(vararg args: String) =
                check(ProcessBuilder(keytool, *args).redirectErrorStream(true).start().waitFor() == 0) { "keytool ${args[0]} failed" }
            run("-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
            run("-exportcert", "-rfc", "-alias", "relay", "-keystore", keys.path, "-storepass", pass, "-file", cert.path)
            run("-importcert", "-noprompt", "-alias", "relay", "-file", cert.path, "-keystore", trust.path, "-storetype", "PKCS12", "-storepass", pass)
            keys to trust
        }

        private fun relayKeyStore() = java.security.KeyStore.getInstance("PKCS12").apply {
            relayFiles.first.inputStream().use { load(it, RELAY_PASSWORD) }
        }

        /**
         * Makes the relay's certificate and points this process's TLS trust at it, as the machine's setting
         * for a phone that trusts the relay; it must run before anything in the process uses TLS.
         */
        fun trustRelayCertificate() {
            System.setProperty("javax.net.ssl.trustStore", relayFiles.second.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(RELAY_PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        /** How long a relay poll waits for frames before it answers "nothing yet". */
        private const val POLL_WAIT_MS = 2_000L
        /** The statuses of a call still going on. */
        private val LIVE_CALL = setOf("calling", "ringing", "accepted")
        private const val FREE_OWN_CIRCLES = 1
        /** The phone network's price per minute (USD) by dialling code, and for any other destination. */
        private val OUTBOUND_RATES = mapOf("1" to 0.013, "44" to 0.021, "49" to 0.024, "33" to 0.022, "34" to 0.019)
        private const val DEFAULT_OUTBOUND_RATE = 0.15
        private val COUNTRY_DIALLING_CODES = mapOf("DE" to "49", "GB" to "44")
        /** What the phone network asks for a number, by country: each type's requirements. */
        private val NUMBER_REQUIREMENTS: Map<String, List<Map<String, Any?>>> = mapOf(
            "DE" to listOf(mapOf("phoneNumberType" to "local", "endUserTypes" to listOf("individual"), "requirements" to listOf(
                mapOf("id" to "de-name", "name" to "Full name", "type" to "textual", "description" to "as in your passport"),
                mapOf("id" to "de-address", "name" to "Address in Germany", "type" to "address", "description" to "where you live"),
                mapOf("id" to "de-proof", "name" to "Proof of address", "type" to "document", "description" to "a bill or a registration, at most 3 months old"),
            ))),
            "GB" to listOf(mapOf("phoneNumberType" to "mobile", "requirements" to listOf(
                mapOf("id" to "gb-name", "name" to "Full name", "type" to "textual", "description" to "as in your passport"),
            ))),
        )
        private val NUMBER_PRICES = mapOf(
            "DE" to mapOf("local" to mapOf("monthlyMin" to "1.50", "monthlyMax" to "1.50", "upfrontMin" to "1.00", "upfrontMax" to "1.00", "currency" to "USD", "count" to 3)),
            "GB" to mapOf("mobile" to mapOf("monthlyMin" to "2.00", "monthlyMax" to "2.00", "upfrontMin" to "0.00", "upfrontMax" to "0.00", "currency" to "USD", "count" to 3)),
        )
        /** The members a FREE account's circle may have for its group voice. */
        private const val FREE_VOICE_MEMBERS = 5
        /** Geo alerts a FREE account may keep. */
        private const val FREE_GEO_ALERTS = 1
        /** The paid plans, lowest first. */
        private val PAID_PLANS = listOf("PREMIUM_1", "PREMIUM_2")
        private val RINGTONES = listOf("chime" to "Chime", "bells" to "Bells", "marimba" to "Marimba")
        /** The text fields of a list item or response (numericValue besides). */
        private val ITEM_FIELDS = listOf("text", "additionalText", "unit", "photoUrl", "videoUrl", "numericValue")
        private val STAMP = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
        private val LANGUAGES = listOf(
            "en" to "English", "de" to "German", "es" to "Spanish", "fr" to "French",
            "it" to "Italian", "pl" to "Polish", "uk" to "Ukrainian",
        )
        private val AI_MODELS = listOf(mapOf("id" to "realtime-standard", "label" to "Standard"), mapOf("id" to "realtime-mini", "label" to "Mini"))
        private val AI_VOICES = listOf("alloy", "verse")
        private val DEFAULT_AI_SETTINGS = mapOf(
            "realtimeModel" to "realtime-standard", "voice" to "alloy", "vadThreshold" to 0.5, "prefixPaddingMs" to 300,
            "silenceDurationMs" to 500, "interruptResponse" to true, "createResponse" to true, "instructions" to null,
            "subtitlesEnabled" to true,
        )
        /** ISO 639-3 of each language, for the phone's text-to-speech voices. */
        private val ISO_639_3 = mapOf("en" to "eng", "de" to "deu", "es" to "spa", "fr" to "fra", "it" to "ita", "pl" to "pol", "uk" to "ukr")
        private val COUNTRIES = listOf(
            "US" to "United States", "GB" to "United Kingdom", "DE" to "Germany", "ES" to "Spain",
            "FR" to "France", "IT" to "Italy", "PL" to "Poland", "UA" to "Ukraine",
        )

        /** Runs the stand-in on 127.0.0.1 (port from the first argument, 8080 by default) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            trustRelayCertificate()
            val backend = Backend().start(args.firstOrNull()?.toInt() ?: 8080)
            println("backend stand-in on ${backend.baseUrl}")
        }
    }
}
