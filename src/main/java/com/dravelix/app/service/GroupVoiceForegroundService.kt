/*
 * Keeps a group voice session alive in a foreground service. Start intents carry the connection
 * details, and onStartCommand hands them to startSessionIfNeeded. That method builds a
 * GroupVoiceEngine whose listener caches the roster, floor and connection state, refreshes the
 * notification and forwards each event to the single bound UI listener. Bound clients reach the
 * service through LocalBinder, get the cached state replayed by attachUi, and drive floor, gain,
 * routing and subtitle settings through pass-through methods. Volume Up presses become
 * push-to-talk through a media session. Audio between a floor grant and its release is buffered
 * for subtitle recognition. leaveSession and onDestroy tear the session down.
 */
package com.dravelix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media.VolumeProviderCompat
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.groupvoice.GroupVoiceEngine
import com.dravelix.app.domain.groupvoice.GroupVoiceFloor
import com.dravelix.app.domain.groupvoice.GroupVoiceListener
import com.dravelix.app.domain.groupvoice.GroupVoiceMemberNameCache
import com.dravelix.app.domain.groupvoice.GroupVoicePrefs
import com.dravelix.app.domain.groupvoice.GroupVoiceSubtitleHistory
import com.dravelix.app.domain.groupvoice.GroupVoiceSubtitleRecognizer
import com.dravelix.app.domain.speech.SpeechLanguageResolver
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SendCircleMessageRequest
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that owns the group voice session engine, so an active
 * session keeps running while the app is in the background.
 */
class GroupVoiceForegroundService : Service() {

    private val tag = "GroupVoiceFgSvc"

    /**
     * Returns the enclosing service instance, so a client bound through onBind can call the public
     * methods below directly.
     */
    inner class LocalBinder : Binder() {
        val service: GroupVoiceForegroundService get() = this@GroupVoiceForegroundService
    }

    private val binder = LocalBinder()

    /**
     * Null when no session is running; startSessionIfNeeded skips a restart only when this is
     * non-null and the group id matches.
     */
    private var engine: GroupVoiceEngine? = null
    private var activeGroupId: String? = null
    private var circleName: String = ""
    private var myUserId: String? = null
    private var uiListener: GroupVoiceListener? = null

    /**
     * These three hold the latest engine events so attachUi can replay them; a null lastConnected
     * means no connection event has arrived yet, so nothing is replayed for it.
     */
    private var lastRoster: List<String> = emptyList()
    private var lastFloor: GroupVoiceFloor? = null
    private var lastConnected: Boolean? = null

    // Background scope for network lookups and the volume-key watchdog.
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Holds the last value passed to setSpeakerphoneOn; it starts true, but nothing at session
     * start applies it to the audio routing.
     */
    private var speakerphoneEnabled = true

    // Subtitle state (on-device recognition + optional automatic chat post).
    private var subtitlesEnabled = false
    /**
     * Null until loadMyLanguageCode finds a saved or resolved code, so a turn that finishes before
     * resolution is recognized with a null language.
     */
    private var myLanguageCode: String? = null
    /**
     * Kept for postSubtitleToChat, which runs long after startSessionIfNeeded has returned.
     */
    private var authToken: String? = null
    /**
     * Maps user id to label; it is cleared for each session, seeded from the name cache, then
     * merged with the member list fetched from the network.
     */
    private val memberDisplayNames = mutableMapOf<String, String>()

    // Speaker whose current turn is being buffered for subtitle recognition.
    private var recordingSpeakerId: String? = null
    /**
     * Audio callbacks write only while this is non-null, so setting it to null stops buffering at
     * once.
     */
    private var recordingBuffer: ByteArrayOutputStream? = null

    /**
     * The default only applies until startSessionIfNeeded reloads the saved choice.
     */
    private var subtitlesPostToChatEnabled = true

