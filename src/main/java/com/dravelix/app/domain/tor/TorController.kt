package com.dravelix.app.domain.tor

import IPtProxy.IPtProxy_2
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.dravelix.app.transport.TorBridgeLines
import com.dravelix.app.transport.TransportDiagnostics
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.torproject.jni.TorService

/**
 * Manages Tor connectivity through an ordered chain of pluggable-transport entries
 * (Snowflake, Lyrebird + WebTunnel, Lyrebird + OBFS4) supplied by [TorEntrySelector].
 *
 * The controller starts the transport via IPtProxy, configures embedded Tor through
 * TorService, polls bootstrap progress, and exposes the resulting SOCKS5 proxy.
 * Each transport-start and bootstrap event is logged to [TransportDiagnostics].
 */
object TorController {

    private const val TAG = "TorController"
    private const val SNOWFLAKE_LOG_FILE = "snowflake.log"

    enum class TorState { IDLE, STARTING, BOOTSTRAPPING, READY, FAILED, STOPPING }

    @Volatile
    var state: TorState = TorState.IDLE
        private set

    private var stateListener: ((TorState) -> Unit)? = null

    @Volatile
    private var activeEntry: TorEntrySelector.Entry? = null

    fun setStateListener(listener: (TorState) -> Unit) { stateListener = listener }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var torService: TorService? = null
    private var serviceConnection: ServiceConnection? = null
    private var readyDeferred: CompletableDeferred<Boolean>? = null
    private var appContext: Context? = null

    // Track which pluggable-transport instance is currently active so we don't double-start.
    private var snowflakeStarted = false
    private var lyrebirdStarted = false

    private var bridgeLines = TorBridgeLines()

    /** Inject bridge lines used to build the ordered entry list. */
    fun updateBridgeLines(lines: TorBridgeLines) { bridgeLines = lines }

    /**
     * Waits until Tor is bootstrapped, trying each entry from [TorEntrySelector] in order and
     * splitting [bootstrapTimeoutMs] evenly between them.
     * Records each attempted transport and all lifecycle events in [TransportDiagnostics].
     * Returns true as soon as any entry reaches READY; false only after all fail.
     */
    suspend fun ensureStarted(context: Context, bootstrapTimeoutMs: Long): Boolean {
        // Returns early only when READY and a positive SOCKS port are both present; otherwise the
        // whole entry chain is retried.
        if (state == TorState.READY && (torService?.socksPort ?: 0) > 0) return true
        appContext = context.applicationContext
        setState(TorState.STARTING)
        TransportDiagnostics.log(
            TransportDiagnostics.Event.TOR_BOOTSTRAP_STARTED,
            "budget=${bootstrapTimeoutMs}ms",
        )

        val entries = TorEntrySelector.orderedEntries(bridgeLines)
        // Integer split of the total budget, e.g. 90000 ms over 3 entries gives 30000 ms each. The
        // coercion avoids dividing by zero on an empty list; the loop then does nothing and the
        // method reports failure.
        val perEntryBudget = bootstrapTimeoutMs / entries.size.coerceAtLeast(1)

        for (entry in entries) {
            TransportDiagnostics.log(
                TransportDiagnostics.Event.PLUGGABLE_TRANSPORT_SWITCHED,
                "trying=${entry.pluggableTransportName}",
            )
            val ready = tryEntry(entry, perEntryBudget)
            if (ready) {
                activeEntry = entry
                setState(TorState.READY)
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.TOR_BOOTSTRAP_SUCCESS,
                    "via=${entry.pluggableTransportName}",
                )
                return true
            }
        }

