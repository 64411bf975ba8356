package com.dravelix.app.ui.location

/**
 * Loads the alert list and then the route for the selected date.
 */
suspend fun loadAlertsAndRoute(fragment: GeoAlertsScreenFragment) {
    // Runs in order: the route load starts only after the alert load finishes.
    fragment.loadAlertsNow()
    fragment.loadDayRouteNow(fragment.selectedDate)
}
