/*
 * Looked up anew on each call, so writing API_URL or WS_URL into the APP preferences redirects the
 * next connection. The elvis keeps results non-null.
 */
package com.example.aquanext_swimtimer

import android.content.Context

// The timing server's addresses: settings in the APP preferences, the meet's own hosts by default.
private fun Context.setting(key: String, default: String) =
    getSharedPreferences("APP", Context.MODE_PRIVATE).getString(key, default) ?: default

fun Context.apiUrl() = setting("API_URL", "https://www.timing-host.example/app_api/")

fun Context.wsUrl() = setting("WS_URL", "ws://203.0.113.10:8081/ws/lane")
