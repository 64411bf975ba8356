/*
 * Callback contract for group voice events: joining, roster changes, floor grant, release and
 * denial, connection state, mic level, audio and subtitles. Only onJoined, the floor callbacks and
 * onDisconnected must be implemented; the rest default to no-ops.
 */
package com.dravelix.app.domain.groupvoice

import java.io.IOException

interface GroupVoiceListener {
    fun onJoined(roster: List<String>, floor: GroupVoiceFloor?)
    fun onMemberJoined(userId: String) {}
    fun onMemberLeft(userId: String) {}
    fun onFloorGranted(floor: GroupVoiceFloor)
    fun onFloorReleased(userId: String?)
    fun onFloorRequestDenied(currentSpeakerId: String?)
    fun onFloorRequestFailed(reason: String) {}
    /** Local microphone level. */
    fun onMicLevel(level: Double) {}
    fun onDisconnected(reason: String)
    fun onConnectionStateChanged(connected: Boolean) {}
    fun onUpgradeRequired(reason: String) {}
    /** Incoming audio as PCM. */
    @Throws(IOException::class)
    fun onIncomingAudio(pcm: ByteArray) {}
    /** Local microphone audio as PCM. */
    fun onLocalAudioChunk(pcm: ByteArray) {}
    /** A subtitle line for [speakerId]'s speech. */
    fun onSubtitle(speakerId: String, text: String, atMillis: Long = System.currentTimeMillis()) {}
}
