/*
 * Robolectric tests drive the lane timekeeper screen against a MockWebServer that upgrades to a
 * WebSocket, with each test playing the timing server by hand. A test queues responses and opens
 * the screen for a lane. It then pushes HEAT_READY, HEAT_RUNNING and TIME_ACCEPTED events through
 * the captured socket and reads the app's JSON actions from the received queue. WS_URL must point
 * at the server before the screen opens, which the @Before step ensures.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class LaneTest {
    private var server = MockWebServer()
    /**
     * Filled from OkHttp's threads in onOpen and onMessage, so the test thread blocks on take or
     * poll instead of racing them.
     */
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val received = LinkedBlockingQueue<String>()
    private val lane = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }
    private lateinit var controller: ActivityController<LaneTimekeeperActivity>

    @Before fun pointAtServer() {
        prefs().edit().putString("WS_URL", server.url("/ws/lane").toString().replaceFirst("http", "ws")).commit()
    }

    @After fun stop() {
        controller.pause().stop().destroy()
        server.shutdown()
    }

    private fun open(laneNo: Int): LaneTimekeeperActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LaneTimekeeperActivity::class.java)
        controller = Robolectric.buildActivity(LaneTimekeeperActivity::class.java, intent.putExtra("lane_no", laneNo)).setup()
        return controller.get()
    }

    private fun LaneTimekeeperActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Waits up to 5 s for the app's next message. On a timeout, the !! throws and so fails the
     * test.
     */
    private fun nextAction() = JSONObject(received.poll(5, SECONDS)!!)

    @Test fun laneShowsTheHeatRunsTheClockAndSendsOneFinish() {
        server.enqueue(MockResponse().withWebSocketUpgrade(lane))
        val activity = open(3)
        assertEquals("/ws/lane?lane=3", server.takeRequest().path)
        assertEquals("get_heat_data", nextAction().getString("action"))
        val socket = sockets.take()
        socket.send("""{"event":"HEAT_READY","event_number":2,"heat_no":1,"event_name":"100m Backstroke","swimmer_name":"Ana Reyes","club":"Dolphins","seed_time":"01:10.50"}""")
        waitUntil { activity.text(R.id.txtSwimmer) == "Swimmer: Ana Reyes" }
        assertEquals(
            listOf("Event 2 | Heat 1", "100m Backstroke", "Club: Dolphins", "Seed: 01:10.50", "READY"),
            listOf(R.id.txtEvent, R.id.txtEventName, R.id.txtClub, R.id.txtSeed, R.id.txtRaceStatus).map { activity.text(it) })

        // A start time five seconds in the past lets the clock read 00:05 at once, without waiting
        // in real time.
        socket.send("""{"event":"HEAT_RUNNING","start_time_ms":${System.currentTimeMillis() - 5000}}""")
        waitUntil { activity.text(R.id.txtRaceStatus) == "RUNNING" }
        assertTrue(activity.text(R.id.txtTime), activity.text(R.id.txtTime).startsWith("00:05"))
        val volumeKey = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeKey))
        val finish = nextAction()
        assertEquals("FINISH", finish.getString("action"))
        // The bounds allow 5000 ms plus up to a second of test run time between sending the start
        // and pressing the key.
        assertTrue(finish.getLong("elapsed_ms") in 5000..6000)
        // A second press after a finish must send nothing. poll waits 300 ms and must come back
        // empty.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeKey)
        assertNull(received.poll(300, MILLISECONDS))

        socket.send("""{"event":"TIME_ACCEPTED","time_ms":61234}""")
        waitUntil { activity.text(R.id.txtRaceStatus) == "SAVED" }
        // 61234 ms shows as minutes:seconds.millis, that is 1 min, 1 s, 234 ms.
        assertEquals("01:01.234", activity.text(R.id.txtTime))
        activity.findViewById<Button>(R.id.btnLoadData).performClick()
        assertEquals("get_heat_data", nextAction().getString("action"))
    }

    @Test fun laneConnectsAgainAfterAFailure() {
        // The first upgrade gets a 503. The screen must retry on its own, so the second request
        // upgrades and get_heat_data follows.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().withWebSocketUpgrade(lane))
        open(3)
        waitUntil { server.requestCount == 2 }
        assertEquals("get_heat_data", nextAction().getString("action"))
    }

    @Test fun finishPressedWhileDisconnectedIsSentOnReconnect() {
        server.enqueue(MockResponse().withWebSocketUpgrade(lane))
        val activity = open(3)
        sockets.take().send("""{"event":"HEAT_RUNNING","start_time_ms":${System.currentTimeMillis() - 5000}}""")
        waitUntil { activity.text(R.id.txtRaceStatus) == "RUNNING" }
        // Killing the server breaks the socket, and the status line must show WS ERROR before the
        // finish is pressed.
        server.shutdown()
        waitUntil { activity.text(R.id.txtSubmitStatus).startsWith("WS ERROR") }
        // Volume up also counts as a finish. Pressed while offline, its time must be held and not
        // lost.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        received.clear()
        // The replacement server has a new port, so pointAtServer rewrites WS_URL for the screen's
        // next reconnect attempt.
        server = MockWebServer().apply { enqueue(MockResponse().withWebSocketUpgrade(lane)) }
        pointAtServer()
        waitUntil { received.isNotEmpty() }
        assertTrue(nextAction().getLong("elapsed_ms") in 5000..6000)
    }

    @Test fun laneZeroClosesTheScreen() {
        // Lane 0 is what the home screen passes for a blank field.
        assertTrue(open(0).isFinishing)
    }
}
