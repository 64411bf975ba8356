/*
 * Shows and edits the geo alerts set for one contact, along with that contact's location history,
 * on an embedded Google map. Saved alerts are fetched from ApiService into savedAlerts. From there
 * drawMapLayer draws their markers and radius circles, and renderList builds expandable rows for
 * editing or deleting them. A new alert goes through three steps: toggle placing mode, tap a point
 * and approve it, then enter a name and radius and save; a successful save reloads everything. The
 * map arrives asynchronously, so every drawing path returns early while googleMap is null, and the
 * first alert and day-route load starts only from the map callback. A date dialog pages through
 * history days to pick the route that is drawn, and a tone dialog previews and stores the alert
 * sound for this contact.
 */
package com.dravelix.app.ui.location

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CreateGeoAlertRequest
import com.dravelix.app.network.GeoAlert
import com.dravelix.app.network.GeoAlertRoutePoint
import com.dravelix.app.network.LocationHistoryDay
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.UpdateGeoAlertRadiusRequest
import com.dravelix.app.push.GeoAlertTones
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.CancellationTokenSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Meant to be built through newInstance so that the peer id and name arrive as arguments; the
 * layout is inflated by the Fragment constructor.
 */
class GeoAlertsScreenFragment : Fragment(R.layout.fragment_geo_alerts) {
    /**
     * Both lazies touch their dependencies only on first use. sessionManager needs requireContext,
     * so it can only be read once the fragment is attached.
     */
    private val api: ApiService by lazy { RetrofitClient.create() }
    private val sessionManager by lazy { SessionManager(requireContext()) }
    /**
     * Stays empty until onCreate reads the arguments; every API call below sends this value as the
     * contact id.
     */
    private var peerId: String = ""
    private var peerName: String = ""

    private var googleMap: GoogleMap? = null
    /**
     * Last alert list the server returned successfully; drawMapLayer and renderList read only this
     * copy.
     */
    private var savedAlerts: List<GeoAlert> = emptyList()
    private var listContainer: LinearLayout? = null
    private var emptyText: TextView? = null
    private var mapView: MapView? = null

    private var fixPlaceButton: Button? = null
    private var hintText: TextView? = null
    private var approveButton: Button? = null
    private var createCard: View? = null
    private var nameInput: EditText? = null
    private var radiusInput: EditText? = null
    private var createErrorText: TextView? = null
    private var setButton: Button? = null

    /**
     * Placement state: placingMode is true from toggleFixPlaceMode until approval or cancel.
     * candidateLatLng holds the tapped point until cancelPlacement or a successful save clears it,
     * and the marker and circle are the map objects drawn for it.
     */
    private var placingMode = false
    private var candidateLatLng: LatLng? = null
    private var candidateMarker: Marker? = null
    private var candidatePreviewCircle: Circle? = null

    private var ownLocationMarker: Marker? = null

    /**
     * Id of the single list row shown expanded, or null; tapping the same name twice collapses it
     * again.
     */
    private var expandedAlertId: String? = null
    private var editPreviewCircle: Circle? = null
    /**
     * Overlay for the expanded alert's route history, which is separate from the day-route overlay
     * below.
     */
    private var routeHistoryMarkers: MutableList<Marker> = mutableListOf()
    private var routeHistoryPolyline: Polyline? = null
    /**
     * Fingerprint of the last drawn route-history data; an identical response skips the redraw.
     */
    private var lastRenderedRouteKey: String? = null

    /**
     * A yyyy-MM-dd string in UTC, starting at today's UTC date; the header label and the day-route
     * request both use it.
     */
    private var selectedDate: String = todayUtcDate()
    private var selectedDateText: TextView? = null
    /**
     * Set each time the date dialog opens; the row click handlers in renderDatesList call it.
     */
    private var onDateChosen: ((String) -> Unit)? = null

    // ── Day route overlay ────────────────────────────────────────────────────
    private var dayRouteMarkers: MutableList<Marker> = mutableListOf()
    /**
     * The collapsed points are kept here so that drawMapLayer can redraw the route after
     * map.clear() wipes the polyline and markers.
     */
    private var dayRoutePolyline: Polyline? = null
    private var dayRoutePoints: List<GeoAlertRoutePoint> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave an empty peer id and the display name "User".
        peerId = arguments?.getString(ARG_PEER_ID) ?: ""
        peerName = arguments?.getString(ARG_PEER_NAME) ?: "User"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If a stored token exists, it is handed to RetrofitClient before any request below is
        // launched.
        val token = sessionManager.getAuthToken()
        if (token != null) {
            RetrofitClient.configure(token)
        }

        view.findViewById<TextView>(R.id.geoAlertsTitle).text = "Geo Alerts – $peerName"
        listContainer = view.findViewById(R.id.geoAlertsList)
        emptyText = view.findViewById(R.id.geoAlertsEmptyText)
        fixPlaceButton = view.findViewById(R.id.geoAlertsFixPlaceButton)
        hintText = view.findViewById(R.id.geoAlertsHintText)
        approveButton = view.findViewById(R.id.geoAlertsApproveButton)
        createCard = view.findViewById(R.id.geoAlertsCreateCard)
        nameInput = view.findViewById(R.id.geoAlertsCreateNameInput)
        radiusInput = view.findViewById(R.id.geoAlertsCreateRadiusInput)
        createErrorText = view.findViewById(R.id.geoAlertsCreateError)
        setButton = view.findViewById(R.id.geoAlertsCreateSetButton)

