package com.dravelix.app.network

data class RingtonePreset(val id: String, val name: String)
