package com.dravelix.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.dravelix.app.domain.BluetoothCallAudio
import com.dravelix.app.domain.TtsSpeedPref
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.transport.ServerDirectoryStore

/**
 * Process-wide initialisation.
 */
class ConnectorApp : Application() {

    override fun onCreate() {
        // The crash recorder is installed before the other steps, so a crash in any of them still
        // reaches the crash file.
        super.onCreate()
        // Record uncaught crashes plus a rolling action trail.
        CrashRecorder.install(this)
        // Adopt the saved TTS speed.
        TtsSpeedPref.init(this)
        // Keep light mode instead of following the system-wide dark setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Isolated so a failure here can never block startup.
        runCatching { BluetoothCallAudio.install(this) }
        // Aim the API at the last server that was reached successfully, before
        // any API call can happen.
        runCatching {
            // When no last-good server is recorded, nothing is seeded.
            ServerDirectoryStore(this).lastGoodBaseUrl()?.let {
                RetrofitClient.seedPersistedBaseUrl(it)
                android.util.Log.i("ConnectorApp", "API base URL seeded from the last-good server: $it")
            }
        }.onFailure { android.util.Log.w("ConnectorApp", "could not seed the last-good server: ${it.javaClass.simpleName}") }
    }
}
