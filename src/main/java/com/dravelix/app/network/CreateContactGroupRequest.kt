package com.dravelix.app.network

data class CreateContactGroupRequest(val name: String)
