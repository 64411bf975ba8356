package com.dravelix.app

import com.dravelix.host.AndroidKeyStoreStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Surefire's listener: gives the host what a phone has before any app starts (stubs/host). */
class HostSetup : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreStandIn.install()
    }
}
