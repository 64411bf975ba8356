package com.dravelix.app.ui.dialer

import kotlin.Pair

/** Orders country pairs by their second value. */
class PhoneRegistrationFlowCountryComparator : Comparator<Pair<String, String>> {
    /**
     * Countries with the same second value compare as equal.
     */
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(a.second, b.second)
}
