/*
 * Defines only a private log tag for telephony provider logging.
 */
package com.dravelix.app.domain.telephony

private const val TAG = "TelnyxWebrtcPstn"
