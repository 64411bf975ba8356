package com.dravelix.app.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for the camera and the microphone together, as a video call needs both; [onResult] hears
 * the answer to each request.
 */
class CameraAndMicPermissionHelper(fragment: Fragment, private val onResult: (Boolean) -> Unit) {

    fun hasPermissions(fragment: Fragment): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(fragment.requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    /** Runs [onGranted] at once when both are allowed, otherwise after the user allows them. */
    fun ensurePermissions(fragment: Fragment, onGranted: () -> Unit) {
        if (hasPermissions(fragment)) {
            onGranted()
            return
        }
        requestPermissions(fragment, *PERMISSIONS) { granted ->
            if (granted) onGranted()
            onResult(granted)
        }
    }

    private companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
