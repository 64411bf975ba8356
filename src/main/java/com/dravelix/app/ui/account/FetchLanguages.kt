/*
 * Fetches language options through the fragment's API and returns the raw Retrofit response
 * unchecked.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.LanguageOption
import retrofit2.Response

private suspend fun fetchLanguages(fragment: AccountSettingsFragment): Response<List<LanguageOption>> =
    fragment.api.getLanguages()
