/*
 * Shared test helpers: the app's APP preferences for seeding server addresses and tokens, and a
 * wait that drives the main looper.
 */
package com.example.aquanext_swimtimer

import android.content.Context
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE)

// OkHttp answers on its own threads and the app posts to the UI: run the main looper until the screen shows it
fun waitUntil(done: () -> Boolean) {
    // 500 rounds give about 5 s of real sleep and 5 s of advanced looper time before the test
    // fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
