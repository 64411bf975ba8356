package com.dravelix.app.network

data class GenerateContactGroupCoverRequest(val name: String)
