/*
 * Models the progress of a phone call as a closed set of states and maps a status string onto one
 * of them. Calling, Ringing and Connected describe a call still in progress; every other state
 * ends it.
 */
package com.dravelix.app.domain.telephony

sealed class PstnCallState {
    object Calling : PstnCallState()
    object Ringing : PstnCallState()
    object Connected : PstnCallState()
    object NoAnswer : PstnCallState()
    object Busy : PstnCallState()
    object Declined : PstnCallState()
    object Ended : PstnCallState()
    object InvalidNumber : PstnCallState()
    object UnavailableDestination : PstnCallState()
    object InsufficientFunds : PstnCallState()
    data class Failed(val reason: String?) : PstnCallState()

    /**
     * Defined by exclusion, so any state not listed here counts as terminal; for example, Busy and
     * Failed(null) both give true.
     */
    val isTerminal: Boolean
        get() = this !is Calling && this !is Ringing && this !is Connected

    /**
     * Status matching is exact and case-sensitive, so "BUSY" or "Connected" becomes Failed with
     * the given reason rather than Busy or Connected.
     */
    companion object {
        /**
         * Map a call-status string (and optional failureReason) to a [PstnCallState].
         *
         * Unknown / unrecognised status values fall through to [Failed], using the supplied
         * [failureReason] (which may be null).
         */
        fun fromStatus(status: String, failureReason: String?): PstnCallState =
            when (status) {
                "calling" -> Calling
                "ringing" -> Ringing
                "connected" -> Connected
                "no_answer" -> NoAnswer
                "busy" -> Busy
                "declined" -> Declined
                "ended" -> Ended
                "invalid_number" -> InvalidNumber
                "unavailable_destination" -> UnavailableDestination
                "insufficient_funds" -> InsufficientFunds
                "failed" -> Failed(failureReason)
                else -> Failed(failureReason)
            }
    }
}
