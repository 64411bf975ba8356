package com.dravelix.app.ui.circle

import android.widget.LinearLayout
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.dravelix.backend.Backend

/** Ann in Bob's circle "Hikers", which she opens from its card on her home list. */
abstract class CircleTest : AppTest() {

    /** Bob's circle "Hikers", which Ann has joined; the circle. */
    protected fun hikersWithAnnAndBob(): Backend.CircleGroup {
        annWithContacts("Bob")
        request("POST", "/api/circles", "{\"name\":\"Hikers\",\"memberIds\":[\"ann@example.com\"]}", "bob@example.com")
        val hikers = backend.circleGroups.values.single()
        request("POST", "/api/circles/${hikers.id}/accept", "", "ann@example.com")
        return hikers
    }

    protected fun MainActivity.openCircle(name: String) {
        val list = findViewById<LinearLayout>(R.id.userList)
        val card = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.circleCardName)?.text?.contains(name) == true } }
        waitUntil("$name's card") { card() != null }
        card()!!.performClick()
        waitUntil("$name's chat") { supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CircleChatFragment }
    }
}
