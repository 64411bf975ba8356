package com.dravelix.app.ui.call

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.PhoneAudio
import com.dravelix.app.R
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.ui.MainActivity
import com.google.gson.JsonObject
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.torproject.jni.TorService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Call audio over the media tiers that run here; Bob's phone is the project's own engine, driven by the test. */
class CallMediaJobsTest : AppTest() {

    private val played = PhoneAudio.played

    private fun phonesHaveMicrophoneAndOpus() = PhoneAudio.install()

    /** Ann's phone in the test's call. */
    private var ann: MainActivity? = null

    @After
    fun phonesOff() {
        // Ann hangs up, which stops her media engines before her microphone goes.
        ann?.hangUp()
        // A new test is a new process, which starts without Tor.
        TorController.stop()
        PhoneAudio.remove()
    }

    /** Bob's phone: one of the project's own audio engines on a call's relay; it returns its stop. */
    private fun interface BobsEngine {
        fun start(callId: String, session: String, key: ByteArray, epoch: Int, listener: TorAudioListener): () -> Unit
    }

    private val httpPolling = BobsEngine { callId, _, key, epoch, listener ->
        HttpPollingAudioEngine(backend.baseUrl, tokenOf("bob@example.com"), callId, key, epoch, listener).apply { start() }::stop
    }
    private val tlsTcp = BobsEngine { callId, _, key, epoch, listener ->
        TlsTcpAudioEngine(backend.baseUrl, tokenOf("bob@example.com"), callId, key, epoch, listener).apply { start() }::stop
    }
    private val tor = BobsEngine { callId, session, key, epoch, listener ->
        // Bob's engine goes through the Tor proxy that Ann's phone brings up.
        waitUntil("Tor's proxy") { TorController.socksAddress() != null }
        val query = "token=${tokenOf("bob@example.com")}&callId=$callId&sessionToken=$session"
        TorAudioEngine(backend.baseUrl, query, key, epoch, callId, listener).apply { start() }::stop
    }

    /** The levels of the frames Bob's phone played. */
    private val bobsLevels = java.util.concurrent.CopyOnWriteArrayList<Double>()

