package com.dravelix.app.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks for the microphone; [onResult] hears the answer to each request. It can be built at any
 * point of the fragment's life: each request registers with the activity when it is made.
 */
class AudioPermissionHelper(fragment: Fragment, private val onResult: (Boolean) -> Unit) {

    fun hasPermission(fragment: Fragment): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Runs [onGranted] at once when the microphone is allowed, otherwise after the user allows it. */
    fun ensurePermission(fragment: Fragment, onGranted: () -> Unit) {
        if (hasPermission(fragment)) {
            onGranted()
            return
        }
        requestPermissions(fragment, Manifest.permission.RECORD_AUDIO) { granted ->
            if (granted) onGranted()
            onResult(granted)
        }
    }
}

private val requestKeys = AtomicInteger()

/** One request for [permissions], answered once: true when all of them are granted. */
internal fun requestPermissions(fragment: Fragment, vararg permissions: String, onResult: (Boolean) -> Unit) {
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = fragment.requireActivity().activityResultRegistry.register(
        "permission-request-${requestKeys.incrementAndGet()}",
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { answers ->
        launcher?.unregister()
        onResult(permissions.all { answers[it] == true })
    }
    launcher.launch(arrayOf(*permissions))
}
