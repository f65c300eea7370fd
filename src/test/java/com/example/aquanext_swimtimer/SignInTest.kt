/*
 * Robolectric tests of the sign-in and home screens, with MockWebServer standing in for the REST
 * API through the API_URL preference. They check five things: the launcher opens sign-in, and
 * empty fields never reach the server. A good answer stores TOKEN and COLLEGE_NAME and opens home.
 * Every failure shows a toast and re-enables the button. Home routes to both consoles.
 */
package com.example.aquanext_swimtimer

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = MockWebServer()

    @Before fun pointAtServer() {
        // The base ends in /app_api/, so the app's sign-in request lands at
        // /app_api/app_login.php.
        prefs().edit().putString("API_URL", server.url("/app_api/").toString()).commit()
    }

    @After fun stopServer() = server.shutdown()

    private fun signIn(loginId: String, password: String): AppLoginActivity {
        val app = RuntimeEnvironment.getApplication()
        // Checks that the manifest's launcher entry is the sign-in activity, then starts it with
        // that same intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AppLoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(AppLoginActivity::class.java, launch).setup().get()
        activity.findViewById<EditText>(R.id.etLoginId).setText(loginId)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    /**
     * Each call builds a fresh sign-in screen. Once the toast appears, the button must be enabled
     * again so the user can retry.
     */
    private fun assertSignInShows(message: String) {
        val button = signIn("coach", "secret").findViewById<Button>(R.id.btnLogin)
        waitUntil { ShadowToast.getTextOfLatestToast() == message }
        assertTrue(button.isEnabled)
    }

    @Test fun appOpensAtSignInAndRefusesAnEmptyField() {
        // A password of only a space counts as empty, as does a blank login ID. Neither attempt
        // may send a request.
        signIn("coach", " ")
        assertEquals("Please enter Login ID and Password", ShadowToast.getTextOfLatestToast())
        signIn("", "secret")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(0, server.requestCount)
    }

    @Test fun signInSavesTokenAndCollegeAndOpensHome() {
        server.enqueue(MockResponse().setBody("""{"success":true,"token":"t-1","college_name":"River College"}"""))
        val activity = signIn("coach", "my secret")
        val request = server.takeRequest()
        assertEquals("/app_api/app_login.php", request.path)
        // Form-encoded body: the space in "my secret" travels as %20.
        assertEquals("login_id=coach&password=my%20secret", request.body.readUtf8())
        waitUntil { activity.isFinishing }
        assertEquals("t-1", prefs().getString("TOKEN", null))
        assertEquals("River College", prefs().getString("COLLEGE_NAME", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun refusedOrFailedSignInSaysWhyAndEnablesTheButton() {
        // A non-JSON body, a refusal, an HTTP 500 and a stopped server each give their own toast.
        // For a refusal, the server's message is shown as sent.
        server.enqueue(MockResponse().setBody("<html>"))
        assertSignInShows("Server error. Please try later.")
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"Wrong password"}"""))
        assertSignInShows("Wrong password")
        server.enqueue(MockResponse().setResponseCode(500))
        assertSignInShows("Server error. Please try later.")
        server.shutdown()
        assertSignInShows("Network error. Please try again.")
        // None of the four failures may leave a token behind.
        assertNull(prefs().getString("TOKEN", null))
    }

    @Test fun storedTokenGoesStraightHome() {
        prefs().edit().putString("TOKEN", "t-1").commit()
        // Only create runs. A stored token must finish the screen and start home before the screen
        // is ever shown.
        val activity = Robolectric.buildActivity(AppLoginActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun homeShowsCollegeAndOpensBothConsoles() {
        prefs().edit().putString("COLLEGE_NAME", "River College").commit()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("River College", home.findViewById<TextView>(R.id.txtCollegeName).text.toString())
        home.findViewById<Button>(R.id.btnStarter).performClick()
        assertEquals(StarterLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<EditText>(R.id.etLaneNo).setText("4")
        home.findViewById<Button>(R.id.btnLaneTimekeeper).performClick()
        val lane = shadowOf(home).nextStartedActivity
        assertEquals(LaneTimekeeperActivity::class.java.name, lane.component!!.className)
        assertEquals(4, lane.getIntExtra("lane_no", 0))
        // A blank field still opens the lane screen, with lane_no 0. The -1 default proves the
        // extra was really set.
        home.findViewById<EditText>(R.id.etLaneNo).setText("")
        home.findViewById<Button>(R.id.btnLaneTimekeeper).performClick()
        assertEquals(0, shadowOf(home).nextStartedActivity.getIntExtra("lane_no", -1))
    }
}
