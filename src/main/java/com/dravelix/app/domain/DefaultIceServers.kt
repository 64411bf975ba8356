package com.dravelix.app.domain

/**
 * tier0Servers() returns stunOnly; stun is the tier-1 list until a backend refresh replaces it.
 */
object DefaultIceServers {
    // Public STUN servers, used to gather this device's server-reflexive address.
    val stunOnly = listOf(
        IceServerConfig(listOf("stun:stun.l.google.com:19302"), null, null),
        IceServerConfig(listOf("stun:stun1.l.google.com:19302"), null, null)
    )

    // STUN servers plus a public TURN relay.
    val stun: List<IceServerConfig> = stunOnly + IceServerConfig(
        listOf(
            "turn:openrelay.metered.ca:80",
            "turn:openrelay.metered.ca:443",
            "turn:openrelay.metered.ca:443?transport=tcp"
        ),
        "<turn-username>",
        "<turn-credential>"
    )

}
