package com.dravelix.app.network

data class UploadContactGroupCoverResponse(val url: String? = null)
