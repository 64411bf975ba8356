/*
 * Requests the profile through the fragment's API, keyed by the session manager's device ID, which
 * is created if it does not exist yet.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.ProfileResponse
import retrofit2.Response

private suspend fun fetchProfile(fragment: AccountSettingsFragment): Response<ProfileResponse> =
    fragment.api.getProfile(fragment.sessionManager.getOrCreateDeviceId())
