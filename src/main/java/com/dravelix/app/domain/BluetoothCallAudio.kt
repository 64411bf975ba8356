/*
 * Moves call audio to a Bluetooth device while the audio mode is MODE_IN_COMMUNICATION, and
 * releases that routing in any other mode. install() registers device callbacks and, on API 31+,
 * mode and communication-device listeners. All of them lead to evaluate(), which takes the
 * communication-device path on API 31+ and the SCO path below it. publish() stores the chosen
 * device, or null, and notifies RouteListeners only when it changes. weSetBluetooth and scoStarted
 * mark active routing, so release() clears or stops only what those flags record.
 */
package com.dravelix.app.domain

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import java.util.concurrent.CopyOnWriteArrayList

@SuppressLint("MissingPermission")
object BluetoothCallAudio {

    private const val TAG = "BluetoothCallAudio"

    interface RouteListener {
        fun onBluetoothOutputChanged(device: AudioDeviceInfo?)
    }

    /**
     * Copy-on-write, so publish() can iterate while listeners are added or removed from other
     * threads.
     */
    private val listeners = CopyOnWriteArrayList<RouteListener>()

    /**
     * Volatile because main-thread callbacks write it while currentBluetoothOutput() may be read
     * from other threads.
     */
    @Volatile
    private var currentBluetooth: AudioDeviceInfo? = null

    /** The live Bluetooth output device, or null when there isn't one. */
    fun currentBluetoothOutput(): AudioDeviceInfo? = currentBluetooth

    fun addListener(listener: RouteListener) { listeners.addIfAbsent(listener) }

    fun removeListener(listener: RouteListener) { listeners.remove(listener) }

    /**
     * Set before the AudioManager lookup, so a failed lookup still makes later install() calls
     * return early.
     */
    private var installed = false

    private var appContext: Context? = null

    private fun audioManager(): AudioManager? =
        appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * TYPE_BLE_HEADSET exists only from API 31, hence the version guard; A2DP is not counted on
     * this path.
     */
    private fun isBluetoothType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_HEARING_AID ||
            (Build.VERSION.SDK_INT >= 31 && type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    /** Idempotent. */
    fun install(context: Context) {
        if (installed) return
        installed = true
        appContext = context.applicationContext
        val am = audioManager() ?: return
        val executor = ContextCompat.getMainExecutor(context)

        // Callbacks run on the main-looper handler; any added or removed device re-runs
        // evaluate(), whatever its type.
        am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { evaluate() }
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { evaluate() }
        }, handler)

        if (Build.VERSION.SDK_INT >= 31) {
            // Entering communication mode starts routing; any other mode also reaches evaluate(),
            // which then releases.
            am.addOnModeChangedListener(executor) { mode ->
                if (mode == AudioManager.MODE_IN_COMMUNICATION) onCallAudioStarted() else evaluate()
            }
            am.addOnCommunicationDeviceChangedListener(executor) { evaluate() }
        }
    }

    /** Call when call audio starts. */
    fun onCallAudioStarted() { evaluate() }

    /** Call when call audio stops. */
    fun onCallAudioStopped() { release() }

    /**
     * Routes only in MODE_IN_COMMUNICATION; routing failures are logged and never thrown to the
     * caller.
     */
    fun evaluate() {
        val am = audioManager() ?: return
        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
            release()
            return
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) evaluateModern(am) else evaluateLegacy(am)
        }.onFailure { Log.w(TAG, "routing failed: ${it.javaClass.simpleName}: ${it.message}") }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var scoStarted = false

    private var weSetBluetooth = false

    @RequiresApi(31)
    private fun evaluateModern(am: AudioManager) {
        // Takes the first Bluetooth-type device the system lists; with none, null is published.
        val bluetooth = am.availableCommunicationDevices.firstOrNull { isBluetoothType(it.type) }
        if (bluetooth == null) {
            weSetBluetooth = false
            publish(null)
            return
        }
        val active = am.communicationDevice
        // Bluetooth already active is only recorded. If the built-in speaker was chosen, Bluetooth
        // is left alone and null is published. Otherwise Bluetooth is selected, and a false return
        // from setCommunicationDevice publishes nothing.
        if (active != null && active.id == bluetooth.id) {
            weSetBluetooth = true
            publish(bluetooth)
        } else if (active != null && active.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            publish(null)
        } else if (am.setCommunicationDevice(bluetooth)) {
            weSetBluetooth = true
            publish(bluetooth)
            Log.d(TAG, "call audio moved to the Bluetooth headset (${bluetooth.productName})")
        }
    }

    @Suppress("DEPRECATION")
    private fun evaluateLegacy(am: AudioManager) {
        // This path also counts A2DP outputs; SCO is started once and not restarted while
        // scoStarted stays true.
        val bluetooth = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }
        val bluetoothPresent = bluetooth != null
        // Speakerphone on takes priority over Bluetooth: SCO is stopped if this object started it.
        if (bluetoothPresent && !am.isSpeakerphoneOn) {
            if (!scoStarted) {
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
                scoStarted = true
            }
            publish(bluetooth)
        } else if (scoStarted) {
            am.stopBluetoothSco()
            am.isBluetoothScoOn = false
            scoStarted = false
            publish(null)
        }
    }

    private fun release() {
        val am = audioManager() ?: return
        // Errors here are swallowed, and the flags are reset anyway, so later evaluations start
        // from no routing.
        runCatching {
            if (weSetBluetooth && Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            if (scoStarted) {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
            }
        }
        weSetBluetooth = false
        scoStarted = false
        publish(null)
    }

    private fun publish(device: AudioDeviceInfo?) {
        // Returns early when both are null or both share an id. For example, old id 7 and new id 7
        // return here, while old null and a new device notify listeners.
        if (currentBluetooth?.id == device?.id && (currentBluetooth == null) == (device == null)) return
        currentBluetooth = device
        // Each listener runs inside runCatching, so one that throws does not stop the rest.
        for (l in listeners) runCatching { l.onBluetoothOutputChanged(device) }
    }
}
