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
        val opus = OpusDecoder(24000, 1)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4000, 4 * 960) { input, output ->
            val packet = ByteArray(input.remaining()).also { input.get(it) }
            val pcm = ShortArray(960)
            val samples = synchronized(opus) { opus.decode(packet, 0, packet.size, pcm, 0, 960, false) }
            output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samples)
            output.position(samples * 2)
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
