package com.dravelix.app.domain.groupvoice

/** Base URL of the group voice server. */
const val GROUP_VOICE_SERVER_BASE_URL = "https://groupvoice.example/"