    /** Ann calls Bob with [tier] forced by the transport config (null: the automatic ladder), and Bob accepts. */
    private fun annCallsBobOn(tier: String?): Pair<MainActivity, String> {
        backend.mediaForcedTier = tier
        phonesHaveMicrophoneAndOpus()
        annWithContacts("Bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = openHome()
        ann = home
        return home to home.callBobWhoAccepts()
    }

    /** Bob's phone confirms Ann's newest key proposal of [ready] with [ack] and joins the relay with [engine]. */
    private fun bobJoins(callId: String, ready: String, ack: String, engine: BobsEngine): () -> Unit {
        var proposal: JsonObject? = null
        waitUntil("Ann's key proposal") {
            proposal = backend.signals.lastOrNull { it["type"] == ready }?.get("payload") as JsonObject?
            proposal != null
        }
        val session = proposal!!.get("torSessionToken").asString
        val epoch = proposal!!.get("keyEpoch").asInt
        // On the Tor tier each side confirms once its Tor is up, and Ann's comes first here.
        if (ready == "TOR_MEDIA_READY") waitUntil("Ann's confirmation") { backend.signals.any { it["type"] == ack && it["senderId"] == "ann@example.com" } }
        request("POST", "/api/call/$callId/signal",
            "{\"type\":\"$ack\",\"receiverId\":\"ann@example.com\",\"payload\":{\"torSessionToken\":\"$session\",\"keyEpoch\":$epoch}}",
            "bob@example.com")
        return engine.start(callId, session, CallMediaCrypto.keyFromBase64(proposal!!.get("torSessionKeyBase64").asString), epoch,
            object : TorAudioListener {
                override fun onConnected() = Unit
                override fun onDisconnected(reason: String) = Unit
                override fun onAudioLevel(direction: String, level: Double) { if (direction == "incoming") bobsLevels += level }
            })
    }

    private fun MainActivity.badge() = (supportFragmentManager.findFragmentByTag("call_screen") as CallScreenFragment).requireView()
        .findViewById<TextView>(R.id.callProtocolText)

    /** Both phones play each other's audio, and Ann's badge shows [badge] (null: whatever it shows). */
    private fun MainActivity.bothPhonesPlay(badge: String?) {
        bobsLevels.clear()
        played.clear()
        waitUntil("Bob hearing Ann") { bobsLevels.isNotEmpty() }
        waitUntil("both phones playing") { played.count { it.value > 4 * 960 } == 2 }
        if (badge != null) waitUntil("the tier on Ann's badge (${badge().text})") { badge().text == badge }
    }

    @Test
    fun audioFlowsBothWaysOverHttpPolling() {
        val (home, callId) = annCallsBobOn("TIER3_HTTP_POLLING")
        val stopBob = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        try { home.bothPhonesPlay("Tier 4") } finally { stopBob() }
    }

    @Test
    fun aPhoneMutedOnHttpPollingSendsSilenceSoThePeerKeepsTheCall() {
        val (home, callId) = annCallsBobOn("TIER3_HTTP_POLLING")
        val stopBob = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        try {
            home.bothPhonesPlay("Tier 4")
            (home.supportFragmentManager.findFragmentByTag("call_screen") as CallScreenFragment).requireView().findViewById<View>(R.id.muteButton).performClick()
            // Frames on their way arrive first. Then Bob's phone goes on getting Ann's frames, silent,
            // and his engine's watchdog, which counts frames, keeps the call.
            Thread.sleep(1_000)
            bobsLevels.clear()
            waitUntil("Bob getting Ann's muted frames") { bobsLevels.size > 30 }
            // They are silent. (The phones here share one Opus decoder, whose state from Bob's tone
            // sounds faintly in the first frame of a batch.)
            assertTrue("Bob heard $bobsLevels", bobsLevels.count { it < 0.01 } > bobsLevels.size / 2)
        } finally { stopBob() }
    }

    @Test
    fun audioFlowsBothWaysOverTlsTcp() {
        val (home, callId) = annCallsBobOn("TIER5_TLS_TCP")
        val stopBob = bobJoins(callId, "TIER5_MEDIA_READY", "TIER5_MEDIA_ACK", tlsTcp)
        try { home.bothPhonesPlay("Tier 6") } finally { stopBob() }
    }

    /** The phone's host creates the Tor service that the app binds ([started]: it runs), as Robolectric does not. */
    private fun phoneRunsTor(started: Boolean = true): TorService {
        val torService = Robolectric.buildService(TorService::class.java).apply { if (started) create() }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), torService.onBind(Intent()))
        return torService
    }

    @Test
    fun audioFlowsBothWaysOverTor() {
        val torService = phoneRunsTor()
        val (home, callId) = annCallsBobOn("TIER4_TOR")
        val stopBob = bobJoins(callId, "TOR_MEDIA_READY", "TOR_MEDIA_ACK", tor)
        try { home.bothPhonesPlay("Tier 5") } finally { stopBob(); torService.onDestroy() }
    }

    @Test
    fun aVideoCallForcedOntoTorRunsItsAudioAndVideoThroughTor() {
        val torService = phoneRunsTor()
        backend.mediaForcedTier = "TIER4_TOR"
        phonesHaveMicrophoneAndOpus()
        annWithContacts("Bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val home = openHome()
        ann = home
        home.openChatWith("Bob")
        home.click(R.id.chatVideoCallButton)
        waitUntil("the video call ringing") { backend.calls.isNotEmpty() }
        val callId = backend.calls.values.single()["id"] as String
        request("POST", "/api/call/$callId/accept", "{}", "bob@example.com")
        val stopBob = bobJoins(callId, "TOR_MEDIA_READY", "TOR_MEDIA_ACK", tor)
        try {
            home.bothPhonesPlay(null)
            // The phone's display gives the Tor video views their surfaces, and Ann's video engine starts.
            val screen = (home.supportFragmentManager.findFragmentByTag("video_call_screen") as VideoCallScreenFragment).requireView()
            for (id in listOf(R.id.torVideoRenderer, R.id.torLocalPreviewRenderer)) {
                val view = screen.findViewById<TextureView>(id)
                waitUntil("a surface asked for") { view.surfaceTextureListener != null }
                view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
            }
            // Bob's video side joins the relay and reports that it lags 2 s behind Ann's video.
            val session = (backend.signals.last { it["type"] == "TOR_MEDIA_READY" }["payload"] as JsonObject).get("torSessionToken").asString
            val bobsVideo = OkHttpClient().newWebSocket(
                Request.Builder().url("${backend.baseUrl}ws/media-relay-video?token=${tokenOf("bob@example.com")}&callId=$callId&sessionToken=$session").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { if (text == "RELAY_READY") webSocket.send("TOR_VIDEO_STATS 2000") }
                })
            // Ann's video steps down its quality ladder from 15 to 12 fps.
            val quality = screen.findViewById<TextView>(R.id.torVideoQualityText)
            waitUntil("the lower video quality") { quality.text == "Low bandwidth video: 12 fps" }
            bobsVideo.close(1000, null)
        } finally { stopBob(); torService.onDestroy() }
    }

    @Test
    fun aTorBootstrapThatTimesOutLeavesTheCallOnItsTier() {
        backend.torEnabled = true
        backend.torBootstrapTimeoutMs = 3_000
        // The phone's host binds a Tor service that never bootstraps.
        phoneRunsTor(started = false)
        val (home, callId) = annCallsBobOn("TIER3_HTTP_POLLING")
        val stopBob = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        try {
            home.bothPhonesPlay("Tier 4")
            // Bob's phone asks for the Tor tier; Ann proposes it and waits for her Tor, which gives up.
            request("POST", "/api/call/$callId/signal", "{\"type\":\"SWITCH_PROTOCOL\",\"receiverId\":\"ann@example.com\",\"payload\":{\"type\":\"TIER4_TOR\"}}", "bob@example.com")
            waitUntil("Ann's Tor proposal") { backend.signals.any { it["type"] == "TOR_MEDIA_READY" } }
            waitUntil("the refusal", 30_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                ShadowToast.getTextOfLatestToast() == "Could not switch to TIER4_TOR"
            }
            // The audio goes on over HTTP polling.
            home.bothPhonesPlay(null)
        } finally { stopBob() }
    }

    @Test
    fun theLadderMovesPastWebRtcThatCannotRunToTlsTcp() {
        val (home, callId) = annCallsBobOn(tier = null)
        // WebRTC never connects here, so after 20 s the initial watchdog starts the ladder.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20) }
        val stopBob = bobJoins(callId, "TIER5_MEDIA_READY", "TIER5_MEDIA_ACK", tlsTcp)
        try { home.bothPhonesPlay("Tier 6") } finally { stopBob() }
    }

    @Test
    fun threeTapsOnTheBadgeSwitchTheTierAndTheAudioGoesOn() {
        val (home, callId) = annCallsBobOn("TIER3_HTTP_POLLING")
        val stopHttp = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        home.bothPhonesPlay("Tier 4")
        fun threeTaps() = repeat(3) { home.badge().performClick() }
        // The next tier is WebRTC's, which can't run here: the switch is refused and the call stays on its tier.
        threeTaps()
        waitForToast("Could not switch to TIER1_METERED")
        threeTaps()
        stopHttp()
        val stopTls = bobJoins(callId, "TIER5_MEDIA_READY", "TIER5_MEDIA_ACK", tlsTcp)
        try { home.bothPhonesPlay("Tier 6") } finally { stopTls() }
    }

    @Test
    fun whenBobDropsOffTheRelayTheCoordinatorBringsTheTierBack() {
        val (home, callId) = annCallsBobOn("TIER3_HTTP_POLLING")
        val leave = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        home.bothPhonesPlay("Tier 4")
        leave()
        // Ann's engine notices the silence, and the coordinator's recovery (timed on the main looper) proposes the tier again.
        waitUntil("a new key proposal", 90_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            backend.signals.count { it["type"] == "HTTP_POLLING_MEDIA_READY" } > 1
        }
        val stopBob = bobJoins(callId, "HTTP_POLLING_MEDIA_READY", "HTTP_POLLING_MEDIA_ACK", httpPolling)
        try { home.bothPhonesPlay("Tier 4") } finally { stopBob() }
    }
}
