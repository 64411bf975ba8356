package com.dravelix.app.ui.users

/**
 * Loads the phone contacts of the device.
 */
internal suspend fun UsersFragment.loadPhoneContacts(): List<UsersFragment.PhoneContact> {
    // Nothing is cached here, so each call runs the query again.
    return queryPhoneContacts()
}