        setState(TorState.FAILED)
        TransportDiagnostics.log(
            TransportDiagnostics.Event.TOR_BOOTSTRAP_FAILED,
            "all pluggable transports exhausted",
        )
        // stop() moves the state through STOPPING to IDLE, so after a failure the listener sees
        // FAILED, STOPPING, IDLE, and state ends as IDLE rather than FAILED.
        stop()
        return false
    }

    /** Path of the Snowflake log file in the app cache directory, or null before the first start. */
    fun snowflakeLogFilePath(): String? {
        val context = appContext ?: return null
        return "${context.cacheDir.path}/$SNOWFLAKE_LOG_FILE"
    }

    /** Name of the transport kind currently in use, if any. */
    fun activeTransportName(): String? = activeEntry?.kind?.name

    // ── Per-entry bootstrap ───────────────────────────────────────────────────

    private suspend fun tryEntry(entry: TorEntrySelector.Entry, timeoutMs: Long): Boolean {
        val context = appContext ?: return false
        // A timeout yields null here, which the elvis below turns into false, so one slow entry
        // does not abort the whole chain.
        return withTimeoutOrNull(timeoutMs) {
            try {
                // Start the pluggable transport library and get its local SOCKS5 port
                val transportPort = startPluggableTransport(context, entry)
                if (transportPort <= 0) {
                    TransportDiagnostics.warn(
                        "${entry.pluggableTransportName}: IPtProxy returned no local port " +
                        "(localPort=$transportPort) - plugin never started",
                    )
                    // Returning false here moves on to the next entry without touching Tor.
                    return@withTimeoutOrNull false
                }
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.TOR_BOOTSTRAP_PROGRESS,
                    "${entry.pluggableTransportName}: IPtProxy local port bound = $transportPort",
                )

                // The transport listens only on loopback, and Tor reaches it as a SOCKS5 plugin at
                // this address.
                val transportAddr = "127.0.0.1:$transportPort"

                // Only the first entry writes a torrc and binds the service. Later entries reuse
                // the running Tor and switch its transport through the control port.
                if (torService == null) {
                    writeInitialTorrc(context, entry, transportAddr)
                    setState(TorState.BOOTSTRAPPING)
                    bindAndStartTorService(context)
                } else {
                    reconfigureLiveForEntry(entry, transportAddr)
                }

                coroutineScope {
                    val pollerJob = launch { pollBootstrapProgress(entry.pluggableTransportName) }
                    val ready = waitForReady(timeoutMs)
                    // The poller never returns by itself, so without this cancel coroutineScope
                    // would never complete and the entry would only end at the outer timeout.
                    pollerJob.cancel()
                    ready
                }
            } catch (e: Exception) {
                TransportDiagnostics.warn(
                    "Tor entry ${entry.pluggableTransportName} threw during startup: " +
                    "${e.javaClass.simpleName}: ${e.message}",
                )
                false
            }
        } ?: false
    }

    /**
     * Polls Tor's GETINFO status/bootstrap-phase every 2 seconds and logs each new phase,
     * so a stalled bootstrap shows the stage it stopped at.
     */
    private suspend fun pollBootstrapProgress(transportName: String) {
        var lastPhase: String? = null
        while (true) {
            delay(2_000)
            val phase = try {
                // Before the service is bound this yields null, so nothing is logged. Control-port
                // errors are also treated as "no phase" so polling continues.
                torService?.torControlConnection?.getInfo("status/bootstrap-phase")
            } catch (e: Exception) {
                null
            }
            // Logs only phase changes, so a stalled bootstrap produces one line rather than one
            // every 2 seconds.
            if (phase != null && phase != lastPhase) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.TOR_BOOTSTRAP_PROGRESS,
                    "$transportName: $phase",
                )
                lastPhase = phase
            }
        }
    }

    // ── Pluggable-transport startup via IPtProxy ──────────────────────────────

    /**
     * Starts the pluggable transport described by [entry] using IPtProxy, if not already
     * running, and returns the local SOCKS5 port the transport listens on.
     */
    private fun startPluggableTransport(context: Context, entry: TorEntrySelector.Entry): Int {
        // Tell IPtProxy where to put its state files.
        IPtProxy_2.setStateLocation(context.applicationContext.cacheDir.path)

        val localPort = when (entry.kind) {
            TorEntrySelector.Kind.SNOWFLAKE -> {
                // These flags keep each library from being started twice. WebTunnel and OBFS4
                // share one Lyrebird start and differ only in which port is read.
                if (!snowflakeStarted) {
                    IPtProxy_2.startSnowflake(
                        "",           // ice
                        "",           // url
                        "",           // front
                        "",           // ampcache
                        "",           // sqsQueueURL
                        "",           // sqsCreds
                        SNOWFLAKE_LOG_FILE, // logFile
                        true,         // logToStateDir
                        false,        // keepLocalAddresses
                        false,        // unsafeLogging
                        /* maxPeers */ 1,
                    )
                    snowflakeStarted = true
                    TransportDiagnostics.log(
                        TransportDiagnostics.Event.TOR_BOOTSTRAP_PROGRESS,
                        "snowflake: IPtProxy.startSnowflake() called, log=$SNOWFLAKE_LOG_FILE " +
                            "(in ${context.applicationContext.cacheDir.path})",
                    )
                }
                IPtProxy_2.snowflakePort()
            }

            TorEntrySelector.Kind.LYREBIRD_WEBTUNNEL,
            TorEntrySelector.Kind.LYREBIRD_OBFS4 -> {
                if (!lyrebirdStarted) {
                    IPtProxy_2.startLyrebird(
                        "ERROR",  // logLevel
                        true,     // enableLogging
                        false,    // unsafeLogging
                        "",       // proxyURL
                    )
                    lyrebirdStarted = true
                }
                // Selects the port for the entry's transport from the shared Lyrebird instance.
                if (entry.kind == TorEntrySelector.Kind.LYREBIRD_WEBTUNNEL)
                    IPtProxy_2.webtunnelPort()
                else
                    IPtProxy_2.obfs4Port()
            }
        }
        return localPort.toInt()
    }

    // ── Tor service lifecycle ─────────────────────────────────────────────────

    /**
     * Writes a torrc that points ClientTransportPlugin at [transportAddr] for the entry's
     * transport, enables bridges and lists the entry's bridge lines.
     */
    private fun writeInitialTorrc(
        context: Context,
        entry: TorEntrySelector.Entry,
        transportAddr: String,
    ) {
        val torrc = TorService.getTorrc(context)
        val lines = mutableListOf(
            "ClientTransportPlugin ${entry.pluggableTransportName} socks5 $transportAddr",
            "UseBridges 1",
        )
        entry.bridgeLines.forEach { line ->
            lines += normalizeBridgeLine(line)
        }
        torrc.parentFile?.mkdirs()
        // Replaces the whole torrc, so options left from an earlier entry do not carry over.
        torrc.writeText(lines.joinToString("\n") + "\n")
    }

    /**
     * Applies the entry's transport and bridges to the already-running Tor process via the
     * control port instead of restarting it.
     */
    private fun reconfigureLiveForEntry(entry: TorEntrySelector.Entry, transportAddr: String) {
        // With no control connection this returns without applying the entry, and readiness is
        // then decided by readyDeferred or the SOCKS port.
        val control = torService?.torControlConnection ?: return
        control.setConf("ClientTransportPlugin", "${entry.pluggableTransportName} socks5 $transportAddr")
        control.setConf("UseBridges", "1")
        if (entry.bridgeLines.isNotEmpty()) {
            control.setConf(entry.bridgeLines.map { normalizeBridgeLine(it) })
        }
        // Ask Tor to use new circuits for subsequent connections.
        runCatching { control.signal("NEWNYM") }
    }

    /** Prefixes [line] with `Bridge ` unless it already starts with it (case-insensitive). */
    private fun normalizeBridgeLine(line: String): String {
        val trimmed = line.trim()
        return if (trimmed.startsWith("Bridge ", ignoreCase = true)) trimmed else "Bridge $trimmed"
    }

    /**
     * Registers a receiver for Tor status broadcasts that completes [readyDeferred], and binds
     * to [org.torproject.jni.TorService].
     */
    private fun bindAndStartTorService(context: Context) {
        // A fresh deferred for each bind. Only the first ON or OFF completes it, because later
        // complete calls on a CompletableDeferred have no effect.
        readyDeferred = CompletableDeferred()

        // Status broadcast receiver — completes readyDeferred when Tor reports ON or OFF.
        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS")
                Log.d(TAG, "Tor status: $status")
                when (status) {
                    "ON" -> readyDeferred?.complete(true)
                    "OFF" -> readyDeferred?.complete(false)
                    else -> { /* transient — keep waiting */ }
                }
            }
        }
        this.statusReceiver = statusReceiver
        // Not exported, so apps outside this one cannot deliver STATUS broadcasts to this
        // receiver.
        val statusFilter = IntentFilter("org.torproject.android.intent.action.STATUS")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(statusReceiver, statusFilter)
        }

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
                torService = (binder as TorService.LocalBinder).getService()
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                torService = null
            }
        }
        serviceConnection = conn
        context.bindService(Intent(context, TorService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    private suspend fun waitForReady(timeoutMs: Long): Boolean {
        // Without a pending deferred, readiness falls back to whether the service already exposes
        // a positive SOCKS port.
        val deferred = readyDeferred ?: return (torService?.socksPort ?: 0) > 0
        return withTimeoutOrNull(timeoutMs) { deferred.await() } ?: false
    }

    /** SOCKS5 address of the running Tor client, or null if no SOCKS port is available. */
    fun socksAddress(): InetSocketAddress? {
        val port = torService?.socksPort ?: return null
        if (port <= 0) return null
        return InetSocketAddress("127.0.0.1", port)
    }

    fun stop() {
        setState(TorState.STOPPING)
        val ctx = appContext
        // runCatching absorbs the exception Android throws when the receiver or connection is no
        // longer registered.
        statusReceiver?.let { runCatching { ctx?.unregisterReceiver(it) } }
        statusReceiver = null
        serviceConnection?.let { runCatching { ctx?.unbindService(it) } }
        serviceConnection = null
        // Clearing torService makes the next tryEntry write a new torrc and bind again instead of
        // reconfiguring live.
        torService = null
        readyDeferred = null
        activeEntry = null
        // The flags are reset so that the next ensureStarted starts the transports again.
        if (snowflakeStarted) { runCatching { IPtProxy_2.stopSnowflake() }; snowflakeStarted = false }
        if (lyrebirdStarted) { runCatching { IPtProxy_2.stopLyrebird() }; lyrebirdStarted = false }
        setState(TorState.IDLE)
    }

    private var statusReceiver: BroadcastReceiver? = null

    private fun setState(newState: TorState) {
        state = newState
        stateListener?.invoke(newState)
    }
}