        // The views were bound just above, so the non-null assertions hold for the whole view
        // lifetime.
        fixPlaceButton!!.setOnClickListener { toggleFixPlaceMode() }
        approveButton!!.setOnClickListener { approveCandidatePoint() }
        setButton!!.setOnClickListener { saveGeoAlert() }

        // A single watcher serves both inputs, so any edit to the name or the radius re-checks the
        // Set button and redraws the radius preview.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSetButtonEnabled()
                updateRadiusPreview()
            }
        }
        nameInput!!.addTextChangedListener(watcher)
        radiusInput!!.addTextChangedListener(watcher)

        mapView = view.findViewById(R.id.geoAlertsMapView)
        // MapView needs its host's lifecycle forwarded to it: onCreate here, then onResume,
        // onPause, onDestroy and onLowMemory in the overrides further down.
        mapView!!.onCreate(savedInstanceState)
        // Runs later on the main thread. Until then googleMap is null, and every helper that draws
        // returns without drawing.
        mapView!!.getMapAsync { map ->
            googleMap = map
            map.setInfoWindowAdapter(MapInfoWindowAdapter(requireContext()))
            map.setOnMapClickListener { latLng -> onMapTapped(latLng) }
            // While placing, a tap on the user's own blue marker counts as choosing that spot, and
            // returning true consumes the click. Other marker clicks return false and keep the
            // SDK's default handling.
            map.setOnMarkerClickListener { m ->
                if (placingMode && m == ownLocationMarker) {
                    onMapTapped(m.position)
                    true
                } else {
                    false
                }
            }
            // Both calls start asynchronous work of their own. The camera moves and the
            // own-location marker appears whenever each result arrives.
            centerOnContactLocation()
            showOwnLocation()
            // Initial load of the alerts and the selected day's route
            viewLifecycleOwner.lifecycleScope.launch {
                loadAlertsNow()
                loadDayRouteNow(selectedDate)
            }
        }

        selectedDateText = view.findViewById(R.id.geoAlertsSelectedDateText)
        selectedDateText!!.text = selectedDateLabel(selectedDate)
        view.findViewById<View>(R.id.geoAlertsSelectDateButton).setOnClickListener { showSelectDateDialog() }
        
        view.findViewById<View>(R.id.geoAlertsBackButton).setOnClickListener {
            (requireActivity() as MainActivity).showChatScreen(peerId, peerName)
        }
        view.findViewById<View>(R.id.geoAlertsToneButton).setOnClickListener { showAlertToneDialog() }

        // Plan notice
        val notice = view.findViewById<TextView>(R.id.geoAlertsPlanNotice)
        val noticeRow = view.findViewById<View>(R.id.geoAlertsPlanNotice_row)
        val upgradeBtn = view.findViewById<View>(R.id.geoAlertsUpgradeButton)
        val selectDateBtn = view.findViewById<View>(R.id.geoAlertsSelectDateButton)
        
        // After the plan refresh, a null history-day limit shows the date picker and hides the
        // notice. Any limit hides the picker and shows the free-plan notice instead.
        viewLifecycleOwner.lifecycleScope.launch {
            PlanGate.refresh()
            if (!isAdded) return@launch
            val planDays = PlanGate.locationHistoryDays()
            if (planDays == null) {
                noticeRow.visibility = View.GONE
                selectDateBtn.visibility = View.VISIBLE
            } else {
                selectDateBtn.visibility = View.GONE
                notice.text = "Free: the current day only"
                noticeRow.visibility = View.VISIBLE
                val onClick = View.OnClickListener {
                    // Once the upgrade dialog reports success, the date picker is revealed and the
                    // notice is hidden in place, without reloading the plan.
                    PremiumUpgradeDialog.show(this@GeoAlertsScreenFragment, "location_history") {
                        selectDateBtn.visibility = View.VISIBLE
                        noticeRow.visibility = View.GONE
                    }
                }
                notice.setOnClickListener(onClick)
                upgradeBtn.setOnClickListener(onClick)
                // The notice row hides itself after PLAN_NOTICE_VISIBLE_MS, which is 15 000 ms,
                // that is 15 s.
                noticeRow.postDelayed({ noticeRow.visibility = View.GONE }, PLAN_NOTICE_VISIBLE_MS)
            }
        }
    }

    /**
     * The same button starts placing mode and cancels it; the label flips to "CANCEL" while
     * placing is active.
     */
    private fun toggleFixPlaceMode() {
        if (placingMode) cancelPlacement() else {
            placingMode = true
            fixPlaceButton!!.text = "CANCEL"
            hintText!!.visibility = View.VISIBLE
        }
    }

    /**
     * Resets every part of placement: the buttons, the hint, the create card, the candidate marker
     * and preview, and the inputs. A successful save also calls it. Clearing the inputs fires the
     * watcher, which then finds no candidate and draws nothing.
     */
    private fun cancelPlacement() {
        placingMode = false
        fixPlaceButton!!.text = "Fix new place"
        fixPlaceButton!!.visibility = View.VISIBLE
        hintText!!.visibility = View.GONE
        approveButton!!.visibility = View.GONE
        createCard!!.visibility = View.GONE
        candidateMarker?.remove()
        candidateMarker = null
        candidateLatLng = null
        candidatePreviewCircle?.remove()
        candidatePreviewCircle = null
        nameInput!!.setText("")
        radiusInput!!.setText("")
        createErrorText!!.text = ""
    }

    private fun onMapTapped(latLng: LatLng) {
        try {
            // Taps outside placing mode, or after detach, are ignored. The map-click listener
            // stays installed for the fragment's whole life.
            if (!placingMode || !isAdded) return
            val map = googleMap ?: return
            // Each tap replaces the previous candidate. The create card and radius preview are
            // hidden, so a moved point must be approved again.
            candidateMarker?.remove()
            candidateMarker = map.addMarker(MarkerOptions().position(latLng).title("New point"))
            candidateLatLng = latLng
            approveButton!!.visibility = View.VISIBLE
            createCard!!.visibility = View.GONE
            candidatePreviewCircle?.remove()
            candidatePreviewCircle = null
        } catch (e: Exception) {
            Log.e("GeoAlertsScreen", "onMapTapped failed: ${e.message}", e)
            if (isAdded) Toast.makeText(requireContext(), "Couldn't select that point, please try again", Toast.LENGTH_SHORT).show()
        }
    }

    private fun approveCandidatePoint() {
        if (candidateLatLng == null) return
        // Leaving placing mode means further map taps no longer move the approved point.
        placingMode = false
        approveButton!!.visibility = View.GONE
        fixPlaceButton!!.visibility = View.GONE
        hintText!!.visibility = View.GONE
        createCard!!.visibility = View.VISIBLE
        // The name is prefilled with the contact's name and the cursor is placed at its end. The
        // radius starts empty, so Set stays disabled until a positive radius is typed.
        nameInput!!.setText(peerName)
        nameInput!!.setSelection(nameInput!!.text?.length ?: 0)
        radiusInput!!.setText("")
        createErrorText!!.text = ""
        updateSetButtonEnabled()
    }

    /**
     * Enabled only for a non-blank name and a radius that parses as a positive Int. For example "
     * 250 " trims to 250 and enables it, while "0", "-5" or "12.5" leave it disabled.
     */
    private fun updateSetButtonEnabled() {
        val name = nameInput!!.text?.toString()?.trim().orEmpty()
        val radius = radiusInput!!.text?.toString()?.trim()?.toIntOrNull()
        setButton!!.isEnabled = name.isNotEmpty() && radius != null && radius > 0
    }

    /**
     * Always removes the old preview first, so an invalid or cleared radius leaves no circle. For
     * example, typing "300" draws a 300 m green circle around the candidate point.
     */
    private fun updateRadiusPreview() {
        candidatePreviewCircle?.remove()
        candidatePreviewCircle = null
        val latLng = candidateLatLng ?: return
        val radius = radiusInput!!.text?.toString()?.trim()?.toIntOrNull() ?: return
        if (radius <= 0) return
        val map = googleMap ?: return
        candidatePreviewCircle = map.addCircle(
            CircleOptions()
                .center(latLng)
                .radius(radius.toDouble())
                .strokeColor(Color.parseColor("#2E7D32"))
                .strokeWidth(2f)
                .fillColor(Color.parseColor("#332E7D32"))
        )
    }

    /**
     * Checks the same conditions as updateSetButtonEnabled again, because the click may race with
     * an input change. Set is disabled while the request is in flight.
     */
    private fun saveGeoAlert() {
        val latLng = candidateLatLng ?: return
        val name = nameInput!!.text?.toString()?.trim().orEmpty()
        val radius = radiusInput!!.text?.toString()?.trim()?.toIntOrNull() ?: return
        if (name.isEmpty() || radius <= 0) return
        createErrorText!!.text = ""
        setButton!!.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The request always carries a single radius in a list, and the approaching window
                // is DEFAULT_APPROACHING_WINDOW_SECONDS, which is 180.
                val response = api.createGeoAlert(
                    CreateGeoAlertRequest(
                        peerId,
                        name,
                        latLng.latitude,
                        latLng.longitude,
                        listOf(radius),
                        DEFAULT_APPROACHING_WINDOW_SECONDS
                    )
                )
                if (!isAdded) return@launch
                if (response.isSuccessful) {
                    cancelPlacement()
                    loadAlerts()
                } else if (response.code() == 402) {
                    createErrorText!!.text = ""
                    PremiumUpgradeDialog.show(this@GeoAlertsScreenFragment, "geoalert_limit")
                } else {
                    createErrorText!!.text = "Couldn't save (HTTP ${response.code()})"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow the view
                // lifecycle scope being cancelled.
                throw e
            } catch (e: Exception) {
                if (isAdded) createErrorText!!.text = "Couldn't save: ${e.message}"
            } finally {
                // Runs on every outcome, provided the fragment is still added, so a failed save
                // can be retried.
                if (isAdded) setButton!!.isEnabled = true
            }
        }
    }

    /**
     * Moves the camera to the contact's reported location at zoom 14. A failure or an empty body
     * leaves the camera where it is, with no message shown.
     */
    private fun centerOnContactLocation() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.getUserLocation(peerId)
                if (!isAdded || !response.isSuccessful) return@launch
                val location = response.body() ?: return@launch
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14f))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    /**
     * Does nothing unless fine or coarse location permission has already been granted; it never
     * asks for permission.
     */
    private fun showOwnLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // The location can arrive after the view is gone or before the map exists, hence the
        // checks. The previous own marker is replaced so only one is on the map.
        fetchOwnLocation { location ->
            Log.d("GeoAlertsScreen", "showOwnLocation: fetched location=$location")
            if (!isAdded || location == null) return@fetchOwnLocation
            val map = googleMap ?: return@fetchOwnLocation
            ownLocationMarker?.remove()
            ownLocationMarker = map.addMarker(
                MarkerOptions()
                    .position(LatLng(location.latitude, location.longitude))
                    .title(sessionManager.getCurrentUserName() ?: "You")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
            )
        }
    }

    /**
     * Asks the fused provider for a fresh high-accuracy fix. A failure reports null, so callers
     * handle "failed" and "no fix" the same way.
     */
    private fun fetchOwnLocation(onResult: (Location?) -> Unit) {
        val cts = CancellationTokenSource()
        val client = LocationServices.getFusedLocationProviderClient(requireContext())
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { onResult(it) }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * Fire-and-forget wrapper for click handlers. The startup path calls loadAlertsNow directly so
     * that it runs before the day-route load.
     */
    private fun loadAlerts() {
        viewLifecycleOwner.lifecycleScope.launch { loadAlertsNow() }
    }

    private suspend fun loadAlertsNow() {
        try {
            val response = api.getGeoAlerts(peerId)
            // A failed or non-2xx response keeps the previous savedAlerts and leaves the map and
            // list untouched.
            if (!isAdded || !response.isSuccessful) return
            savedAlerts = response.body().orEmpty()

            // Перерисовываем карту только когда данные обновились с сервера.
            drawMapLayer()
            renderList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    /**
     * Rebuilds the whole map from state.
     */
    private fun drawMapLayer() {
        val map = googleMap ?: return
        // map.clear() removes every marker, circle and polyline, including those held in fields.
        // That is why each reference is nulled or rebuilt below instead of being removed.
        map.clear()
        // The own-location marker is fetched again asynchronously, so it reappears a moment after
        // the rest.
        ownLocationMarker = null
        showOwnLocation()
        // A pending candidate point gets its marker and radius preview back.
        candidateMarker = null
        candidatePreviewCircle = null
        candidateLatLng?.let { candidateMarker = map.addMarker(MarkerOptions().position(it).title("New point")) }
        // Redraws the candidate's radius preview from the current radius input.
        updateRadiusPreview()
        // Each saved alert gets one marker and one green circle per radius, in meters.
        for (alert in savedAlerts) {
            val position = LatLng(alert.latitude, alert.longitude)
            map.addMarker(MarkerOptions().position(position).title(alert.name))
            for (radius in alert.radii) {
                map.addCircle(
                    CircleOptions()
                        .center(position)
                        .radius(radius.radiusMeters.toDouble())
                        .strokeColor(Color.parseColor("#2E7D32"))
                        .strokeWidth(2f)
                        .fillColor(Color.parseColor("#332E7D32"))
                )
            }
        }
        // The cached route is drawn again. The lists are only reset because clear() already
        // removed their map objects.
        if (dayRoutePoints.isNotEmpty()) {
            dayRouteMarkers.clear()
            dayRoutePolyline = null
            drawDayRoute(dayRoutePoints)
        }
    }

    /**
     * Rebuilds every row from savedAlerts. When it runs straight after drawMapLayer, this also
     * drops the edit preview and route-history references that the clear left dangling.
     */
    private fun renderList() {
        val container = listContainer!!
        container.removeAllViews()
        emptyText!!.visibility = if (savedAlerts.isEmpty()) View.VISIBLE else View.GONE

        // Сбрасываем маркеры при каждом рендере списка
        editPreviewCircle?.remove()
        editPreviewCircle = null
        // The overlay is cleared on each render, so only the expanded row, if any, draws its route
        // history again below.
        clearRouteHistoryOverlay()

        for ((index, alert) in savedAlerts.withIndex()) {
            val position = LatLng(alert.latitude, alert.longitude)
            // Only the first radius of an alert is shown and edited in the list.
            val radius = alert.radii.firstOrNull()
            val isExpanded = alert.id == expandedAlertId

            // Разворачиваем шаблон
            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.geo_alert_item, listContainer, false)

            // Находим элементы
            val expandedContent = itemView.findViewById<View>(R.id.geoAlertItemExpanded)
            val radiusEdit = itemView.findViewById<EditText>(R.id.geoAlertItemRadiusInput)

            // Устанавливаем имя
            val nameView = itemView.findViewById<TextView>(R.id.geoAlertItemName)
            val nameText = "${index + 1}. ${alert.name}"
            nameView.text = nameText

            // Tapping a name zooms to the alert at level 15 and toggles its expansion. Collapsing
            // one row and expanding another both go through a full re-render.
            nameView.setOnClickListener {
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
                expandedAlertId = if (expandedAlertId == alert.id) null else alert.id
                renderList()
            }

            // An alert with no radii stays collapsed even when its id is the expanded one.
            if (isExpanded && radius != null) {
                // Показываем расширенную часть
                expandedContent.visibility = View.VISIBLE
                radiusEdit.setText(radius.radiusMeters.toString())
                drawEditPreview(position, radius.radiusMeters)
                loadAndDrawRouteHistory(alert.id)

                // The watcher lives only as long as this row view. Invalid or non-positive input
                // keeps the last circle drawn.
                radiusEdit.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        val newRadius = s?.toString()?.trim()?.toIntOrNull()
                        if (newRadius != null && newRadius > 0) {
                            drawEditPreview(position, newRadius)
                        }
                    }
                })

                val updateButton = itemView.findViewById<View>(R.id.geoAlertItemUpdateButton)
                // Sends the radius entry's own id, so the first radius is the one that gets
                // updated.
                updateButton.setOnClickListener { updateAlertRadius(alert.id, radius.id, radiusEdit) }
            } else {
                expandedContent.visibility = View.GONE
            }

            // Удаление работает всегда
            val deleteButton = itemView.findViewById<View>(R.id.geoAlertItemDeleteButton)
            // Every row gets a delete handler, whether it is expanded or not.
            deleteButton.setOnClickListener { deleteAlert(alert.id) }

            listContainer!!.addView(itemView)
        }
    }

    /**
     * Keeps one blue edit circle at a time, drawn thicker than and in a different color from the
     * green saved circles.
     */
    private fun drawEditPreview(center: LatLng, radiusMeters: Int) {
        editPreviewCircle?.remove()
        val map = googleMap ?: return
        editPreviewCircle = map.addCircle(
            CircleOptions()
                .center(center)
                .radius(radiusMeters.toDouble())
                .strokeColor(Color.parseColor("#1565C0"))
                .strokeWidth(3f)
                .fillColor(Color.parseColor("#331565C0"))
        )
    }

    /**
     * Opens the day picker. datesListContainer is the link that lets the asynchronous page loads
     * render into this dialog.
     */
    private fun showSelectDateDialog() {
        val context = requireContext()
        val inflater = LayoutInflater.from(context)

        // Inflate the dialog layout
        val dialogView = inflater.inflate(R.layout.dialog_select_date, null)
        // Set when the dialog opens and nulled when it is dismissed. renderDatesList returns early
        // when it is null, so a page that arrives late renders nothing.
        datesListContainer = dialogView.findViewById(R.id.selectDateList)

        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()

        // Transparent dialog window background
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setOnDismissListener {
            datesListContainer = null
        }

        // Close/cancel button
        dialogView.findViewById<View>(R.id.selectDateCloseButton).setOnClickListener { alertDialog.dismiss() }

        // Up/Down buttons for paging through days
        dialogView.findViewById<View>(R.id.selectDateUpButton).setOnClickListener {
            // Goes back one page, clamped at 0. For example, offset 3 becomes max(3 − 7, 0) = 0,
            // and at offset 0 the button does nothing.
            if (datesOffset > 0) {
                val newOffset = (datesOffset - DATE_PAGE_SIZE).coerceAtLeast(0)
                loadHistoryDays(newOffset)
            }
        }

        // Goes forward only if another page starts before datesTotal. With 12 days, offset 0 moves
        // to 7 because 7 < 12, but offset 7 stays put because 14 is not less than 12.
        dialogView.findViewById<View>(R.id.selectDateDownButton).setOnClickListener {
            // allow scrolling forward if there are more items
            if (datesOffset + DATE_PAGE_SIZE < datesTotal) {
                loadHistoryDays(datesOffset + DATE_PAGE_SIZE)
            }
        }

        // Update header, close dialog and load the chosen day's route
        onDateChosen = { dateStr ->
            selectedDate = dateStr
            selectedDateText!!.text = selectedDateLabel(dateStr)
            alertDialog.dismiss()
            loadDayRoute(dateStr)
        }

        // Renders at once from whatever loadedDays held before, which is the empty "No history"
        // row on first use. It is replaced when the first page arrives.
        renderDatesList()
        // Load first page
        loadHistoryDays(0)

        alertDialog.show()
        // Applied after show(), once the dialog has a window to size.
        alertDialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Requests DATE_PAGE_SIZE (7) days from the given offset.
     */
    private fun loadHistoryDays(offset: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = api.getLocationHistoryDays(peerId, DATE_PAGE_SIZE, offset)
                if (!isAdded || !resp.isSuccessful) return@launch
                val body = resp.body() ?: return@launch
                // Offset and total come from the response rather than the request, so paging
                // follows what the server actually returned.
                datesOffset = body.offset
                datesTotal = body.total
                loadedDays = body.days
                renderDatesList()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    /**
     * One clickable row per loaded day. Tapping a row goes through onDateChosen, which updates
     * selectedDate and the header, closes the dialog and loads that day's route.
     */
    private fun renderDatesList() {
        val container = datesListContainer ?: return
        if (!isAdded) return
        container.removeAllViews()

        val today = todayUtcDate()
        // The padding is converted from dp to px; at density 2.0 this gives 20 px horizontally and
        // 22 px vertically.
        val padH = (10 * resources.displayMetrics.density).toInt()
        val padV = (11 * resources.displayMetrics.density).toInt()

        for (day in loadedDays) {
            // "Today" is matched against the UTC date, the same clock that produced selectedDate's
            // default.
            val isToday = day.date == today
            val tv = TextView(requireContext()).apply {
                val label = if (isToday) "Today · ${formatDayLabel(day.date)}" else formatDayLabel(day.date)
                // The point count is appended only when it is positive.
                val meta = if (day.pointCount > 0) "   ·   ${day.pointCount} pts" else ""
                text = label + meta
                textSize = 15f
                setPadding(padH, padV, padH, padV)
                isClickable = true
                // The currently selected day is shown bold in dark green; every other day is gray
                // and normal weight.
                setTextColor(if (day.date == selectedDate) Color.parseColor("#1B4D1E") else Color.parseColor("#333333"))
                setTypeface(null, if (day.date == selectedDate) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                setOnClickListener {
                    onDateChosen?.invoke(day.date)
                }
            }
            container.addView(tv)
        }

        // If no results on current page, show a single info row
        if (loadedDays.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text = "No history"
                textSize = 15f
                setPadding(padH, padV, padH, padV)
                setTextColor(Color.parseColor("#888888"))
            }
            container.addView(tv)
        }
    }


    /**
     * Adds the "Today · " prefix only when the date equals today's UTC date.
     */
    private fun selectedDateLabel(date: String): String {
        val prefix = if (date == todayUtcDate()) "Today · " else ""
        return prefix + formatDayLabel(date)
    }

    /**
     * Turns yyyy-MM-dd into dd MMM yyyy with both formats in UTC, so the day cannot shift across
     * zones. Any input that fails to parse is returned unchanged.
     */
    private fun formatDayLabel(date: String): String {
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val parsed = inFormat.parse(date)
            if (parsed != null) {
                val out = SimpleDateFormat("dd MMM yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                out.format(parsed)
            } else date
        } catch (_: Exception) {
            date
        }
    }

    private fun loadDayRoute(date: String) {
        viewLifecycleOwner.lifecycleScope.launch { loadDayRouteNow(date) }
    }

    private suspend fun loadDayRouteNow(date: String) {
        try {
            // The device zone's current offset in minutes. For example, UTC+2 gives 7 200 000 ms /
            // 60 000 = 120, and UTC−5 gives −300.
            val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
            val response = api.getUserLocationRouteHistoryForDate(
                peerId,
                date,
                tz = offsetMinutes
            )
            if (!isAdded || !response.isSuccessful) return
            val points = response.body().orEmpty()
            drawDayRoute(points)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {}
    }

    /**
     * Collapses the raw points, then draws one labelled dot per point and a connecting line.
     */
    private fun drawDayRoute(rawPoints: List<GeoAlertRoutePoint>) {
        val points = RoutePointCollapse.collapse(rawPoints)
        // Cached before the map check, so a route that arrives before the map is ready is still
        // drawn by drawMapLayer later.
        dayRoutePoints = points
        val map = googleMap ?: return

        // The old overlay is removed before the new one is drawn. runCatching covers objects
        // already removed by map.clear().
        dayRouteMarkers.forEach { runCatching { it.remove() } }
        dayRouteMarkers.clear()
        runCatching { dayRoutePolyline?.remove() }
        dayRoutePolyline = null

        if (points.isEmpty()) return
        val latLngs = points.map { LatLng(it.latitude, it.longitude) }
        val pastColor = Color.parseColor("#FFD0D0")
        val currentColor = Color.parseColor("#1565C0")

        for ((i, latLng) in latLngs.withIndex()) {
            // The last point is the current position: it is drawn blue at size 18, while earlier
            // points are pale red at 13, each labelled with its HH:mm time.
            val isCurrent = (i == latLngs.lastIndex)
            val fillColor = if (isCurrent) currentColor else pastColor
            val label = formatPointTimeShort(points[i].recordedAt)
            val bitmapMarker = MapMarkerUtils.coloredCircleWithLabel(
                requireContext(), fillColor, label,
                if (isCurrent) 18 else 13
            )
            val added = map.addMarker(
                MarkerOptions().position(latLng)
                    .title(if (isCurrent) "Current position" else "Point ${i + 1}")
                    .icon(bitmapMarker.descriptor)
                    .anchor(bitmapMarker.anchorU, bitmapMarker.anchorV)
            )
            added?.let { dayRouteMarkers.add(it) }
        }
        // A line needs at least two points, so a single fix shows only its dot.
        if (latLngs.size >= 2) {
            dayRoutePolyline = map.addPolyline(
                PolylineOptions().addAll(latLngs).color(Color.parseColor("#FF6F00")).width(6f)
            )
        }
    }

    /**
     * Resetting the key along with the overlay forces the next route-history load to draw, even if
     * its data is unchanged.
     */
    private fun clearRouteHistoryOverlay() {
        for (marker in routeHistoryMarkers) marker.remove()
        routeHistoryMarkers.clear()
        routeHistoryPolyline?.remove()
        routeHistoryPolyline = null
        lastRenderedRouteKey = null
    }

    /**
     * Parses the first 19 characters as a UTC yyyy-MM-dd'T'HH:mm:ss timestamp and prints it as
     * HH:mm in the device zone. Fractional seconds or a zone suffix are cut off first, so a time
     * part of 14:05:09.500Z shows as 16:05 at UTC+2.
     */
    private fun formatPointTimeShort(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--:--"
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            // The explicit null check, the blank check and the catch below each yield the "--:--"
            // placeholder.
            val parsed = inFormat.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--:--"
            val out = SimpleDateFormat("HH:mm", Locale.getDefault())
                .apply { timeZone = TimeZone.getDefault() }
            out.format(parsed)
        } catch (_: Exception) {
            "--:--"
        }
    }

    /**
     * Parses the same way as formatPointTimeShort but keeps seconds, with "--:--:--" for blank or
     * unparseable input.
     */
    private fun formatPointTime(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--:--:--"
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val parsed = inFormat.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--:--:--"
            val out = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getDefault() }
            out.format(parsed)
        } catch (_: Exception) {
            "--:--:--"
        }
    }

    /**
     * Parses the same way but prints the local date as dd.MM.yy, with "--.--.--" when the input is
     * blank or unparseable.
     */
    private fun formatPointDate(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--.--.--"
        return try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val parsed = inFormat.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--.--.--"
            val out = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
                .apply { timeZone = TimeZone.getDefault() }
            out.format(parsed)
        } catch (_: Exception) {
            "--.--.--"
        }
    }

    /**
     * Loads and draws the route recorded for one alert, but only while that alert is still the
     * expanded row.
     */
    private fun loadAndDrawRouteHistory(alertId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.getGeoAlertRouteHistory(alertId)
                if (!isAdded || response.code() == 0) return@launch
                // The user may have expanded another row or collapsed this one while the request
                // was pending.
                if (expandedAlertId != alertId) return@launch
                val points = response.body().orEmpty()
                if (!response.isSuccessful || points.isEmpty()) return@launch

                // The key covers the alert id and every point's time and coordinates, so even a
                // single changed point triggers a redraw.
                val renderKey = "$alertId:${points.joinToString("|") { "${it.recordedAt}:${it.latitude}:${it.longitude}" }}"
                if (renderKey == lastRenderedRouteKey) return@launch

                val map = googleMap ?: return@launch
                clearRouteHistoryOverlay()
                lastRenderedRouteKey = renderKey
                val latLngs = points.map { LatLng(it.latitude, it.longitude) }
                val lastIndex = latLngs.lastIndex
                // Earlier points use a pale red dot, while the last point gets the SDK's default
                // blue pin.
                val routeDotIcon = MapMarkerUtils.coloredCircle(requireContext(), Color.parseColor("#FFD0D0"))

                latLngs.forEachIndexed { index, latLng ->
                    val marker = map.addMarker(
                        MarkerOptions()
                            .position(latLng)
                            .title("Point ${index + 1} · ${points[index].distanceMeters.toInt()}m from center")
                            .snippet("${formatPointDate(points[index].recordedAt)}\n${formatPointTime(points[index].recordedAt)}")
                            .icon(if (index == lastIndex) BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE) else routeDotIcon)
                    )
                    if (marker != null) {
                        routeHistoryMarkers.add(marker)
                        // Each marker's info window is opened in turn. The maps SDK shows one at a
                        // time, so the window left open is the last marker's.
                        marker.showInfoWindow()
                    }
                }
                // As with the day route, the orange line is drawn only when there are at least two
                // points.
                if (latLngs.size >= 2) {
                    val polylineOptions = PolylineOptions().addAll(latLngs).color(Color.parseColor("#FF6F00")).width(6f)
                    routeHistoryPolyline = map.addPolyline(polylineOptions)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    /**
     * Rejects blank, non-numeric or non-positive input with a toast before any request is sent.
     */
    private fun updateAlertRadius(alertId: String, radiusId: String, radiusEdit: EditText) {
        val newRadius = radiusEdit.text?.toString()?.trim()?.toIntOrNull()
        if (newRadius == null || newRadius <= 0) {
            Toast.makeText(requireContext(), "Enter a valid radius", Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.updateGeoAlertRadius(alertId, radiusId, UpdateGeoAlertRadiusRequest(newRadius))
                if (!isAdded) return@launch
                // On success the row collapses and the alerts reload, which redraws both the map
                // and the list.
                if (response.isSuccessful) { expandedAlertId = null; loadAlerts() }
                else Toast.makeText(requireContext(), "Couldn't update (HTTP ${response.code()})", Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Couldn't update: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Deletes without asking for confirmation. On success the row collapses and the alerts reload.
     */
    private fun deleteAlert(alertId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.deleteGeoAlert(alertId)
                if (!isAdded) return@launch
                if (response.isSuccessful) { expandedAlertId = null; loadAlerts() }
                else Toast.makeText(requireContext(), "Couldn't delete", Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Couldn't delete: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * These forward the fragment lifecycle to the MapView, as its API requires.
     */
    override fun onResume() { super.onResume(); mapView!!.onResume() }
    override fun onPause() { mapView!!.onPause(); super.onPause() }

    // ── Geo alert sound ──────────────────────────────────────────────────────

    private var toneDialogPreviewPlayer: MediaPlayer? = null

    /**
     * Builds a radio list of the tones from GeoAlertTones and marks "tone_1" until the saved
     * choice loads. Save sends the current choice, ignores any failure, and closes the dialog.
     */
    private fun showAlertToneDialog() {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_geo_alert_tone, null)
        val list = dialogView.findViewById<LinearLayout>(R.id.geoAlertToneList)
        val dialog = AlertDialog.Builder(ctx).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener { stopTonePreview() }
        dialogView.findViewById<View>(R.id.geoAlertToneCloseButton).setOnClickListener { dialog.dismiss() }

        // The local variables are captured by the row handlers; selected is what the Save button
        // sends.
        var selected = "tone_1"
        // Once the user taps a row, a server response arriving later no longer overrides that
        // choice.
        var userPicked = false
        val radios = mutableMapOf<String, RadioButton>()
        for (tone in GeoAlertTones.list(ctx)) {
            val row = LayoutInflater.from(ctx).inflate(R.layout.geo_alert_tone_row, list, false)
            row.findViewById<TextView>(R.id.toneRowLabel).text = tone.label
            val rb = row.findViewById<RadioButton>(R.id.toneRowRadio)
            radios[tone.id] = rb
            row.setOnClickListener { userPicked = true; selectTone(tone.id, radios) { selected = it } }
            row.findViewById<View>(R.id.toneRowPlayButton).setOnClickListener { previewTone(tone.uri) }
            list.addView(row)
        }
        selectTone("tone_1", radios) { selected = it }

        // Pre-select the tone already saved for this contact.
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure or non-2xx response yields null, which falls back to "tone_1".
            val current = runCatching {
                val r = api.getGeoAlertTone(peerId)
                if (r.isSuccessful) r.body()?.toneId else null
            }.getOrNull()
            if (!isAdded || userPicked) return@launch
            // A stored tone id that matches no listed row also falls back to "tone_1".
            selectTone(current?.takeIf { it in radios } ?: "tone_1", radios) { selected = it }
        }

        dialogView.findViewById<Button>(R.id.geoAlertToneSaveButton).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching { api.setGeoAlertTone(peerId, com.dravelix.app.network.SetGeoAlertToneRequest(selected)) }
                dialog.dismiss()
            }
        }
        dialog.show()
        dialog.capWidthToAppColumn(requireContext())
    }

    /**
     * Reports the id even when no radio matches it; in that case every radio is left unchecked.
     */
    private fun selectTone(id: String, radios: Map<String, RadioButton>, onSelected: (String) -> Unit) {
        onSelected(id)
        radios.values.forEach { it.isChecked = false }
        radios[id]?.isChecked = true
    }

    /**
     * Plays one tone once. Any earlier preview is stopped first, so only one player exists at a
     * time.
     */
    private fun previewTone(uri: Uri?) {
        stopTonePreview()
        val mp = MediaPlayer()
        runCatching {
            mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // A null uri means the bundled chime raw resource is played instead.
                if (uri != null) {
                    setDataSource(requireContext(), uri)
                } else {
                    // The descriptor is closed once setDataSource returns, because the player
                    // keeps its own reference.
                    requireContext().resources.openRawResourceFd(R.raw.geo_alert_chime).use { afd ->
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                }
                isLooping = false
                // After playback the player releases itself, and clears the field only if it is
                // still the current one, so a newer preview is left alone.
                setOnCompletionListener {
                    runCatching { it.release() }
                    if (toneDialogPreviewPlayer === it) toneDialogPreviewPlayer = null
                }
                prepare()
                start()
            }
            // Stored only after prepare and start succeed. On failure the half-built player is
            // released and the field keeps nothing new.
            toneDialogPreviewPlayer = mp
        }.onFailure { runCatching { mp.release() } }
    }

    /**
     * Stops and releases the current preview if there is one; runCatching covers a player in a
     * state that refuses these calls.
     */
    private fun stopTonePreview() {
        runCatching { toneDialogPreviewPlayer?.apply { if (isPlaying) stop(); release() } }
        toneDialogPreviewPlayer = null
    }

    /**
     * Stops the preview before the map is destroyed, so no player outlives the view.
     */
    override fun onDestroyView() {
        stopTonePreview()
        mapView!!.onDestroy()
        super.onDestroyView()
    }
    /**
     * Passes low-memory signals on to the MapView as well.
     */
    override fun onLowMemory() { super.onLowMemory(); mapView!!.onLowMemory() }

    // Day picker state
    // offset of the currently loaded page
    private var datesOffset = 0
    /**
     * Total day count reported by the server; it bounds forward paging.
     */
    private var datesTotal = 0
    /**
     * The current page of days, which renderDatesList shows.
     */
    private var loadedDays: List<LocationHistoryDay> = emptyList()

    // simple container reference used by the dialog to render rows
    private var datesListContainer: LinearLayout? = null

    /**
     * DATE_PAGE_SIZE (7) sets the day-picker page size and DEFAULT_APPROACHING_WINDOW_SECONDS
     * (180) is sent with every new alert.
     */
    companion object {
        private const val ARG_PEER_ID = "peer_id"
        private const val ARG_PEER_NAME = "peer_name"
        private const val DATE_PAGE_SIZE = 7
        private const val DEFAULT_APPROACHING_WINDOW_SECONDS = 180
        private const val PLAN_NOTICE_VISIBLE_MS = 15_000L
        /**
         * Uses the UTC date rather than the local one. For example, at 01:00 local time in UTC+3
         * it is still 22:00 UTC on the previous day, so "today" means that earlier date.
         */
        private fun todayUtcDate(): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return fmt.format(Date())
        }

        /**
         * Puts the peer id and name into the arguments bundle that onCreate reads.
         */
        fun newInstance(peerId: String, peerName: String): GeoAlertsScreenFragment {
            return GeoAlertsScreenFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PEER_ID, peerId)
                    putString(ARG_PEER_NAME, peerName)
                }
            }
        }
    }
}
