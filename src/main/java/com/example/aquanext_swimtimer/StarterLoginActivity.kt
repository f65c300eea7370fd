/*
 * Runs a swim heat start as a state machine that moves IDLE → READY → SET → RUNNING. Each button
 * acts only in its own state and plays its cue sound. Starting the race notifies the server on a
 * background thread and starts an on-screen stopwatch driven by a main-looper handler. A false
 * start notifies the server and resets the screen. resetUI is the single path back to IDLE: Reset,
 * a false start and a failed start request all go through it.
 */
package com.example.aquanext_swimtimer

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL

class StarterLoginActivity : AppCompatActivity() {

    private lateinit var btnWhistle: Button
    private lateinit var btnMark: Button
    private lateinit var btnStart: Button
    private lateinit var btnFalseStart: Button
    private lateinit var btnResetHeat: Button
    private lateinit var txtStarterTime: TextView

    /**
     * Bound to the main looper, so the timer Runnable runs on the UI thread where the TextView can
     * be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startTime = 0L
    /**
     * Kept apart from state because the timer loop reads it on every tick; clearing it ends the
     * loop.
     */
    private var running = false

    /**
     * Private to this activity; every button handler guards on it, so the order is enforced even
     * apart from which buttons are enabled.
     */
    private enum class State { IDLE, READY, SET, RUNNING }
    private var state = State.IDLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starter_login)

        btnWhistle = findViewById(R.id.btnWhistle)
        btnMark = findViewById(R.id.btnMark)
        btnStart = findViewById(R.id.btnStart)
        btnFalseStart = findViewById(R.id.btnFalseStart)
        btnResetHeat = findViewById(R.id.btnResetHeat)
        txtStarterTime = findViewById(R.id.txtStarterTime)

        // At first only Whistle and Reset can be pressed, which matches the IDLE state.
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        btnFalseStart.isEnabled = false
        btnResetHeat.isEnabled = true
        txtStarterTime.visibility = View.INVISIBLE

        btnWhistle.setOnClickListener { onWhistle() }
        btnMark.setOnClickListener { onMark() }
        btnStart.setOnClickListener { onStartRace() }
        btnFalseStart.setOnClickListener { onFalseStart() }
        btnResetHeat.setOnClickListener { onResetHeat() }
    }

    override fun onDestroy() {
        // Drops any pending timer tick, so the loop cannot touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun onWhistle() {
        if (state != State.IDLE) return

        playSound(R.raw.long_whistle)
        state = State.READY
        btnMark.isEnabled = true
    }

    private fun onMark() {
        if (state != State.READY) return

        playSound(R.raw.take_your_mark)
        state = State.SET
        btnStart.isEnabled = true
    }

    private fun onStartRace() {
        if (state != State.SET) return

        playSound(R.raw.start_buzzer)

        // TELL SERVER HEAT STARTED
        startHeatOnServer()

        state = State.RUNNING
        running = true
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the measured
        // time.
        startTime = SystemClock.elapsedRealtime()

        btnStart.isEnabled = false
        btnFalseStart.isEnabled = true

        txtStarterTime.visibility = View.VISIBLE
        updateTimer()
    }

    private fun onFalseStart() {
        if (state != State.RUNNING) return

        playSound(R.raw.false_start)
        falseStartOnServer()
        resetUI()
    }

    private fun onResetHeat() {
        resetUI()
    }

    // -----------------------------
    // START HEAT (SERVER)
    // -----------------------------
    private fun startHeatOnServer() {
        Thread {
            try {
                val url = URL("${apiUrl()}starter_start_heat.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true

                conn.outputStream.use {
                    it.write("{}".toByteArray())
                }

                // Reading the input stream sends the request. For HTTP error statuses of 400 and
                // above, HttpURLConnection throws here, so those also land in the catch block.
                val response = conn.inputStream.bufferedReader().readText()
                Log.d("START_API", response)
                conn.disconnect()

            } catch (e: Exception) {
                Log.e("START_API", "FAILED", e)
                // The catch block runs on the worker thread, so the UI reset and the toast have to
                // be posted to the main thread.
                runOnUiThread {
                    resetUI()
                    Toast.makeText(this, "Heat not started. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // -----------------------------
    // FALSE START (SERVER)
    // -----------------------------
    private fun falseStartOnServer() {
        Thread {
            try {
                val url = URL("${apiUrl()}starter_false_start.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true

                conn.outputStream.use {
                    it.write("{}".toByteArray())
                }

                val response = conn.inputStream.bufferedReader().readText()
                Log.d("FALSE_START_API", response)
                conn.disconnect()

            } catch (e: Exception) {
                Log.e("FALSE_START_API", "FAILED", e)
                // Only a toast is shown here, because onFalseStart has already reset the screen.
                runOnUiThread { Toast.makeText(this, "False start not sent to the lanes.", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun updateTimer() {
        handler.post(object : Runnable {
            override fun run() {
                // The loop stops on the first tick after running is cleared; otherwise it posts
                // itself again.
                if (!running) return
                val elapsed = SystemClock.elapsedRealtime() - startTime
                txtStarterTime.text = formatTime(elapsed)
                // A 10 ms delay allows up to about 100 refreshes per second. Each refresh shows
                // the true elapsed time, so the last digits jump rather than count one by one.
                handler.postDelayed(this, 10)
            }
        })
    }

    private fun playSound(resId: Int) {
        // Each call creates its own player and releases it when playback completes, so sounds that
        // overlap do not share one player.
        MediaPlayer.create(this, resId).apply {
            start()
            setOnCompletionListener { release() }
        }
    }

    private fun resetUI() {
        running = false
        state = State.IDLE
        txtStarterTime.text = "00:00.000"
        txtStarterTime.visibility = View.INVISIBLE
        btnMark.isEnabled = false
        btnStart.isEnabled = false
        btnFalseStart.isEnabled = false
    }

    private fun formatTime(ms: Long): String {
        // For example, 125432 ms gives m = 2, s = 5432 / 1000 = 5 and millis = 432, which prints
        // "02:05.432". Minutes past 99 print more than two digits.
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val millis = ms % 1000
        return String.format("%02d:%02d.%03d", m, s, millis)
    }
}