    /**
     * This only affects an engine that already exists; startSessionIfNeeded applies the current
     * call state to each new engine itself.
     */
    private val callActiveObserver = Observer<Boolean> { active ->
        // Pause the session while a call is active.
        engine?.setPausedForCall(active)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand posts the foreground notification on API 26
        // and above.
        ensureChannel()
        setupVolumeKeyMediaSession()
        // Registered with observeForever, so the observer stays attached until onDestroy removes
        // it.
        CallForegroundService.isCallActive().observeForever(callActiveObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every start, including the leave action, because a service started with
        // startForegroundService must enter the foreground promptly. The text reflects whatever
        // circleName is current.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (intent?.action == ACTION_LEAVE) {
            leaveSession()
            // NOT_STICKY, so the system does not recreate the service after the user has left.
            return START_NOT_STICKY
        }
        val baseUrl = intent?.getStringExtra(EXTRA_BASE_URL)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        val groupId = intent?.getStringExtra(EXTRA_GROUP_ID)
        val name = intent?.getStringExtra(EXTRA_CIRCLE_NAME).orEmpty()
        val userId = intent?.getStringExtra(EXTRA_USER_ID)
        // A sticky restart delivers a null intent, so a restarted service shows its notification
        // but starts no session until a new start intent arrives.
        if (baseUrl != null && token != null && groupId != null) {
            startSessionIfNeeded(baseUrl, token, groupId, name, userId)
        }
        return START_STICKY
    }

    private fun startSessionIfNeeded(baseUrl: String, token: String, groupId: String, name: String, userId: String?) {
        // A repeated start for the same live group is a no-op, so re-entering the screen does not
        // reconnect. A different group disconnects the old engine, but a bound uiListener is kept.
        if (activeGroupId == groupId && engine != null) return
        engine?.disconnect()
        recordingSpeakerId = null
        recordingBuffer = null

        activeGroupId = groupId
        circleName = name
        myUserId = userId
        authToken = token
        // postValue applies the value on the main thread later, so observers may briefly still see
        // the previous group.
        activeGroupIdLive.postValue(groupId)
        lastRoster = emptyList()
        lastFloor = null
        lastConnected = null
        subtitlesEnabled = GroupVoicePrefs.isSubtitlesEnabled(this)
        subtitlesPostToChatEnabled = GroupVoicePrefs.isSubtitlesPostToChatEnabled(this)
        memberDisplayNames.clear()
        // Both loaders start background work that can finish after the engine has connected.
        loadMemberDisplayNames(groupId, token)
        loadMyLanguageCode(token)

        val newEngine = GroupVoiceEngine(
            baseUrl = baseUrl,
            token = token,
            groupId = groupId,
            myUserId = userId,
            listener = object : GroupVoiceListener {
                // The roster is replaced wholesale here, while later member events patch it
                // incrementally.
                override fun onJoined(roster: List<String>, floor: GroupVoiceFloor?) {
                    lastRoster = roster
                    lastFloor = floor
                    updateNotification()
                    uiListener?.onJoined(roster, floor)
                }

                override fun onFloorGranted(floor: GroupVoiceFloor) {
                    lastFloor = floor
                    updateNotification()
                    uiListener?.onFloorGranted(floor)
                    // The subtitle buffer is keyed to the granted speaker, after the UI has been
                    // told about the grant.
                    maybeBeginSubtitleRecording(floor.userId)
                }
                override fun onFloorRequestDenied(currentSpeakerId: String?) {
                    uiListener?.onFloorRequestDenied(currentSpeakerId)
                }

                override fun onFloorReleased(releasedUserId: String?) {
                    lastFloor = null
                    updateNotification()
                    uiListener?.onFloorReleased(releasedUserId)
                    // Ends recording whatever releasedUserId says, because only one turn is
                    // buffered at a time.
                    finishSubtitleRecording()
                }

                // The elvis to Unit keeps the override's return type Unit when no UI is attached.
                override fun onFloorRequestFailed(reason: String) = uiListener?.onFloorRequestFailed(reason) ?: Unit
                override fun onUpgradeRequired(reason: String) = uiListener?.onUpgradeRequired(reason) ?: Unit
                override fun onMemberJoined(userId: String) {
                    // The membership check keeps the roster free of duplicates, so the list minus
                    // in onMemberLeft removes the only copy.
                    if (!lastRoster.contains(userId)) lastRoster = lastRoster + userId
                    uiListener?.onMemberJoined(userId)
                }
                override fun onMemberLeft(userId: String) {
                    lastRoster = lastRoster - userId
                    uiListener?.onMemberLeft(userId)
                }
                override fun onMicLevel(level: Double) = uiListener?.onMicLevel(level) ?: Unit
                override fun onDisconnected(reason: String) = uiListener?.onDisconnected(reason) ?: Unit
                override fun onConnectionStateChanged(connected: Boolean) {
                    lastConnected = connected
                    uiListener?.onConnectionStateChanged(connected)
                }
                override fun onIncomingAudio(pcm: ByteArray) {
                    // Remote audio is buffered only when the granted turn belongs to someone else.
                    // If myUserId is null, every turn counts as someone else's, so incoming audio
                    // is buffered and local chunks never are.
                    if (subtitlesEnabled && recordingSpeakerId != null && recordingSpeakerId != myUserId) {
                        recordingBuffer?.write(pcm)
                    }
                }

                override fun onLocalAudioChunk(pcm: ByteArray) {
                    // The mirror of onIncomingAudio: the microphone's own chunks are buffered only
                    // during this user's turn. Example: if B holds the floor and this user is A,
                    // only incoming audio fills the buffer.
                    if (subtitlesEnabled && recordingSpeakerId != null && recordingSpeakerId == myUserId) {
                        recordingBuffer?.write(pcm)
                    }
                }
            },
        )
        engine = newEngine
        // Noise suppression and call pausing are set before connect, so the first connection
        // already uses them.
        newEngine.setNoiseSuppressionEnabled(
            GroupVoicePrefs.isNoiseSuppressionEnabled(this),
        )
        // Comparing with true treats a LiveData that has never been set as no active call.
        newEngine.setPausedForCall(CallForegroundService.isCallActive().value == true)
        newEngine.connect()
        Log.d(tag, "GV_SVC_SESSION_STARTED groupId=$groupId")
    }

