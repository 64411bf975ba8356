package com.dravelix.app.push

import com.dravelix.app.AppTest
import org.junit.Test
import org.robolectric.Robolectric

class PushTokenJobTest : AppTest() {

    @Test
    fun aNewTokenReachesTheServerForTheSignedInUser() {
        signUp("ann@example.com", "secret", "Ann")
        openHome()
        // The push service as its host hands it a new device token.
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("token-2")
        waitUntil("Ann's push token on the server") { backend.pushTokens["ann@example.com"] == "token-2" }
    }
}
