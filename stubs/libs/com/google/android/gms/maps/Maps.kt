/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Play services on a device and
 * under Robolectric never delivers a map: only the members the app calls. The map keeps its markers,
 * circles and polylines in memory and draws them plainly (dots, rings and lines around the camera's
 * target, on a flat background); there are no tiles.
 */
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

/** Where the camera looks: a target and a zoom, or bounds to fit. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float?, val bounds: LatLngBounds?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom, null)
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null, null)
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null, bounds)
}

class GoogleMap internal constructor(private val view: MapView) {
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    val polylines = mutableListOf<Polyline>()
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 2f
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    private var markerClick: OnMarkerClickListener? = null
    private var mapClick: OnMapClickListener? = null

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options) { markers.remove(it); view.invalidate() }.also { markers += it; view.invalidate() }
    fun addCircle(options: CircleOptions): Circle = Circle(options) { circles.remove(it); view.invalidate() }.also { circles += it; view.invalidate() }
    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options) { polylines.remove(it); view.invalidate() }.also { polylines += it; view.invalidate() }

    fun moveCamera(update: CameraUpdate) {
        update.target?.let { cameraTarget = it }
        update.zoom?.let { cameraZoom = it }
        view.invalidate()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClick = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClick = listener }

    /** A tap on [marker], as the user's finger would give it; true when the app took it. */
    fun clickMarker(marker: Marker): Boolean = markerClick?.onMarkerClick(marker) ?: false

    /** A tap on the map at [latLng]. */
    fun clickMap(latLng: LatLng) { mapClick?.onMapClick(latLng) }

    fun clear() {
        markers.clear(); circles.clear(); polylines.clear()
        view.invalidate()
    }
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var map: GoogleMap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { setWillNotDraw(false); setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0)) }

    fun onCreate(savedInstanceState: Bundle?) { map = GoogleMap(this) }
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}

    /** The map is ready once onCreate has run; the callback comes on the next main-loop turn, as on a phone. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { (map ?: GoogleMap(this).also { map = it }).let(callback::onMapReady) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val map = map ?: return
        val center = map.cameraTarget ?: map.markers.firstOrNull()?.position ?: return
        // Degrees per pixel halve with each zoom step, as on a web map.
        val scale = width / (360.0 / Math.pow(2.0, map.cameraZoom.toDouble()))
        fun x(p: LatLng) = (width / 2 + (p.longitude - center.longitude) * scale).toFloat()
        fun y(p: LatLng) = (height / 2 - (p.latitude - center.latitude) * scale).toFloat()
        for (line in map.polylines) {
            paint.color = line.color; paint.strokeWidth = line.width; paint.style = Paint.Style.STROKE
            line.points.zipWithNext { a, b -> canvas.drawLine(x(a), y(a), x(b), y(b), paint) }
        }
        for (circle in map.circles) {
            val r = (circle.radius / 111_000.0 * scale).toFloat()
            paint.style = Paint.Style.FILL; paint.color = circle.fillColor
            canvas.drawCircle(x(circle.center), y(circle.center), r, paint)
            paint.style = Paint.Style.STROKE; paint.color = circle.strokeColor; paint.strokeWidth = circle.strokeWidth
            canvas.drawCircle(x(circle.center), y(circle.center), r, paint)
        }
        paint.style = Paint.Style.FILL
        for (marker in map.markers.filter { it.isVisible }) {
            paint.color = Color.rgb(0xD3, 0x2F, 0x2F)
            canvas.drawCircle(x(marker.position), y(marker.position), 12f, paint)
        }
    }
}
