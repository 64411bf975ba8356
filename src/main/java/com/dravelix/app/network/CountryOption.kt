package com.dravelix.app.network

data class CountryOption(val code: String, val name: String)
