package com.dravelix.app.push

/**
 * Tracks which chat/circle is open while the app is visible.
 */
object ChatPresence {
    /**
     * Volatile so threads that read these see the latest write.
     */
    @Volatile var appVisible: Boolean = false
    @Volatile var openPeerId: String? = null
    @Volatile var openCircleId: String? = null

    /**
     * False whenever the app isn't visible, even if a peer is still set.
     */
    fun isViewing(peerId: String): Boolean =
        appVisible && openPeerId == peerId

    fun isViewingCircle(circleId: String): Boolean =
        appVisible && openCircleId == circleId
}
