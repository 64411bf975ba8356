package com.dravelix.app.domain

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

/**
 * On-device readiness check for local TextToSpeech. A language counts as ready only when the
 * engine reports it available and has at least one installed voice for it.
 */
object LocalTts {

    enum class Status { READY, NEEDS_DOWNLOAD, UNSUPPORTED, NO_ENGINE }

    // Map country-style codes to the language codes engines key voices on.
    // Unmapped codes pass through lowercased.
    private fun candidates(rawIso: String): List<Locale> {
        val low = rawIso.lowercase(Locale.ROOT)
        val mapped =
            when (low) {
                "jp" -> "ja"
                "kr" -> "ko"
                "cn" -> "zh"
                "ir" -> "fa"
                "il" -> "he"
                "ph" -> "fil"
                "vn" -> "vi"
                "ua" -> "uk"
                "dk" -> "da"
                "se" -> "sv"
                "cz" -> "cs"
                "gr" -> "el"
                "ee" -> "et"
                else -> low
            }
        // Also try ICU-legacy aliases some engines use for the language.
        val altAlias =
            when (mapped) {
                "he" -> "iw"
                "id" -> "in"
                "yi" -> "ji"
                else -> null
            }
        // Order matters because speakableLocale takes the first match. For example, "IL" gives
        // forLanguageTag("he"), then Locale("iw"), then Locale("he").
        return listOfNotNull(Locale.forLanguageTag(mapped), altAlias?.let { Locale(it) }, Locale(mapped))
    }

    // Voices of the engine whose language matches this locale's; empty on any error.
    private fun voicesFor(engine: TextToSpeech, locale: Locale): List<Voice> =
        runCatching {
                // Matches on language only, so a voice for any country variant of the language
                // counts.
                engine.voices?.orEmpty()?.filter {
                    it.locale.language == locale.language ||
                        it.locale.language == Locale(locale.language).language
                } ?: emptyList()
            }
            .getOrDefault(emptyList())

    private fun isInstalled(voice: Voice): Boolean =
        !(voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) ?: false)

    /** The first candidate Locale for [iso] that the engine reports available and that has an
     * installed voice. null if none. **/
    fun speakableLocale(engine: TextToSpeech, iso: String): Locale? {
        for (locale in candidates(iso)) {
            // Missing-data and not-supported codes are below LANG_AVAILABLE and skip the
            // candidate. Country and variant matches rank above it and pass.
            if (engine.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) continue
            val voices = voicesFor(engine, locale)
            if (voices.isNotEmpty() && voices.any(::isInstalled)) return locale
        }
        return null
    }

    /** Binds the engine, checks readiness, shuts the engine down, then reports. */
    fun check(context: Context, iso: String, onResult: (Status) -> Unit) {
        var engine: TextToSpeech? = null
        engine =
            TextToSpeech(context.applicationContext) { initStatus ->
                val eng = engine
                val status =
                    if (initStatus != TextToSpeech.SUCCESS || eng == null) {
                        Status.NO_ENGINE
                    } else {
                        val cands = candidates(iso)
                        val avail = cands.map { eng.isLanguageAvailable(it) }
                        val allVoices = cands.flatMap { voicesFor(eng, it) }.distinctBy { it.name }
                        Log.d(
                            "LocalTts",
                            "iso=$iso engine=${eng.defaultEngine} results=$avail voices=${allVoices.map { "${it.name}${if (isInstalled(it)) "" else "(notInstalled)"}" }}",
                        )
                        if (speakableLocale(eng, iso) != null) {
                            Status.READY
                        } else if (allVoices.isNotEmpty() ||
                            avail.any { it == TextToSpeech.LANG_MISSING_DATA || it >= TextToSpeech.LANG_AVAILABLE }
                        ) {
                            Status.NEEDS_DOWNLOAD
                        } else {
                            Status.UNSUPPORTED
                        }
                    }
                // The engine is shut down on every path before the result is reported, so no
                // caller ever holds it. Shutdown errors are ignored.
                runCatching { eng?.shutdown() }
                onResult(status)
            }
    }

    /**
     * Open TTS/voice settings where the user downloads or enables offline voices. The TTS settings
     * page is tried first, then [Settings.ACTION_VOICE_INPUT_SETTINGS], then the general settings
     * page. Returns false only if none of them could be started.
     */
    fun openSystemSettings(context: Context): Boolean {
        val candidates =
            listOf(
                Intent("com.android.settings.TTS_SETTINGS"),
                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                Intent(Settings.ACTION_SETTINGS),
            )
        for (i in candidates) {
            try {
                // NEW_TASK because the context may not be an Activity. The first intent that
                // starts wins, and a failure falls through to the next one.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Throwable) {}
        }
        return false
    }

    // Launch the engine's "install TTS voice data" activity, first in Google TTS, then in whichever
    // engine resolves the intent. Returns false if neither could be started.
    private const val GOOGLE_ENGINE = "com.google.android.tts"

    fun startDownload(context: Context): Boolean {
        val base = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // 1) Google TTS explicitly, if the package is present (harmless if absent).
        try {
            // A copy of base is used so the package restriction does not carry into the fallback
            // intent.
            context.startActivity(Intent(base).setPackage(GOOGLE_ENGINE))
            return true
        } catch (_: Throwable) {}
        // 2) Any engine that handles the intent.
        try {
            context.startActivity(base)
            return true
        } catch (_: Throwable) {}
        return false
    }

    private const val PREFS = "local_tts"
    private const val KEY_LANGUAGE = "language_iso"
    /**
     * Returns null until saveLanguage has run once. apply() writes asynchronously.
     */
    fun savedLanguage(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
    fun saveLanguage(context: Context, iso: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, iso).apply()
}
