/*
 * Hands every progress change of the volume bar to applyVolume, whether the user or code made it.
 */
package com.dravelix.app.ui.chat

import android.media.AudioManager
import android.widget.SeekBar
import android.widget.TextView

import com.dravelix.app.domain.PstnTranslationAudioEngine

import kotlin.jvm.internal.Ref

class VolumeSeekListener(
    private val volumeSeek: SeekBar,
    private val volumeValue: TextView,
    private val maxIndex: Int,
    private val audio: AudioManager,
    private val engine: Ref.ObjectRef<PstnTranslationAudioEngine>,
    private val baseGain: Ref.DoubleRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The progress value is not passed on; applyVolume gets the seek bar itself, along with
        // the audio manager, the shared engine box and the base gain.
        applyVolume(volumeSeek, volumeValue, maxIndex, audio, engine, baseGain)
    }
    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {}
}
