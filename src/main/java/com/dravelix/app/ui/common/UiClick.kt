package com.dravelix.app.ui.common

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.dravelix.app.R

/**
 * The same UI click sound for buttons and cards. The sound is loaded into a
 * SoundPool ahead of time, so it plays without delay once loaded.
 */
object UiClick {

    private var pool: SoundPool? = null
    private var soundId = 0
    /**
     * Set only by the load callback. Until then `play` makes no sound and nothing is queued.
     */
    private var loaded = false

    /** Playback volume for both channels. */
    private const val VOLUME: Float = 0.6f

    fun preload(context: Context) {
        if (pool != null) return
        // The application context is used so the pool never holds on to an activity.
        pool = create(context.applicationContext)
    }

    fun play(context: Context) {
        val p = pool ?: run {
            val created = create(context.applicationContext)
            pool = created
            created
        }
        // Priority 1, no loop, normal rate.
        if (loaded) p.play(soundId, VOLUME, VOLUME, 1, 0, 1f)
    }

    private fun create(context: Context): SoundPool {
        val created = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Status 0 means the load succeeded. Loading is asynchronous, so `soundId` is already
        // assigned when this callback runs.
        created.setOnLoadCompleteListener { _, id, status ->
            if (id == soundId && status == 0) loaded = true
        }
        // The listener is attached before `load`, so the completion event can't be missed.
        soundId = created.load(context, R.raw.ui_click, 1)
        return created
    }
}
