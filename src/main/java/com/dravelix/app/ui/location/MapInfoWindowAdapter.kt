/*
 * Fills one reused info-window layout with a tapped marker's title and snippet, hiding each text
 * view when its value is null or blank.
 */
package com.dravelix.app.ui.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.dravelix.app.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Shows a small styled info window when a user taps a map marker.
 */
class MapInfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {
    private val view = LayoutInflater.from(context).inflate(R.layout.map_info_window, null)
    private val titleView = view.findViewById<TextView>(R.id.mapInfoWindowTitle)
    private val snippetView = view.findViewById<TextView>(R.id.mapInfoWindowSnippet)

    /**
     * Returning null here makes the map keep its default window frame and ask getInfoContents for
     * the inner view.
     */
    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View {
        titleView.text = marker.title
        titleView.visibility = if (marker.title.isNullOrBlank()) View.GONE else View.VISIBLE
        snippetView.text = marker.snippet
        snippetView.visibility = if (marker.snippet.isNullOrBlank()) View.GONE else View.VISIBLE
        return view
    }
}
