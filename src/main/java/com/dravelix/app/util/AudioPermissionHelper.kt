package com.dravelix.app.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for the microphone. Built while [fragment] is being created (the request is registered
 * then); [onResult] hears the answer to each request.
 */
class AudioPermissionHelper(fragment: Fragment, private val onResult: (Boolean) -> Unit) {

    private var onGranted: (() -> Unit)? = null

    private val request = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val proceed = onGranted
        onGranted = null
        if (granted) proceed?.invoke()
        onResult(granted)
    }

    fun hasPermission(fragment: Fragment): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Runs [onGranted] at once when the microphone is allowed, otherwise after the user allows it. */
    fun ensurePermission(fragment: Fragment, onGranted: () -> Unit) {
        if (hasPermission(fragment)) {
            onGranted()
            return
        }
        this.onGranted = onGranted
        request.launch(Manifest.permission.RECORD_AUDIO)
    }
}
