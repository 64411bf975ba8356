/*
 * Shows one peer's latest position and today's route on an embedded map, and refreshes it every 30
 * seconds. onCreate reads the peer id and name from the arguments. onViewCreated then binds the
 * views, starts a clock driven by a server-time offset, sets up the plan banner and starts the
 * poll loop. Each successful poll goes through showLocation, which moves the single
 * current-position marker and then reloads the route; the route is redrawn only when its content
 * key changes. A manual reload asks the server for a fresh fix and then polls faster until a point
 * with a new recordedAt arrives, while the MapView receives each lifecycle callback forwarded by
 * hand.
 */
package com.dravelix.app.ui.location

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.UserLocation
import com.dravelix.app.ui.MainActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocationScreenFragment : Fragment(R.layout.fragment_location_screen) {

    /**
     * Built lazily on the first request, which comes after onViewCreated has passed any stored
     * token to RetrofitClient.configure.
     */
    private val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }

    /**
     * Stays empty when the argument is missing, and is still sent as-is in every API call for this
     * peer.
     */
    private var peerId: String = ""
    /**
     * Used as the screen title, the marker title and inside toasts.
     */
    private var peerName: String = ""

    private lateinit var mapView: MapView
    private lateinit var updatedText: TextView
    private lateinit var unavailableText: TextView
    private lateinit var notAuthorizedContainer: View
    /**
     * Null until getMapAsync delivers the map; showLocation and the route drawing stop early while
     * it is null, so a poll that lands first updates only the text.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Its nullness marks whether the first fix has been drawn, which decides both creating the
     * marker and moving the camera exactly once.
     */
    private var currentLocationMarker: Marker? = null
    private var routeHistoryPolyline: Polyline? = null
    /**
     * Kept so the previous route's markers can be removed before each redraw.
     */
    private val routeHistoryMarkers = mutableListOf<Marker>()

    /**
     * The 30-second loop; cancelled on a 403 response and in onDestroyView.
     */
    private var pollJob: Job? = null
    /**
     * Checked in requestFreshFix so overlapping manual reloads are refused.
     */
    private var reloadJob: Job? = null
    /**
     * Joined text of all route points; an equal key skips the redraw, and setting it to null
     * forces the next load to draw again.
     */
    private var lastRenderedRouteKey: String? = null
    /** recordedAt последней точки, показанной на экране — понять, ответил ли клиент на запрос обновления. */
    private var lastShownRecordedAt: String? = null
    /**
     * Where the marker was last moved to, not the latest reported point; it is the origin of the
     * 15 m movement check.
     */
    private var lastRenderedPosition: LatLng? = null

    /**
     * Nullable and cleared in onDestroyView so the clock coroutine does not keep writing into a
     * discarded view.
     */
    private var clockText: TextView? = null
    private var serverClockJob: Job? = null
    /** Насколько серверное время расходится с локальным (epochMs_сервера - System.currentTimeMillis()). */
    private var serverTimeOffsetMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        peerId = arguments?.getString(ARG_PEER_ID).orEmpty()
        peerName = arguments?.getString(ARG_PEER_NAME) ?: "User"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configures the client only when a token is stored; otherwise requests go out with
        // whatever RetrofitClient already holds.
        val token = sessionManager.getAuthToken()
        if (token != null) {
            RetrofitClient.configure(token)
        }

        view.findViewById<TextView>(R.id.locationScreenTitle).text = peerName
        updatedText = view.findViewById(R.id.locationScreenUpdatedText)
        unavailableText = view.findViewById(R.id.locationScreenUnavailableText)
        notAuthorizedContainer = view.findViewById(R.id.locationScreenNotAuthorizedContainer)
        // Both back buttons lead to the chat with this same peer; the cast requires the host
        // activity to be MainActivity.
        view.findViewById<View>(R.id.locationScreenNotAuthorizedBackButton).setOnClickListener {
            (requireActivity() as MainActivity).showChatScreen(peerId, peerName)
        }
        view.findViewById<TextView>(R.id.locationScreenDateText).text = "Today · ${todayLabel()}"
        clockText = view.findViewById(R.id.locationScreenClockText)
        startServerClock()
        mapView = view.findViewById(R.id.locationScreenMapView)
        // MapView must get onCreate with the saved state before getMapAsync; the other lifecycle
        // calls are forwarded further down.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            googleMap = map
            map.setInfoWindowAdapter(MapInfoWindowAdapter(requireContext()))
        }

        view.findViewById<View>(R.id.locationScreenBackButton).setOnClickListener {
            (requireActivity() as MainActivity).showChatScreen(peerId, peerName)
        }
        view.findViewById<View>(R.id.locationScreenReloadButton).setOnClickListener {
            requestFreshFix(it)
        }
        val planNoticeRow = view.findViewById<View>(R.id.locationScreenPlanNotice_row)
        val planNoticeText = view.findViewById<TextView>(R.id.locationScreenPlanNotice)
        val planNoticeUpgradeButton = view.findViewById<View>(R.id.locationScreenUpgradeButton)
        applyPlanNotice(planNoticeRow, planNoticeText, planNoticeUpgradeButton)

        // Polling starts last, after every view that showLocation and showUnavailable touch has
        // been bound.
        startPolling()
    }

    /** Показывает баннер бесплатного тарифа, если история маршрута ограничена; баннер сам скрывается через PLAN_NOTICE_VISIBLE_MS. */
    private fun applyPlanNotice(row: View, text: TextView, upgradeButton: View) {
        // PlanGate.refresh suspends, so the fragment may have been detached by the time it
        // returns, hence the isAdded check.
        viewLifecycleOwner.lifecycleScope.launch {
            PlanGate.refresh()
            if (!isAdded) return@launch
            // A null history limit hides the banner; any non-null value shows the free-plan
            // notice.
            if (PlanGate.locationHistoryDays() == null) {
                row.visibility = View.GONE
                return@launch
            }
            // One handler serves both the text tap and the upgrade button; once the dialog reports
            // back, it clears the route key so the full route is drawn again, and it hides the
            // banner.
            val open = {
                PremiumUpgradeDialog.show(this@LocationScreenFragment, "location_history") {
                    // сбрасываем ключ маршрута, чтобы следующая загрузка истории перерисовала его заново
                    lastRenderedRouteKey = null
                    row.visibility = View.GONE
                }
            }
            text.text = "Free: the current day only"
            row.visibility = View.VISIBLE
            text.setOnClickListener { open() }
            upgradeButton.setOnClickListener { open() }
            // Hides the banner after 15 seconds whether or not the user interacted with it.
            row.postDelayed({ row.visibility = View.GONE }, PLAN_NOTICE_VISIBLE_MS)
        }
    }

    private fun requestFreshFix(button: View) {
        if (reloadJob?.isActive == true) return
        // Captured before the request; every fetched point is compared with this value, so a point
        // that regular polling shows in the meantime is still counted as new.
        val previousRecordedAt = lastShownRecordedAt
        button.isEnabled = false
        button.alpha = 0.5f

        reloadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // runCatching turns a network exception into null, which is handled the same way
                // as an unsuccessful response.
                val request = runCatching { api.requestLocationRefresh(peerId) }.getOrNull()
                if (!isAdded) return@launch
                if (request == null || !request.isSuccessful) {
                    Toast.makeText(requireContext(), "Could not request a fresh position", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                Toast.makeText(requireContext(), "Asking $peerName for a fresh position...", Toast.LENGTH_SHORT).show()

                // опрашиваем чаще, чем обычный poll, пока не появится реально новая точка
                repeat(12) {
                    delay(2_000)
                    if (!isAdded) return@launch
                    val updated = runCatching { api.getUserLocation(peerId) }.getOrNull()
                        ?.takeIf { it.isSuccessful }?.body()
                    // Any change in recordedAt counts as fresh, including a change from a value to
                    // null.
                    if (updated != null && updated.recordedAt != previousRecordedAt) {
                        showLocation(updated)
                        return@launch
                    }
                }
                if (isAdded) Toast.makeText(requireContext(), "No new position yet - showing the last known one", Toast.LENGTH_SHORT).show()
            } finally {
                // кнопку возвращаем, только если фрагмент ещё прикреплён
                if (isAdded) {
                    button.isEnabled = true
                    button.alpha = 1.0f
                }
            }
        }
    }

    private fun startPolling() {
        // Cancels any earlier loop so that a restart never leaves two loops running.
        pollJob?.cancel()
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            // The first fetch happens at once, then one every 30 seconds for as long as the job is
            // active.
            while (isActive) {
                refreshLocation()
                delay(30_000)
            }
        }
    }

    private suspend fun refreshLocation() {
        // A network failure returns silently and leaves the screen as it is; the next tick
        // retries.
        val response = try {
            api.getUserLocation(peerId)
        } catch (_: Exception) {
            return
        }
        try {
            if (!isAdded) return
            if (response.isSuccessful) {
                val location = response.body()
                if (location != null) showLocation(location)
            } else if (response.code() == 403) {
                pollJob?.cancel()
                showNotAuthorized()
            } else {
                showUnavailable()
            }
        } catch (_: Exception) {
            // ошибки отображения игнорируем, следующий poll попробует снова
        }
    }

    private fun showLocation(location: UserLocation) {
        unavailableText.visibility = View.GONE
        notAuthorizedContainer.visibility = View.GONE
        mapView.visibility = View.VISIBLE
        updatedText.visibility = View.VISIBLE
        updatedText.text = "Updated ${formatRelativeTime(location.recordedAt)}"
        // Stored even when the map is not ready yet, so the reload comparison matches what the
        // text shows.
        lastShownRecordedAt = location.recordedAt

        val position = LatLng(location.latitude, location.longitude)
        // Without a map only the text is updated; the marker and route wait for a later call.
        val map = googleMap ?: return
        // Captured before the branch below creates the marker.
        val isFirstFix = currentLocationMarker == null
        if (currentLocationMarker == null) {
            lastRenderedPosition = position
            currentLocationMarker = map.addMarker(
                MarkerOptions().position(position).title(peerName)
            )
        } else if (movedAtLeastMinDistance(lastRenderedPosition, position)) {
            lastRenderedPosition = position
            currentLocationMarker?.position = position
        }
        // The camera moves only on the first fix, so later updates keep whatever pan and zoom the
        // user has chosen.
        if (isFirstFix) map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
        // The route is reloaded on every shown location, even when the marker did not move.
        loadAndDrawRouteHistory()
    }

    private fun movedAtLeastMinDistance(from: LatLng?, to: LatLng): Boolean {
        // With no previous position any move counts.
        if (from == null) return true
        val results = FloatArray(1)
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
        return results[0] >= 15f
    }

    private fun formatPointDate(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--.--.--"
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date = input.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--.--.--"
            SimpleDateFormat("dd.MM.yy", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }.format(date)
        } catch (_: Exception) {
            "--.--.--"
        }
    }

    private fun startServerClock() {
        serverClockJob?.cancel()
        serverClockJob = viewLifecycleOwner.lifecycleScope.launch {
            val hhmmFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            var lastSyncMs = 0L
            while (isAdded) {
                val nowMs = System.currentTimeMillis()
                // серверное время синхронизируем не чаще раза в 10 минут — между синхронизациями просто тикаем локальное.
                if (lastSyncMs == 0L || nowMs - lastSyncMs >= 600_000L) {
                    val epochMs = runCatching { api.getServerTime() }.getOrNull()
                        ?.takeIf { it.isSuccessful }?.body()?.epochMs
                    if (epochMs != null && epochMs > 0) {
                        serverTimeOffsetMs = epochMs - System.currentTimeMillis()
                        lastSyncMs = System.currentTimeMillis()
                    }
                }
                val displayMs = System.currentTimeMillis() + serverTimeOffsetMs
                clockText?.text = hhmmFormat.format(Date(displayMs))
                delay(15_000)
            }
        }
    }

    /** Смещение локальной TZ устройства от UTC в минутах. */
    private fun tzOffsetMinutes(): Int =
        (java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)

    /** Локальная дата устройства ("yyyy-MM-dd"). */
    private fun todayLocalDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Календарная дата в UTC ("yyyy-MM-dd"). */
    private fun todayUtcDate(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /** Сегодняшняя дата для заголовка ("dd MMM yyyy") в TZ устройства. */
    private fun todayLabel(): String =
        SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date())

    /**
     * Turns a UTC timestamp into device-local HH:mm for the route marker labels, and gives a
     * placeholder for blank or unparsable input.
     */
    private fun formatPointTimeShort(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--:--"
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            input.timeZone = TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are parsed, so a stamp with milliseconds and a zone
            // suffix is cut to whole seconds and read as UTC.
            val date = input.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--:--"
            SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }.format(date)
        } catch (_: Exception) {
            "--:--"
        }
    }

    private fun formatPointTime(recordedAt: String?): String {
        if (recordedAt.isNullOrBlank()) return "--:--:--"
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date = input.parse(recordedAt.substring(0, minOf(19, recordedAt.length))) ?: return "--:--:--"
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }.format(date)
        } catch (_: Exception) {
            "--:--:--"
        }
    }

    /** Загружает маршрут за сегодня и перерисовывает маркеры и линию, если маршрут изменился. */
    private fun loadAndDrawRouteHistory() {
        // Each call launches its own coroutine; the route key check drops loads whose points equal
        // what is already drawn.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // отдаём локальную дату и смещение TZ клиента
                val routeResponse = api.getUserLocationRouteHistoryForDate(peerId, localDate = todayLocalDate(), tz = tzOffsetMinutes())
                if (!isAdded) return@launch
                // A failed response has no body, so orEmpty yields an empty list and the check
                // below returns.
                val points = RoutePointCollapse.collapse(routeResponse.body().orEmpty())
                // An empty result leaves the previously drawn route on the map.
                if (!routeResponse.isSuccessful || points.isEmpty()) return@launch

                // The key covers the time and coordinates of every point in order, so any added,
                // removed or moved point forces a redraw.
                val routeKey = points.joinToString("|") { "${it.recordedAt}:${it.latitude}:${it.longitude}" }
                if (routeKey == lastRenderedRouteKey) return@launch
                lastRenderedRouteKey = routeKey

                val map = googleMap ?: return@launch
                routeHistoryMarkers.forEach { it.remove() }
                routeHistoryMarkers.clear()
                routeHistoryPolyline?.remove()

                val latLngs = points.map { LatLng(it.latitude, it.longitude) }
                val lastIndex = latLngs.lastIndex
                val bgColor = Color.parseColor("#FFD0D0")
                val textColor = Color.parseColor("#1565C0")

                // The last point is drawn larger (36 dp against 26 dp diameter) in its own colour
                // and titled as the current position; the other points are numbered from 1.
                latLngs.forEachIndexed { index, position ->
                    val isLast = index == lastIndex
                    val result = MapMarkerUtils.coloredCircleWithLabel(
                        context = requireContext(),
                        colorInt = if (isLast) textColor else bgColor,
                        label = formatPointTimeShort(points[index].recordedAt),
                        diameterDp = 2 * (if (isLast) 18 else 13)
                    )
                    map.addMarker(
                        MarkerOptions()
                            .position(position)
                            .title(if (isLast) "Current position" else "Point ${index + 1}")
                            .icon(result.descriptor)
                            .anchor(result.anchorU, result.anchorV)
                    )?.let { routeHistoryMarkers.add(it) }
                }

                // A line needs at least two points; a one-point route draws only its marker.
                if (latLngs.size >= 2) {
                    routeHistoryPolyline = map.addPolyline(
                        PolylineOptions()
                            .addAll(latLngs)
                            .color(Color.parseColor("#FF6F00"))
                            .width(6f)
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the lifecycle scope can stop the coroutine; any
                // other error is swallowed, and the next showLocation tries again.
                throw e
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Together with showNotAuthorized and showLocation, this leaves exactly one of the unavailable
     * text, the not-authorized panel or the map with its text visible.
     */
    private fun showUnavailable() {
        mapView.visibility = View.GONE
        updatedText.visibility = View.GONE
        notAuthorizedContainer.visibility = View.GONE
        unavailableText.visibility = View.VISIBLE
    }

    private fun showNotAuthorized() {
        mapView.visibility = View.GONE
        updatedText.visibility = View.GONE
        unavailableText.visibility = View.GONE
        notAuthorizedContainer.visibility = View.VISIBLE
    }

    /**
     * Whole elapsed seconds are bucketed with integer division: 150 s gives "2 min ago", 4,000 s
     * gives "1h ago", 90,000 s gives "1d ago", and a timestamp in the future gives "just now".
     */
    private fun formatRelativeTime(iso: String?): String {
        if (iso.isNullOrBlank()) return "recently"
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date = input.parse(iso.substring(0, minOf(19, iso.length))) ?: return "recently"
            val diffSec = (System.currentTimeMillis() - date.time) / 1000
            when {
                diffSec < 60 -> "just now"
                diffSec < 3600 -> "${diffSec / 60} min ago"
                diffSec < 86400 -> "${diffSec / 3600}h ago"
                else -> "${diffSec / 86400}d ago"
            }
        } catch (_: Exception) {
            "recently"
        }
    }

    override fun onStart() {
        super.onStart()
        // Map calls follow super on the way up and come before super on the way down.
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Forwards only while a view exists, since mapView is bound in onViewCreated.
        if (view != null) mapView.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        pollJob?.cancel()
        serverClockJob?.cancel()
        serverClockJob = null
        // Cleared so the clock loop cannot reach the old view after this point.
        clockText = null
        mapView.onDestroy()
        super.onDestroyView()
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    companion object {
        private const val ARG_PEER_ID = "peer_id"
        private const val ARG_PEER_NAME = "peer_name"
        private const val PLAN_NOTICE_VISIBLE_MS = 15_000L

        /**
         * Supplies the two arguments that onCreate reads back.
         */
        fun newInstance(peerId: String, peerName: String): LocationScreenFragment =
            LocationScreenFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PEER_ID, peerId)
                    putString(ARG_PEER_NAME, peerName)
                }
            }
    }
}
