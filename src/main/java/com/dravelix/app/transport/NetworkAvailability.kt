package com.dravelix.app.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

/**
 * App-wide network-availability check for the transport layer.
 *
 * When [initialize] has not been called it returns `true` (assume online).
 */
object NetworkAvailability {

    private const val TAG = "NetworkAvailability"

    /**
     * Volatile so threads calling isOnline() see the context once initialize() has stored it.
     */
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        // Holds the application context rather than the caller's, so an Activity passed in is not
        // retained by this object.
        appContext = context.applicationContext
    }

    /**
     * True iff the active network is reported both INTERNET-capable and VALIDATED. Returns
     * `true` if initialization has not happened, no ConnectivityManager is available, or the
     * connectivity query itself throws (fail-open).
     */
    fun isOnline(): Boolean {
        val context = appContext ?: return true
        return try {
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
                ?: return true
            // No active network is a definite offline answer, unlike the fail-open paths.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return false
            // VALIDATED also excludes networks that are connected but whose internet access the
            // system has not confirmed.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (error: Exception) {
            Log.w(TAG, "connectivity check failed (${error.javaClass.simpleName}) - assuming online")
            true
        }
    }
}
