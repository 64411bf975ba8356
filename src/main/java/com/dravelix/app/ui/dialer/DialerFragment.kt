package com.dravelix.app.ui.dialer

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dravelix.app.util.AudioPermissionHelper

/**
 * The dialer screen. It holds what the files in the build call on it so far (the call history's
 * self translation asks it for the microphone); its keypad, numbers and SMS come with the dialer.
 */
class DialerFragment : Fragment() {

    private val microphonePermissionHelper by lazy {
        AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(requireContext(), "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun ensureMicrophonePermission(onGranted: () -> Unit) {
        microphonePermissionHelper.ensurePermission(this, onGranted)
    }
}
