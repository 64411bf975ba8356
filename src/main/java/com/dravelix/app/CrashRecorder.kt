package com.dravelix.app

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * A tiny on-device crash + action recorder.
 *
 * This installs an [java.lang.Thread.UncaughtExceptionHandler] that appends the
 * stack trace — plus a rolling trail of the most recent breadcrumbs — to a file
 * in the app's files directory, then hands the crash on to the previous handler.
 *
 * Writing the crash file is wrapped so a failure there can never replace the
 * original crash.
 */
object CrashRecorder {

    private const val FILE = "last_crash.txt"
    private const val MAX_CRUMBS = 60

    @Volatile private var directory: File? = null
    private val crumbs = ArrayDeque<String>()

    /** Wire the global handler. Call once from [ConnectorApp.onCreate]. */
    fun install(app: Application) {
        directory = app.filesDir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write(thread, error) }
            // This always hands on to the previous handler, even when writing failed, so the
            // platform's usual crash handling still runs.
            previous?.uncaughtException(thread, error)
        }
        note("app start (api ${Build.VERSION.SDK_INT}, ${Build.MANUFACTURER} ${Build.MODEL})")
    }

    /** Record a timestamped breadcrumb, keeping only the most recent ones. */
    fun note(text: String) {
        val line = "${stamp()} $text"
        synchronized(crumbs) {
            crumbs.addLast(line)
            // At most 60 lines are kept; the 61st note drops the oldest.
            while (crumbs.size > MAX_CRUMBS) crumbs.removeFirst()
        }
    }

    /** Record a caught error as a breadcrumb. */
    fun noteError(where: String, error: Throwable) {
        note("ERROR in $where: ${error.javaClass.simpleName}: ${error.message}")
    }

    private fun write(thread: Thread, error: Throwable) {
        // Before install there is no directory, and the crash goes unrecorded.
        val dir = directory ?: return
        val sb = StringBuilder()
        sb.append("=== crash ").append(stamp()).append(" thread=").append(thread.name).append('\n')
        sb.append(Log.getStackTraceString(error)).append('\n')
        sb.append("--- last actions ---\n")
        synchronized(crumbs) { crumbs.forEach { sb.append(it).append('\n') } }
        sb.append('\n')
        // This appends, so earlier crashes stay in the file ahead of this one.
        File(dir, FILE).appendText(sb.toString())
    }

    /**
     * Each call builds a fresh formatter, since SimpleDateFormat is not safe to share across
     * threads.
     */
    private fun stamp(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
}
