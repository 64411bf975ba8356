package com.dravelix.app.push

/**
 * Lets one delivery path ring for a call: the first claim of a callId wins, later ones are told
 * that the call is already taken. A claim given back lets the call ring again.
 */
object IncomingCallGate {
    private val claimed = HashSet<String>()

    fun claim(callId: String): Boolean = synchronized(claimed) { claimed.add(callId) }

    fun release(callId: String) {
        synchronized(claimed) { claimed.remove(callId) }
    }
}