    /**
     * Wires the UI callbacks; [detachUi] removes them again.
     */
    fun attachUi(listener: GroupVoiceListener) {
        // Only one UI listener is held; attaching replaces the previous one without notifying it.
        uiListener = listener
        // Replay current state so a freshly bound Activity reflects reality
        // immediately rather than waiting for the next event.
        if (activeGroupId != null) {
            // onJoined is replayed only while a session exists; lastFloor may be null, meaning
            // nobody holds the floor.
            listener.onJoined(lastRoster, lastFloor)
        }
        lastConnected?.let { listener.onConnectionStateChanged(it) }
    }

    fun detachUi(listener: GroupVoiceListener) {
        // The identity check stops a late detach from an older screen from removing a newer
        // screen's listener.
        if (uiListener === listener) uiListener = null
    }

    // Whether a volume-key press is currently transmitting.
    @Volatile private var volumeKeyTransmitting = false

    // Android has no key-up callback for remote volume adjustments, so a
    // background watchdog polls this instead: if no fresh adjustment has
    // arrived for VOLUME_KEY_RELEASE_TIMEOUT_MS, the key is treated as released.
    @Volatile private var lastVolumeAdjustAt = 0L
    /**
     * The single watchdog coroutine; armVolumeKeyReleaseWatchdog cancels the previous one before
     * launching a new one.
     */
    private var volumeKeyHoldJob: Job? = null

    private var mediaSession: MediaSessionCompat? = null

