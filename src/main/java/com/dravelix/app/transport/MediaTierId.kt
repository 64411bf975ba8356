package com.dravelix.app.transport

/** Media transport tiers, in ladder order. */
enum class MediaTierId { TIER0_DIRECT, TIER1_METERED, TIER2_OWN_COTURN, TIER3_HTTP_POLLING, TIER4_TOR, TIER5_TLS_TCP }
