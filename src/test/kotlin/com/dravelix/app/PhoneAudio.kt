package com.dravelix.app

import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaFormat
import io.github.jaredmdobson.OpusDecoder
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

/** The phones' audio hardware: a microphone that hears a tone in real time, an Opus decoder, and the tracks that played. */
object PhoneAudio {
    /** The tracks that played audio, and how many bytes each. */
    val played = ConcurrentHashMap<AudioTrack, Int>()
    private val playback = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ -> played.merge(track, data.size, Int::plus) }

    fun install() {
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                var t = 0
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(sizeInBytes / 48L)
                    for (i in 0 until sizeInBytes / 2) {
                        val s = (8000 * sin(2 * Math.PI * 440 * t++ / 24000.0)).toInt()
                        audioData[offsetInBytes + i * 2] = s.toByte(); audioData[offsetInBytes + i * 2 + 1] = (s shr 8).toByte()
                    }
                    return sizeInBytes
                }
            }
        }
        // The app's 24 kHz packets decode to its sound at 48 kHz; every second sample is the 24 kHz the track plays.
        val opus = OpusDecoder(48000, 1)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4000, 4 * 960) { input, output ->
            val packet = ByteArray(input.remaining()).also { input.get(it) }
            val pcm = ShortArray(2 * 960)
            val samples = synchronized(opus) { opus.decode(packet, 0, packet.size, pcm, 0, 2 * 960, false) }
            val kept = ShortArray(samples / 2) { pcm[it * 2] }
            output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(kept)
            output.position(kept.size * 2)
        })
        ShadowAudioTrack.addAudioDataListener(playback)
    }

    fun remove() {
        ShadowAudioTrack.removeAudioDataListener(playback)
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
        played.clear()
    }
}