    /**
     * Routes volume-key presses to this service through an active media
     * session with remote volume handling. Volume Up starts push-to-talk;
     * every repeated adjustment counts as the key still being held, and a
     * watchdog (below) infers key-up from silence.
     */
    private fun setupVolumeKeyMediaSession() {
        val session = MediaSessionCompat(this, "GroupVoiceSession")
        session.setPlaybackToRemote(
            object : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {
                override fun onAdjustVolume(direction: Int) {
                    // 1 is AudioManager.ADJUST_RAISE; lower and same adjustments fall through
                    // untouched.
                    if (direction == 1) { // volume UP
                        // The timestamp is refreshed before the state check, so every repeat
                        // pushes the watchdog's release deadline forward.
                        lastVolumeAdjustAt = System.currentTimeMillis()
                        if (!volumeKeyTransmitting) {
                            volumeKeyTransmitting = true
                            Log.d(tag, "GV_VOLKEY_DOWN")
                            requestFloor("ptt")
                            armVolumeKeyReleaseWatchdog()
                        }
                        // While transmitting, further repeats are just the
                        // held-key heartbeat above - no need to re-request.
                    }
                    // Other directions are ignored.
                }
            },
        )
        // A playing state makes this session the one that volume keys are directed to while it is
        // active.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    0L,
                    1f,
                )
                .build(),
        )
        session.isActive = true
        mediaSession = session
    }

    // Poll interval, and the silence after which a held volume key counts as released.
    private val VOLUME_KEY_RELEASE_CHECK_MS = 100L
    /**
     * Example: if the last repeat arrives at 1000 ms, polls every 100 ms first see a gap of at
     * least 350 ms somewhere between 1350 and 1450 ms, and release the floor then.
     */
    private val VOLUME_KEY_RELEASE_TIMEOUT_MS = 350L

    private fun armVolumeKeyReleaseWatchdog() {
        volumeKeyHoldJob?.cancel()
        volumeKeyHoldJob = scope.launch {
            // The loop also ends without releasing if something else clears volumeKeyTransmitting
            // first.
            while (isActive && volumeKeyTransmitting) {
                delay(VOLUME_KEY_RELEASE_CHECK_MS)
                if (System.currentTimeMillis() - lastVolumeAdjustAt >= VOLUME_KEY_RELEASE_TIMEOUT_MS) {
                    volumeKeyTransmitting = false
                    Log.d(tag, "GV_VOLKEY_UP (inferred, no repeat for ${VOLUME_KEY_RELEASE_TIMEOUT_MS}ms)")
                    releaseFloor()
                    break
                }
            }
        }
    }

    /**
     * Returns the engine's result, or null when no session is running; via defaults to
     * push-to-talk.
     */
    fun requestFloor(via: String = "ptt") = engine?.requestFloor(via)
    fun releaseFloor() = engine?.releaseFloor()

    /** Convenience pass-through to the engine. */
    fun setPlaybackGain(gain: Double) {
        // Example: a gain of 0.8 is stored as 80, and 0.555 is truncated to 55. The value is saved
        // even when no engine exists.
        engine?.setPlaybackGain(gain)
        // Persisted as whole percent.
        GroupVoicePrefs.setPlaybackGainPercent(this, (gain * 100).toInt())
    }

    /**
     * Prefers the live engine gain, so 1.25 reports 125; with no session it falls back to the
     * stored percent.
     */
    fun getPlaybackGainPercent(): Int =
        engine?.getPlaybackGain()?.times(100)?.toInt()
            ?: GroupVoicePrefs.getPlaybackGainPercent(this)

    /**
     * Not persisted here; each new session reads the saved preference instead.
     */
    fun setNoiseSuppressionEnabled(enabled: Boolean) = engine?.setNoiseSuppressionEnabled(enabled)

    fun isSpeakerphoneEnabled(): Boolean = speakerphoneEnabled

    fun setSpeakerphoneOn(enabled: Boolean) {
        speakerphoneEnabled = enabled
        val audioManager = getSystemService(AudioManager::class.java)
        // Communication mode is set before a device is chosen, because setCommunicationDevice
        // routes communication audio.
        if (audioManager != null && audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // firstOrNull scans the system's device list, not this set, so with headset output the
            // first matching device in that list wins regardless of the order in the set.
            val targetTypes = if (enabled) {
                setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            } else {
                setOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                )
            }
            // The earpiece is a fallback only when the speaker is turned off; turning it on with
            // no built-in speaker listed leaves target null and routing unchanged on this path.
            val target = audioManager?.availableCommunicationDevices.orEmpty()
                .firstOrNull { it.type in targetTypes }
                ?: if (!enabled) audioManager?.availableCommunicationDevices.orEmpty()
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                else null
            // Failures from setCommunicationDevice are swallowed, and the deprecated flag below is
            // still applied.
            target?.let { runCatching { audioManager?.setCommunicationDevice(it) } }
        }
        // Applied on every API level, alongside the communication device on newer ones.
        @Suppress("DEPRECATION")
        audioManager?.isSpeakerphoneOn = enabled
        // Recreate the output renderer so playback picks up the new routing.
        engine?.restartPlayback()
    }

    /**
     * Toggles subtitle recording and persists the choice. Turning it off
     * drops any recording in progress.
     */
    fun setSubtitlesEnabled(enabled: Boolean) {
        subtitlesEnabled = enabled
        GroupVoicePrefs.setSubtitlesEnabled(this, enabled)
        // Switching off mid-turn drops the buffer, so the coming release finds no speaker and
        // recognizes nothing. Switching on mid-turn waits for the next grant.
        if (!enabled) {
            recordingSpeakerId = null
            recordingBuffer = null
        }
    }

    /**
     * Checked again on every read rather than cached.
     */
    val isSubtitlesSupported: Boolean get() = GroupVoiceSubtitleRecognizer.isSupported(this)

    fun isSubtitlesEnabled(): Boolean = subtitlesEnabled

    fun setSubtitlesPostToChatEnabled(enabled: Boolean) {
        // The flag is read inside the recognition callback, so it also affects turns whose
        // recognition is still running.
        subtitlesPostToChatEnabled = enabled
        GroupVoicePrefs.setSubtitlesPostToChatEnabled(this, enabled)
    }

    private fun maybeBeginSubtitleRecording(speakerId: String) {
        Log.d(
            tag,
            "GV_SUBTITLE_CHECK subtitlesEnabled=$subtitlesEnabled speakerId=$speakerId " +
                "myUserId=$myUserId supported=${GroupVoiceSubtitleRecognizer.isSupported(this)}",
        )
        // No self-vs-other check: every granted turn is recorded.
        if (!subtitlesEnabled) return
        if (!GroupVoiceSubtitleRecognizer.isSupported(this)) return
        // A fresh buffer replaces any turn that was granted but never released, discarding its
        // audio.
        recordingSpeakerId = speakerId
        recordingBuffer = ByteArrayOutputStream()
    }

    private fun finishSubtitleRecording() {
        // Returns when nothing is recording. Otherwise the bytes are taken before the state is
        // cleared, so a new grant cannot write into this turn's buffer.
        val speakerId = recordingSpeakerId ?: return
        val bytes = recordingBuffer?.toByteArray()
        recordingSpeakerId = null
        recordingBuffer = null
        // Turns with no captured audio are skipped without running recognition.
        if (bytes == null || bytes.isEmpty()) return
        Log.d(tag, "GV_SUBTITLE_RECORDING_DONE speaker=$speakerId bytes=${bytes.size}")

        // Captured now rather than read in the callback below, since a
        // leaveSession() may clear activeGroupId before recognition completes.
        val circleId = activeGroupId
        // A new recognizer is created for each turn; the callback receives the speaker id and the
        // recognized text.
        GroupVoiceSubtitleRecognizer(this) { spoken, text ->
            Log.d(tag, "GV_SUBTITLE_RESULT speaker=$spoken text=$text")
            // This records when recognition finished, not when the turn began.
            val timestamp = System.currentTimeMillis()
            // Persist the subtitle independent of the optional
            // auto-post-to-chat toggle below.
            if (circleId != null) {
                GroupVoiceSubtitleHistory.append(this, circleId, spoken, text)
            }
            uiListener?.onSubtitle(spoken, text, timestamp)
            if (subtitlesPostToChatEnabled && circleId != null) postSubtitleToChat(circleId, spoken, text)
        }.recognizeRecording(speakerId, bytes, myLanguageCode)
    }

    /**
     * When enabled, each recognized turn is also posted into the circle's
     * chat as "name: text" via the ordinary message-send route.
     */
    private fun postSubtitleToChat(groupId: String, speakerId: String, text: String) {
        val token = authToken ?: return
        // Falls back to the first eight characters of the id, so an unnamed "a1b2c3d4e5" appears
        // as "a1b2c3d4".
        val speakerName = memberDisplayNames[speakerId] ?: speakerId.take(8)
        scope.launch {
            // Failures are logged and dropped, with no retry.
            runCatching {
                RetrofitClient.configure(token)
                val service = RetrofitClient.create()
                service.sendCircleMessage(
                    groupId,
                    SendCircleMessageRequest("$speakerName: $text"),
                )
            }.onFailure {
                Log.w(tag, "Could not post subtitle to chat: ${it.message}")
            }
        }
    }

    private fun loadMemberDisplayNames(groupId: String, token: String) {
        // Seeded synchronously from the last-known names for this circle
        // (see GroupVoiceMemberNameCache), so labels are available before
        // (or even if not) the network fetch below completes.
        val seeded = GroupVoiceMemberNameCache.get(groupId)
        memberDisplayNames.putAll(seeded)
        scope.launch {
            runCatching {
                RetrofitClient.configure(token)
                val service = RetrofitClient.create()
                val response = service.getCircleMembers(groupId)
                // Starting from the seeded names keeps cached labels for members missing from the
                // response; an unsuccessful response re-stores the seed unchanged.
                val names = seeded.toMutableMap()
                if (response.isSuccessful) {
                    response.body().orEmpty().forEach { member ->
                        names[member.userId] = member.displayName ?: member.userId.take(8)
                    }
                }
                // The cache is updated even if the user has since switched circles.
                GroupVoiceMemberNameCache.put(groupId, names.toMap())
                withContext(Dispatchers.Main) {
                    // Written on the main thread, and only if the same circle is still active, so
                    // a late response cannot add names from a previous circle.
                    if (activeGroupId == groupId) memberDisplayNames.putAll(names)
                }
            }.onFailure { Log.w(tag, "Could not load member display names: ${it.message}") }
        }
    }

    /**
     * Uses the saved language code if it is a valid tag; otherwise fetches
     * the profile language, resolves it to an ISO code and saves it.
     */
    private fun loadMyLanguageCode(token: String) {
        val prefs = SessionManager(this)
        myLanguageCode = prefs.getMyLanguageCode()?.takeIf {
            SpeechLanguageResolver.isValidLanguageTag(it)
        }
        // A saved valid tag skips the network entirely.
        if (myLanguageCode != null) return

        scope.launch {
            runCatching {
                RetrofitClient.configure(token)
                val service = RetrofitClient.create()
                val profileResponse = service.getProfile()
                val rawLang = if (profileResponse.isSuccessful) profileResponse.body()?.languageCode else null
                val resolvedIso = LanguageRepository.resolveIso(service, rawLang)
                // Only a resolved code is saved; a null result leaves the language unset, so the
                // next session tries again.
                if (resolvedIso != null) {
                    myLanguageCode = resolvedIso
                    prefs.saveMyLanguageCode(resolvedIso)
                }
            }.onFailure {
                Log.w(tag, "Could not resolve own language for subtitles: ${it.message}")
            }
        }
    }

    fun leaveSession() {
        Log.d(tag, "GV_SVC_LEAVE_SESSION groupId=$activeGroupId")
        // The engine is disconnected before the references are dropped, and the UI listener is
        // cleared without any callback, so a bound screen learns of the exit only through
        // activeGroupIdLive.
        engine?.disconnect()
        engine = null
        recordingSpeakerId = null
        recordingBuffer = null
        activeGroupId = null
        activeGroupIdLive.postValue(null)
        uiListener = null
        runCatching {
            getSystemService(AudioManager::class.java)?.mode = AudioManager.MODE_NORMAL
        }
        // stopSelf leads to onDestroy, which repeats much of this cleanup and also ends the media
        // session and background scope.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun updateNotification() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val floor = lastFloor
        // Example: with myUserId null, any held floor shows someone else speaking, even this
        // user's own turn.
        val status = when {
            floor == null -> "Receiving - $circleName"
            floor.userId == myUserId -> "Transmitting - $circleName"
            else -> "Someone is speaking - $circleName"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Connector Group Voice")
            .setContentText(status)
            .setSmallIcon(R.drawable.logo_transparent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as is, so later edits to its name or importance do not reach
        // installed apps.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Group Voice session",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while an active Group Simplex Voice session is open, so it keeps running with the screen off."
                setShowBadge(false)
            },
        )
    }

    override fun onDestroy() {
        // Removing the observer pairs with the observeForever call in onCreate.
        CallForegroundService.isCallActive().removeObserver(callActiveObserver)
        engine?.disconnect()
        engine = null
        recordingSpeakerId = null
        recordingBuffer = null
        activeGroupIdLive.postValue(null)
        runCatching {
            getSystemService(AudioManager::class.java)?.mode = AudioManager.MODE_NORMAL
        }
        volumeKeyHoldJob?.cancel()
        // Cancelling the scope also stops pending name, language and chat-post work.
        scope.cancel()
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        // Group id of the active session, or null when none is running.
        val activeGroupIdLive = MutableLiveData<String?>(null)
        private const val CHANNEL_ID = "group_voice_session"
        private const val NOTIFICATION_ID = 4301

        /**
         * These keys must match between start and onStartCommand.
         */
        private const val EXTRA_BASE_URL = "baseUrl"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_GROUP_ID = "groupId"
        private const val EXTRA_CIRCLE_NAME = "circleName"
        private const val EXTRA_USER_ID = "userId"
        private const val ACTION_LEAVE = "com.dravelix.app.groupvoice.ACTION_LEAVE"

        /**
         * On API 26 and above, startForegroundService requires the service to call startForeground
         * soon, which onStartCommand does first.
         */
        fun start(context: Context, baseUrl: String, token: String, groupId: String, circleName: String, userId: String?) {
            val intent = Intent(context, GroupVoiceForegroundService::class.java)
                .putExtra(EXTRA_BASE_URL, baseUrl)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .putExtra(EXTRA_CIRCLE_NAME, circleName)
                .putExtra(EXTRA_USER_ID, userId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Ends the session and stops the service, regardless of its current state. */
        fun leave(context: Context) {
            // If the service is not running, this creates it; onStartCommand then briefly enters
            // the foreground before leaving and stopping.
            context.startService(
                Intent(context, GroupVoiceForegroundService::class.java).setAction(ACTION_LEAVE),
            )
        }
    }
}
