/*
 * Starts the app under Robolectric against a Backend and records what its first screen shows.
 * run() takes the backend URL from the app.backend property, or starts its own Backend when the
 * property is unset. It then marks the device online and points the Retrofit client and the server
 * directory at that URL before building MainActivity, so the app's first requests go to that
 * backend. After the main looper is idled, dump prints the visible view tree and the decor view is
 * drawn into a PNG. main installs the key store, starts a backend, runs this class through
 * JUnitCore and exits with 0 on success and 1 otherwise.
 */
package com.dravelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.transport.ServerDirectoryStore
import com.dravelix.app.ui.MainActivity
import com.dravelix.backend.Backend
import com.dravelix.host.AndroidKeyStoreStandIn
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the backend stand-in on a loopback port, then the app (ConnectorApp, MainActivity) under
 * Robolectric pointed at it. Prints the visible screen and writes a screenshot (-Dapp.screenshot).
 *
 *   mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        // main sets the property; without it, as when the test runner runs this class directly,
        // the test starts a Backend of its own and uses its URL.
        val baseUrl = System.getProperty("app.backend") ?: Backend().start().baseUrl
        AppTest.deviceIsOnline(RuntimeEnvironment.getApplication())
        RetrofitClient.configure(null, baseUrl)
        ServerDirectoryStore(RuntimeEnvironment.getApplication()).recordHomeBaseUrlIfAbsent(baseUrl)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val activity = controller.get()
        // Runs the work posted to the main thread, so the first screen is laid out before it is
        // dumped and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${RuntimeEnvironment.getApplication().javaClass.simpleName} started " +
            "${activity.componentName.flattenToShortString()}, backend $baseUrl")
        val root = activity.window.decorView
        dump(root, "")
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height when the root
        // has not been measured: a 0x0 root gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("app.screenshot", "target/app.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${root.width}x${root.height}: ${png.absolutePath}")
    }

    private fun dump(view: View, indent: String) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // runCatching turns an id that has no resource entry name into a line without a #name
        // instead of an exception.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let { tv -> " \"${tv.text}\"" + (tv.hint?.let { " hint \"$it\"" } ?: "") } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            AndroidKeyStoreStandIn.install()
            val backend = Backend().start()
            // The property is set before runClasses, so run() reuses this backend instead of
            // starting another; the backend is stopped after the run, before the exit code is
            // chosen.
            System.setProperty("app.backend", backend.baseUrl)
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            backend.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
