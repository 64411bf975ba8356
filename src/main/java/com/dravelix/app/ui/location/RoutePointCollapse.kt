package com.dravelix.app.ui.location

import android.location.Location

import com.dravelix.app.network.GeoAlertRoutePoint

/**
 * Collapses consecutive points that are nearly on top of each other, keeping only the
 * latest recorded_at of each such run.
 */
object RoutePointCollapse {
    // Points are collapsed when they are closer than this.
    const val MIN_MARKER_MOVE_METERS = 15f

    /**
     * Each point is measured against the kept point of the current run, which keeps its first
     * coordinates, so every merged point lies within 15 m of it.
     */
    fun collapse(points: List<GeoAlertRoutePoint>): List<GeoAlertRoutePoint> {
        // Zero or one point returns the same list unchanged.
        if (points.size < 2) return points
        val out = arrayListOf<GeoAlertRoutePoint>()
        for (p in points) {
            val last = out.lastOrNull()
            if (last == null) {
                out += p
                continue
            }
            val dist = distanceMeters(last, p)
            if (dist < MIN_MARKER_MOVE_METERS) {
                // Same place, a bit later in time: keep the latest timestamp.
                val idx = out.lastIndex
                // If the newer point has a null recordedAt, the earlier timestamp is kept.
                out[idx] = last.copy(recordedAt = p.recordedAt ?: last.recordedAt)
            } else {
                out += p
            }
        }
        return out
    }

    private fun distanceMeters(a: GeoAlertRoutePoint, b: GeoAlertRoutePoint): Float {
        val res = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, res)
        return res[0]
    }
}
