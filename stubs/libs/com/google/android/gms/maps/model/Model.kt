/*
 * Stand-in for the Google Maps SDK's model classes (play-services-maps): the shapes a map holds, kept as
 * plain values. See com.google.android.gms.maps.MapView in stubs/.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Shapes are kept as plain values and nothing is checked. A LatLng keeps latitude and longitude as
 * given, where the Maps SDK clamps latitude to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
            )
        }
    }
}

/** A marker's picture: a bitmap, or the default pin in a hue. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_ORANGE = 30f
    const val HUE_YELLOW = 60f
    const val HUE_GREEN = 120f
    const val HUE_AZURE = 210f
    const val HUE_BLUE = 240f
    const val HUE_VIOLET = 270f
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap, null)
    fun defaultMarker(hue: Float = HUE_RED) = BitmapDescriptor(null, hue)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0); private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    /**
     * anchor and zIndex are dropped here, unlike the SDK, which stores them on the options.
     */
    fun anchor(u: Float, v: Float) = this
    fun zIndex(z: Float) = this
}

class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position = options.position
    var title = options.title
    var snippet = options.snippet
    var icon = options.icon; private set
    var tag: Any? = null
    fun setIcon(descriptor: BitmapDescriptor?) { icon = descriptor }
    fun setAnchor(u: Float, v: Float) = Unit
    var isVisible = true
    var isInfoWindowShown = false; private set
    fun showInfoWindow() { isInfoWindowShown = true }
    fun hideInfoWindow() { isInfoWindowShown = false }
    fun remove() = onRemove(this)
}

class CircleOptions {
    var center = LatLng(0.0, 0.0); private set
    var radius = 0.0; private set
    var strokeColor = Color.BLACK; private set
    var fillColor = Color.TRANSPARENT; private set
    /**
     * The default stroke width is 2 here, where the SDK's default is 10.
     */
    var strokeWidth = 2f; private set
    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(meters: Double) = apply { radius = meters }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Circle internal constructor(options: CircleOptions, private val onRemove: (Circle) -> Unit) {
    var center = options.center
    var radius = options.radius
    var strokeColor = options.strokeColor
    var fillColor = options.fillColor
    var strokeWidth = options.strokeWidth
    var tag: Any? = null
    fun remove() = onRemove(this)
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = Color.BLACK; private set
    var width = 4f; private set
    fun add(point: LatLng) = apply { points += point }
    fun addAll(list: Iterable<LatLng>) = apply { points += list }
    fun color(value: Int) = apply { color = value }
    fun width(value: Float) = apply { width = value }
}

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    var points: List<LatLng> = options.points.toList()
    val color = options.color
    val width = options.width
    fun remove() = onRemove(this)
}
