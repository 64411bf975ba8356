package com.dravelix.app

import com.dravelix.backend.Backend
import com.dravelix.host.AndroidKeyStoreStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Surefire's listener: gives the host what a phone has before any app starts (stubs/host). */
class HostSetup : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreStandIn.install()
        // The phone trusts the media relay's certificate, which the backend stand-in makes now.
        Backend.trustRelayCertificate()
    }
}
