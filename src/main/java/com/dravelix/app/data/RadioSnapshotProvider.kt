/*
 * Builds a one-shot radio snapshot from the strongest nearby Wi-Fi access points, the age of their
 * newest scan result, and the first registered cell's identity. capture runs readWifi and readCell
 * independently. Each reader checks fine-location permission and absorbs its own failures into an
 * empty or null result, so a failing source does not discard the other. readCell dispatches by
 * cell technology to lte, gsm, wcdma or nr, which share the mcc/mnc helpers. The object keeps no
 * state between calls.
 */
package com.dravelix.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.dravelix.app.network.RadioCellDto
import com.dravelix.app.network.RadioSnapshotDto
import com.dravelix.app.network.RadioWifiDto

/**
 * Collects a best-effort RF scan (nearby Wi-Fi BSSIDs + registered cell).
 *
 * Strictly best-effort: never throws, and returns null when neither Wi-Fi nor cell data could be
 * read (for example when the ACCESS_FINE_LOCATION permission is denied).
 */
object RadioSnapshotProvider {

    private const val TAG = "RadioSnapshot"
    /**
     * Cap on kept Wi-Fi entries, applied after sorting strongest-first by level.
     */
    private const val MAX_WIFI = 10

    /**
     * Catching Throwable here keeps capture from ever throwing, even for errors the readers do not
     * catch.
     */
    fun capture(context: Context): RadioSnapshotDto? = try {
        val appContext = context.applicationContext
        val wifi = readWifi(appContext)
        val cell = readCell(appContext)
        // The snapshot is dropped only when both sources yielded nothing; a cell alone or Wi-Fi
        // alone is still returned.
        if (wifi.list.isEmpty() && cell == null) null else RadioSnapshotDto(wifi.list, cell, wifi.ageMs)
    } catch (t: Throwable) {
        Log.w(TAG, "capture failed: ${t.message}")
        null
    }

    /**
     * Pairs the kept Wi-Fi entries with the age in milliseconds of the newest kept result, or null
     * when no kept result had a positive timestamp.
     */
    private class WifiRead(val list: List<RadioWifiDto>, val ageMs: Long?)

    private fun readWifi(context: Context): WifiRead {
        /**
         * Missing permission yields an empty read rather than an exception from the system
         * service.
         */
        if (!hasFineLocation(context)) return WifiRead(emptyList(), null)
        return try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return WifiRead(emptyList(), null)
            val results = wifiManager.scanResults ?: return WifiRead(emptyList(), null)
            // ScanResult.timestamp is in microseconds since boot
            val nowMicros = SystemClock.elapsedRealtime() * 1000L
            // Zero means no kept result seen yet, which later makes ageMs null.
            var newestMicros = 0L
            val list = results
                .filter { !it.BSSID.isNullOrBlank() }
                .sortedByDescending { it.level }
                .take(MAX_WIFI)
                .map {
                    // Updated inside map, so only the kept strongest entries count, not the whole
                    // scan list.
                    if (it.timestamp > newestMicros) newestMicros = it.timestamp
                    RadioWifiDto(it.BSSID, it.level)
                }
            // For example, nowMicros 5,000,000,000 and newestMicros 4,998,000,000 give 2,000 ms; a
            // timestamp ahead of now clamps to 0.
            val ageMs = if (newestMicros > 0L) ((nowMicros - newestMicros) / 1000L).coerceAtLeast(0L) else null
            WifiRead(list, ageMs)
        } catch (t: Throwable) {
            Log.w(TAG, "wifi read failed: ${t.message}")
            WifiRead(emptyList(), null)
        }
    }

    private fun readCell(context: Context): RadioCellDto? {
        if (!hasFineLocation(context)) return null
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            // Takes the first registered cell in list order; a null list or no registered cell
            // gives null.
            val registered = telephony.allCellInfo?.firstOrNull { it.isRegistered } ?: return null
            // On Q and later the else branch goes to nr, which returns null for any type other
            // than NR.
            when (registered) {
                is CellInfoLte -> lte(registered)
                is CellInfoGsm -> gsm(registered)
                is CellInfoWcdma -> wcdma(registered)
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) nr(registered) else null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "cell read failed: ${t.message}")
            null
        }
    }

    /**
     * On P and later the string code is parsed, so "01" becomes 1 and a non-numeric code becomes
     * null. Below P this returns null so callers fall back to the integer getters.
     */
    private fun mcc(id: CellIdentity): Int? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            when (id) {
                is CellIdentityLte -> id.mccString
                is CellIdentityGsm -> id.mccString
                is CellIdentityWcdma -> id.mccString
                else -> null
            }?.toIntOrNull()
        else -> null
    }

    private fun mnc(id: CellIdentity): Int? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            when (id) {
                is CellIdentityLte -> id.mncString
                is CellIdentityGsm -> id.mncString
                is CellIdentityWcdma -> id.mncString
                else -> null
            }?.toIntOrNull()
        else -> null
    }

    /**
     * For LTE the tac fills lac. Int.MAX_VALUE in any field is treated as no value and becomes
     * null. cid is widened to Long so it shares a field with NR's nci.
     */
    private fun lte(info: CellInfoLte): RadioCellDto {
        val id = info.cellIdentity
        return RadioCellDto(
            mcc = mcc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mcc.takeIf { it != Int.MAX_VALUE } else null,
            mnc = mnc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mnc.takeIf { it != Int.MAX_VALUE } else null,
            lac = id.tac.takeIf { it != Int.MAX_VALUE },
            cid = id.ci.takeIf { it != Int.MAX_VALUE }?.toLong(),
            radio = "lte"
        )
    }

    private fun gsm(info: CellInfoGsm): RadioCellDto {
        val id = info.cellIdentity
        return RadioCellDto(
            mcc = mcc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mcc.takeIf { it != Int.MAX_VALUE } else null,
            mnc = mnc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mnc.takeIf { it != Int.MAX_VALUE } else null,
            lac = id.lac.takeIf { it != Int.MAX_VALUE },
            cid = id.cid.takeIf { it != Int.MAX_VALUE }?.toLong(),
            radio = "gsm"
        )
    }

    private fun wcdma(info: CellInfoWcdma): RadioCellDto {
        val id = info.cellIdentity
        return RadioCellDto(
            mcc = mcc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mcc.takeIf { it != Int.MAX_VALUE } else null,
            mnc = mnc(id) ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) id.mnc.takeIf { it != Int.MAX_VALUE } else null,
            lac = id.lac.takeIf { it != Int.MAX_VALUE },
            cid = id.cid.takeIf { it != Int.MAX_VALUE }?.toLong(),
            radio = "wcdma"
        )
    }

    /**
     * Takes a plain CellInfo because the NR types are only reached when running on Q or later.
     */
    private fun nr(info: CellInfo): RadioCellDto? {
        if (info !is CellInfoNr) return null
        val id = info.cellIdentity as? CellIdentityNr ?: return null
        return RadioCellDto(
            mcc = id.mccString?.toIntOrNull(),
            mnc = id.mncString?.toIntOrNull(),
            lac = id.tac.takeIf { it != Int.MAX_VALUE },
            cid = id.nci.takeIf { it != Long.MAX_VALUE },
            radio = "nr"
        )
    }

    /**
     * Both readers gate on this before touching system services.
     */
    private fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
