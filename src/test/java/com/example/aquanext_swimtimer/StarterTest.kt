/*
 * Robolectric tests of the starter console. Whistle, take-your-mark and start must be pressed in
 * that order, each playing its sound. Start must call the heat-start API and show a running clock.
 * False start and reset must return the console to idle. ShadowMediaPlayer records every sound
 * played, and MockWebServer answers the API calls.
 */
package com.example.aquanext_swimtimer

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StarterTest {
    private val server = MockWebServer()
    private val played = mutableListOf<DataSource>()
    private lateinit var activity: StarterLoginActivity

    @Before fun openConsole() {
        // Every MediaPlayer data source passes through this provider, so played lists the sounds
        // in order. A 200 ms duration and no preparation delay keep playback instant.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(200, 0) }
        prefs().edit().putString("API_URL", server.url("/app_api/").toString()).commit()
        activity = Robolectric.buildActivity(StarterLoginActivity::class.java).setup().get()
    }

    @After fun stopServer() = server.shutdown()

    private fun press(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun enabled(id: Int) = activity.findViewById<Button>(id).isEnabled
    private fun sound(id: Int) = DataSource.toDataSource("android.resource://${activity.packageName}/$id")
    private val clock get() = activity.findViewById<TextView>(R.id.txtStarterTime)

    /**
     * The idle state: all three race buttons are off and the clock is hidden at zero.
     */
    private fun assertReset() {
        assertEquals(listOf(false, false, false), listOf(enabled(R.id.btnMark), enabled(R.id.btnStart), enabled(R.id.btnFalseStart)))
        assertEquals(View.INVISIBLE, clock.visibility)
        assertEquals("00:00.000", clock.text.toString())
    }

    @Test fun whistleMarkStartPlayInTurnAndStartTheHeat() {
        server.enqueue(MockResponse().setBody("{}"))
        press(R.id.btnMark)
        press(R.id.btnStart)
        // Mark and start do nothing before the whistle.
        assertTrue(played.isEmpty())
        press(R.id.btnWhistle)
        assertTrue(enabled(R.id.btnMark) && !enabled(R.id.btnStart))
        press(R.id.btnMark)
        assertTrue(enabled(R.id.btnStart))
        press(R.id.btnStart)
        assertEquals(listOf(sound(R.raw.long_whistle), sound(R.raw.take_your_mark), sound(R.raw.start_buzzer)), played)
        assertEquals("/app_api/starter_start_heat.php", server.takeRequest().path)
        // Advances the main looper 1.5 s so the running clock can tick, giving a reading that
        // starts 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.VISIBLE, clock.visibility)
        assertTrue(clock.text.toString(), clock.text.startsWith("00:01."))
        assertTrue(enabled(R.id.btnFalseStart) && !enabled(R.id.btnStart))
    }

    @Test fun falseStartAndResetHeatGoBackToTheWhistle() {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        listOf(R.id.btnWhistle, R.id.btnMark, R.id.btnStart, R.id.btnFalseStart).forEach(::press)
        assertEquals(sound(R.raw.false_start), played.last())
        // The two calls may arrive in either order, so their paths are compared as a set.
        val paths = setOf(server.takeRequest().path, server.takeRequest().path)
        assertEquals(setOf("/app_api/starter_start_heat.php", "/app_api/starter_false_start.php"), paths)
        assertReset()
        press(R.id.btnWhistle)
        press(R.id.btnMark)
        // Reset also works after mark, before any start.
        press(R.id.btnResetHeat)
        assertReset()
        press(R.id.btnWhistle)
        assertEquals(sound(R.raw.long_whistle), played.last())
    }

    @Test fun failedStartAndFalseStartAreShown() {
        // With the server down, both calls fail. Each failure must toast and leave the console
        // reset.
        server.shutdown()
        listOf(R.id.btnWhistle, R.id.btnMark, R.id.btnStart, R.id.btnFalseStart).forEach(::press)
        waitUntil { ShadowToast.showedToast("Heat not started. Please try again.") && ShadowToast.showedToast("False start not sent to the lanes.") }
        assertReset()
    }
}
