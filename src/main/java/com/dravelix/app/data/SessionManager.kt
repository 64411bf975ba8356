package com.dravelix.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

/**
 * Secure session management using EncryptedSharedPreferences
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences
    private val devicePrefs: SharedPreferences  // Separate storage for persistent device ID

    init {
        // The same Keystore master key encrypts both files.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        prefs = EncryptedSharedPreferences.create(
            "secure_session",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        
        // Separate encrypted storage for device ID that persists across logouts
        devicePrefs = EncryptedSharedPreferences.create(
            "device_identity",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Save authentication token
     */
    fun saveAuthToken(token: String) {
        prefs.edit().putString("auth_token", token).apply()
    }

    /**
     * Save current user's display name
     */
    fun saveCurrentUserName(name: String) {
        prefs.edit().putString("current_user_name", name).apply()
    }

    /**
     * Save current user's UUID
     */
    fun saveCurrentUserId(userId: String) {
        prefs.edit().putString("current_user_id", userId).apply()
    }

    /**
     * Save current user's email
     */
    fun saveCurrentUserEmail(email: String) {
        prefs.edit().putString("current_user_email", email).apply()
    }

    /**
     * Save current user's admin status
     */
    fun saveIsAdmin(isAdmin: Boolean) {
        prefs.edit().putBoolean("is_admin", isAdmin).apply()
    }

    /**
     * Get authentication token
     */
    fun getAuthToken(): String? = prefs.getString("auth_token", null)

    /**
     * Get current user's display name
     */
    fun getCurrentUserName(): String? = prefs.getString("current_user_name", null)

    /**
     * Get current user's UUID
     */
    fun getCurrentUserId(): String? = prefs.getString("current_user_id", null)

    /**
     * Get current user's email
     */
    fun getCurrentUserEmail(): String? = prefs.getString("current_user_email", null)

    /**
     * Save user's own language code.
     */
    fun saveMyLanguageCode(code: String?) {
        // A null code removes the key, so the getter returns null again.
        prefs.edit().putString("my_language_code", code).apply()
    }

    /**
     * Get user's own language code.
     */
    fun getMyLanguageCode(): String? = prefs.getString("my_language_code", null)

    /**
     * Check if current user is an administrator
     */
    fun isAdminUser(): Boolean = prefs.getBoolean("is_admin", false)

    /**
     * Get whether to force app audio calls through Tor
     */
    fun getForceTorCalls(): Boolean = prefs.getBoolean("force_tor_calls", false)

    /**
     * Save whether to force app audio calls through Tor
     */
    fun setForceTorCalls(enabled: Boolean) {
        prefs.edit().putBoolean("force_tor_calls", enabled).apply()
    }

    /**
     * Clear session (logout)
     */
    fun clearSession() {
        // Clears only prefs, so the device ID survives. Ringtone, mic, vibrate, Tor and
        // fast-translation settings return to their defaults.
        prefs.edit().clear().apply()
    }

    /**
     * Get ringtone volume percentage (0–100, default 80)
     */
    fun getRingtoneVolumePercent(): Int = prefs.getInt("ringtone_volume_percent", 80)

    /**
     * Save ringtone volume percentage
     */
    fun saveRingtoneVolumePercent(percent: Int) {
        // Example: 150 is stored as 100, and -5 as 0. Reads are not clamped.
        prefs.edit().putInt("ringtone_volume_percent", percent.coerceIn(0, 100)).apply()
    }

    /**
     * Get microphone gain percentage (0–200, default 80).
     */
    fun getMicGainPercent(): Int = prefs.getInt("mic_gain_percent", 80)

    /**
     * Save microphone gain percentage
     */
    fun saveMicGainPercent(percent: Int) {
        // Example: 250 is stored as 200.
        prefs.edit().putInt("mic_gain_percent", percent.coerceIn(0, 200)).apply()
    }

    /**
     * Get vibrate-on-call preference (default true)
     */
    fun getVibrateOnCall(): Boolean = prefs.getBoolean("vibrate_on_call", true)

    /**
     * Get fast translation preference (default true)
     */
    fun getFastTranslation(): Boolean {
        // Migrate: if this setting has never been explicitly written, default to true
        if (!prefs.getBoolean("fast_translation_default_set", false)) {
            // The first read forces true even over an earlier saved false. After clearSession the
            // flag is gone, so it is forced again.
            prefs.edit().putBoolean("fast_translation", true).putBoolean("fast_translation_default_set", true).apply()
        }
        return prefs.getBoolean("fast_translation", true)
    }

    /**
     * Save fast translation preference
     */
    fun saveFastTranslation(enabled: Boolean) {
        prefs.edit().putBoolean("fast_translation", enabled).apply()
    }

    /**
     * Save vibrate-on-call preference
     */
    fun saveVibrateOnCall(enabled: Boolean) {
        prefs.edit().putBoolean("vibrate_on_call", enabled).apply()
    }

    /**
     * Get current user's avatar URL
     */
    fun getCurrentUserAvatarUrl(): String? = prefs.getString("current_user_avatar_url", null)

    /**
     * Save current user's avatar URL
     */
    fun saveCurrentUserAvatarUrl(url: String?) {
        // A null URL removes the key.
        prefs.edit().putString("current_user_avatar_url", url).apply()
    }

    /**
     * Get or create a persistent device ID (UUIDv4)
     * This ID survives logout.
     * Stored in separate encrypted storage that is NOT cleared on logout.
     */
    fun getOrCreateDeviceId(): String {
        // Created once and then reused; apply writes asynchronously, but later reads see the new
        // value at once.
        val existingId = devicePrefs.getString("device_id", null)
        if (existingId != null) {
            return existingId
        }
        
        // Generate new UUID on first use (persists across logout)
        val newId = UUID.randomUUID().toString()
        devicePrefs.edit().putString("device_id", newId).apply()
        return newId
    }

    // Property-style reads of the values above, as most callers write them.
    val authToken: String? @JvmName("authToken") get() = getAuthToken()
    val currentUserId: String? @JvmName("currentUserId") get() = getCurrentUserId()
    val myLanguageCode: String? @JvmName("myLanguageCode") get() = getMyLanguageCode()
    val forceTorCalls: Boolean @JvmName("forceTorCalls") get() = getForceTorCalls()
    val micGainPercent: Int @JvmName("micGainPercent") get() = getMicGainPercent()
    val fastTranslation: Boolean @JvmName("fastTranslation") get() = getFastTranslation()
}
