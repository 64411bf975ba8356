package com.dravelix.app.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for location: first while the app is in use, then all the time. [onResult] hears whether
 * location is allowed after each request for it.
 */
class LocationPermissionHelper(fragment: Fragment, private val onResult: (Boolean) -> Unit) {

    fun hasPermission(fragment: Fragment): Boolean =
        granted(fragment, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(fragment, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Before Android 10 an allowed location is allowed all the time. */
    fun hasBackgroundPermission(fragment: Fragment): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(fragment, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasPermission(fragment)
        }

    /** Runs [onGranted] at once when location is allowed, otherwise after the user allows it. */
    fun ensurePermission(fragment: Fragment, onGranted: () -> Unit) {
        if (hasPermission(fragment)) {
            onGranted()
            return
        }
        requestPermissions(fragment, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
            val allowed = hasPermission(fragment)
            if (allowed) onGranted()
            onResult(allowed)
        }
    }

    /** [onResult] hears whether location is allowed all the time, asking for it when it is not. */
    fun ensureBackgroundPermission(fragment: Fragment, onResult: (Boolean) -> Unit) {
        if (hasBackgroundPermission(fragment)) {
            onResult(true)
            return
        }
        requestPermissions(fragment, Manifest.permission.ACCESS_BACKGROUND_LOCATION, onResult = onResult)
    }

    private fun granted(fragment: Fragment, permission: String): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED
}
