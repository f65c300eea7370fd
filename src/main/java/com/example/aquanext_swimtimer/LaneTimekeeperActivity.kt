/*
 * Runs a single lane's swim stopwatch, driven by a WebSocket connection to a race server. onCreate
 * reads the lane number, binds the views and opens the socket with that lane in the URL. Server
 * messages are moved to the UI thread and passed to handleMessage, which switches on their "event"
 * field: HEAT_READY fills in the swimmer and resets the clock, HEAT_RUNNING takes the server's
 * start time and starts a repeating clock coroutine, and TIME_ACCEPTED locks the result. While the
 * heat is running, a volume key press stops the clock and sends a FINISH message with the elapsed
 * milliseconds. The string field state decides whether key presses count and how long the clock
 * loop keeps running.
 */
package com.example.aquanext_swimtimer

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LaneTimekeeperActivity : AppCompatActivity() {

    private lateinit var txtEvent: TextView
    private lateinit var txtEventName: TextView
    private lateinit var txtLane: TextView
    private lateinit var txtSwimmer: TextView
    private lateinit var txtClub: TextView
    private lateinit var txtSeed: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtStatus: TextView
    private lateinit var btnReload: Button

    /**
     * Read only by the TIME_ACCEPTED log line.
     */
    private var currentEventNo = -1
    private var currentHeatNo = -1

    /**
     * Set when a FINISH is sent, so further key presses in the same heat are ignored; HEAT_READY
     * clears it.
     */
    private var finishSent = false
    /**
     * Last FINISH message sent; onOpen sends it again after a reconnect, and HEAT_READY or
     * TIME_ACCEPTED clears it.
     */
    private var pendingFinish: String? = null
    private var lastFinishKeyMs = 0L

    private lateinit var txtRaceStatus: TextView

    /**
     * Holds one of IDLE, READY, RUNNING or DONE; onKeyDown only acts in RUNNING, and the clock
     * loop stops as soon as the value changes.
     */
    private var state = "IDLE"
    private var lastEventNumber = -1
    private var lastHeatNumber = -1

    private val TAG = "LANE_WS"
    private var laneNo = 0
    private lateinit var ws: WebSocket
    /**
     * Updated from the listener callbacks and checked by the reload button before it sends
     * anything.
     */
    private var wsConnected = false

    /**
     * Start time in epoch milliseconds from the server's start_time_ms; elapsed time is measured
     * against this device's clock.
     */
    private var startTimeMs = 0L
    private var clockJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lane_stopwatch)

        // A missing extra gives 0, so the screen closes unless a positive lane number was passed.
        laneNo = intent.getIntExtra("lane_no", 0)
        if (laneNo <= 0) {
            finish()
            return
        }

        bindViews()
        logUI("Lane $laneNo opened")

        connectWebSocket()
    }

    override fun onDestroy() {
        clockJob?.cancel()
        // The guard is needed because onCreate can return before connectWebSocket assigns ws; 1000
        // is the normal-closure code.
        if (::ws.isInitialized) ws.close(1000, "closed")
        super.onDestroy()
    }

    private fun bindViews() {
        txtEvent = findViewById(R.id.txtEvent)
        txtEventName = findViewById(R.id.txtEventName)
        txtLane = findViewById(R.id.txtLane)
        txtSwimmer = findViewById(R.id.txtSwimmer)
        txtClub = findViewById(R.id.txtClub)
        txtSeed = findViewById(R.id.txtSeed)
        txtTime = findViewById(R.id.txtTime)
        txtStatus = findViewById(R.id.txtSubmitStatus)
        btnReload = findViewById(R.id.btnLoadData)
        txtRaceStatus = findViewById(R.id.txtRaceStatus)

        txtLane.text = "Lane $laneNo"
        txtTime.text = "00:00.000"

        btnReload.setOnClickListener {
            if (!wsConnected) {
                logUI("WS not connected")
                return@setOnClickListener
            }
            // Asks the server to send the current heat again, which normally comes back as
            // HEAT_READY.
            ws.send("""{"action":"get_heat_data"}""")
            logUI("get_heat_data sent")
        }

    }

    /**
     * Cancels the clock and zeroes the timing fields, but leaves pendingFinish unchanged.
     */
    private fun resetForNewHeat() {
        clockJob?.cancel()

        state = "READY"
        finishSent = false
        lastFinishKeyMs = 0L
        startTimeMs = 0L

        txtTime.text = "00:00.000"
        txtStatus.text = "READY"

        logUI("UI RESET FOR NEW HEAT")
    }

    fun connectWebSocket() {
        logUI("Connecting WS…")

        // A read timeout of 0 turns the timeout off, so a quiet socket between heats is not
        // dropped.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        val req = Request.Builder()
            .url("${wsUrl()}?lane=$laneNo")
            .build()

        val listener = object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                wsConnected = true
                logUI("WS OPEN")
                // A FINISH recorded before the link dropped is sent again before heat data is
                // requested.
                pendingFinish?.let { webSocket.send(it) }
                webSocket.send("""{"action":"get_heat_data"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // OkHttp calls the listener on its own thread, and views may only be changed on
                // the main thread.
                runOnUiThread {
                    logUI("WS IN → $text")
                    handleMessage(text)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                wsConnected = false
                logUI("WS ERROR → ${t.message}")

                // Retry the connection after a short pause
                lifecycleScope.launch {
                    delay(1500)
                    connectWebSocket()
                }
            }

            // A normal close only clears the flag and does not reconnect.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                wsConnected = false
                logUI("WS CLOSED")
            }
        }

        ws = client.newWebSocket(req, listener)
    }

    private fun handleMessage(text: String) {
        try {
            val obj = JSONObject(text)
            val event = obj.optString("event", "")
            // Messages without an event are ignored, and unknown events fall through the when.
            if (event.isEmpty()) return

            when (event) {


                "HEAT_READY" -> {
                    updateRaceStatus("READY")
                    state = "READY"
                    finishSent = false
                    pendingFinish = null

                    clockJob?.cancel()

                    // getInt throws if event_number or heat_no is missing; the catch below then
                    // leaves the state already set but skips the remaining text updates.
                    txtEvent.text =
                        "Event ${obj.getInt("event_number")} | Heat ${obj.getInt("heat_no")}"
                    txtEventName.text = obj.optString("event_name", "")
                    txtSwimmer.text = "Swimmer: ${obj.optString("swimmer_name", "")}"
                    txtClub.text = "Club: ${obj.optString("club", "")}"
                    txtSeed.text = "Seed: ${obj.optString("seed_time", "")}"

                    txtTime.text = "00:00.000"
                    txtStatus.text = "READY"

                    logUI("STATE → READY")
                }

                "HEAT_RUNNING" -> {
                    updateRaceStatus("RUNNING")
                    // If start_time_ms is missing, getLong throws before startClock is called, so
                    // the clock does not start.
                    startTimeMs = obj.getLong("start_time_ms")
                    // A repeated HEAT_RUNNING only updates startTimeMs, because startClock returns
                    // early and the running loop reads the new start time.
                    startClock()
                    txtStatus.text = "RUNNING"
                    logUI("STATE → RUNNING")
                }

                "TIME_ACCEPTED" -> {
                    updateRaceStatus("DONE")
                    state = "DONE"
                    pendingFinish = null
                    clockJob?.cancel()
                    logUI("HEAT LOCKED E$currentEventNo H$currentHeatNo")

                    // Defaults to -1, so a missing or non-positive time shows the saved message
                    // without a value.
                    val finalMs = obj.optLong("time_ms", -1)

                    if (finalMs > 0) {
                        txtTime.text = format(finalMs)
                        txtStatus.text = "✔ TIME SAVED : ${format(finalMs)}"
                    } else {
                        txtStatus.text = "✔ TIME SAVED"
                    }

                    txtStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
                    Toast.makeText(
                        this,
                        "Time saved successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    // logUI replaces txtStatus as well, so the status line ends up showing this
                    // log text.
                    logUI("RESULT SAVED ✔ ${finalMs}ms")
                }

            }

        } catch (e: Exception) {
            logUI("JSON ERROR ${e.message}")
        }
    }

    private fun showIdleState() {
        state = "IDLE"
        clockJob?.cancel()
        startTimeMs = 0L
        finishSent = false

        txtEvent.text = ""
        txtEventName.text = ""
        txtSwimmer.text = ""
        txtClub.text = ""
        txtSeed.text = ""
        txtTime.text = "00:00.000"
        txtStatus.text = "Event not started yet"
        updateRaceStatus("IDLE")
        btnReload.isEnabled = true
        btnReload.alpha = 1f

        logUI("STATE → IDLE")
    }

    /**
     * Updates the display about 33 times per second; the loop ends when state leaves RUNNING or
     * when the job is cancelled.
     */
    private fun startClock() {
        if (state == "RUNNING") return
        state = "RUNNING"

        clockJob = lifecycleScope.launch(Dispatchers.Main) {
            while (state == "RUNNING") {
                updateRaceStatus("RUNNING")
                // Server start time compared with the local clock, so the clocks must agree for
                // this to show correct values.
                val elapsed = System.currentTimeMillis() - startTimeMs
                txtTime.text = format(elapsed)
                delay(30)
            }
        }
    }

    private fun updateRaceStatus(status: String) {
        when (status) {
            "RUNNING" -> {
                txtRaceStatus.text = "RUNNING"
                txtRaceStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            }

            "DONE" -> {
                txtRaceStatus.text = "SAVED"
                txtRaceStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
            }

            "IDLE" -> {
                txtRaceStatus.text = "WAITING"
                txtRaceStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray))
            }

            "READY" -> {
                txtRaceStatus.text = "READY"
                txtRaceStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
            }
        }
    }

    /**
     * For example, 83456 ms gives m=1, s=23 (23456/1000) and millis=456, producing "01:23.456".
     */
    private fun format(ms: Long): String {
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val millis = ms % 1000
        return String.format("%02d:%02d.%03d", m, s, millis)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Outside RUNNING, every key goes to the default handling, so the volume keys work
        // normally.
        if (state != "RUNNING") return super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val now = System.currentTimeMillis()
            // Accepts only the first press in a heat, and only if it comes at least 500 ms after
            // the previous accepted one.
            if (!finishSent && (now - lastFinishKeyMs) >= 500) {

                finishSent = true
                lastFinishKeyMs = now
                state = "DONE"
                clockJob?.cancel()

                // Uses the time of the key press, not the last clock tick, so the result does not
                // depend on the 30 ms refresh.
                val elapsed = now - startTimeMs
                txtTime.text = format(elapsed)

                // The message is stored before sending so that onOpen can send it again if the
                // server never acknowledges it.
                pendingFinish = (
                    """
                {
                   "action":"FINISH",
                  "elapsed_ms":$elapsed
                }
            """.trimIndent()
                ).also { ws.send(it) }

                logUI("FINISH → CLOCK STOPPED")
            }
            // Volume key presses are consumed while running, repeats included, so the device
            // volume does not change during a heat.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun logUI(msg: String) {
        // Posts to the main thread from any caller and runs immediately when already on it, so the
        // last logUI call decides the status text.
        runOnUiThread { txtStatus.text = msg }
        Log.d(TAG, msg)
    }
}
