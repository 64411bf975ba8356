package com.dravelix.app.ui.users

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeScreenJobsTest : AppTest() {

    private fun MainActivity.names(listId: Int, nameId: Int): List<String> {
        val list = findViewById<LinearLayout>(listId)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(nameId).text.toString() }
    }

    private fun openHome(): MainActivity {
        val activity = launch()
        activity.logIn("ann@example.com", "secret")
        waitUntil("the home screen") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        return activity
    }

    @Test
    fun homeListShowsContactsAndInvitationsAndFollowsTheControlStream() {
        for (name in listOf("Ann", "Bob", "Carl", "Dan")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        backend.access["carl@example.com>ann@example.com"] = true
        val home = openHome()
        waitUntil("Bob among the contacts") { home.names(R.id.userList, R.id.userName) == listOf("Bob") }
        assertEquals(listOf("Carl invite you"), home.names(R.id.pendingUserList, R.id.pendingUserName))

        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        val body = "{\"targetUserId\":\"ann@example.com\",\"allowed\":true}"
        assertEquals(200, request("POST", "/api/user-access", body, asEmail = "dan@example.com"))
        waitUntil("Dan's invitation, without a reload") {
            home.names(R.id.pendingUserList, R.id.pendingUserName) == listOf("Carl invite you", "Dan invite you")
        }
    }

    @Test
    fun withoutContactsTheHomeScreenShowsItsEmptyState() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        waitUntil("the empty state") { home.findViewById<View>(R.id.usersEmptyState).visibility == View.VISIBLE }
        assertEquals(0, home.findViewById<LinearLayout>(R.id.userList).childCount)
    }
}
