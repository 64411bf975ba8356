/*
 * Fetches country options through the fragment's API and returns the raw Retrofit response
 * unchecked.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.CountryOption
import retrofit2.Response

private suspend fun fetchCountries(fragment: AccountSettingsFragment): Response<List<CountryOption>> =
    fragment.api.getCountries()
