package com.dravelix.app.push

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.dravelix.app.R

/**
 * The sounds a geo alert can play, by the id the server stores per contact ("tone_1" is the
 * default): the app's chime, and the phone's own notification and alarm sounds.
 */
object GeoAlertTones {

    class Tone(val id: String, val label: String, val uri: Uri?)

    fun list(context: Context): List<Tone> = listOf(
        Tone("tone_1", "Chime", Uri.parse("android.resource://${context.packageName}/${R.raw.geo_alert_chime}")),
        Tone("tone_2", "Phone notification", Settings.System.DEFAULT_NOTIFICATION_URI),
        Tone("tone_3", "Phone alarm", Settings.System.DEFAULT_ALARM_ALERT_URI),
    )

    /** The tone of [id]; an unknown or missing id is the default. */
    fun byId(context: Context, id: String?): Tone = list(context).let { tones -> tones.firstOrNull { it.id == id } ?: tones.first() }
}
