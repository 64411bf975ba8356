package com.dravelix.app.domain.telephony

/** Places and controls PSTN calls. */
interface PstnCallProvider {
  /**
   * Places a call to [phoneNumber]. [displayName] is informational. [onStateChange] receives the
   * call's state changes.
   */
  fun placeCall(phoneNumber: String, displayName: String?, onStateChange: (PstnCallState) -> Unit)

  /** Ends the current call, if any. */
  fun endCall()

  /** Sends one DTMF digit to the active PSTN call. */
  fun sendDtmf(digit: Char)

  /**
   * Mutes/unmutes the on-call microphone sent to the PSTN remote, without ending the call.
   * Returns true when applied. Default false.
   */
  fun setCallMicMuted(muted: Boolean): Boolean = false

  /**
   * Sets the remote (PSTN) audio playback volume. Returns true when applied. Default false.
   */
  fun setRemoteVolume(volume: Double): Boolean = false

  /** The codec negotiated on the live session; "?" by default. */
  fun negotiatedAudio(): String = "?"

  /** Id of the current PSTN call; null by default. */
  fun currentPstnCallId(): String? = null

  /** Releases provider-owned resources. */
  fun close()
}
