// Stand-in for the meet's timing server, which can't be had here: it serves the app's sign-in, starter and
// lane calls from a small data file (stubs/meet.json), on 127.0.0.1 only, over okhttp's MockWebServer.
package stubs

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.util.UUID

class TimingServer(meet: JSONObject) : Dispatcher() {
    private val users = meet.getJSONObject("users")
    private val heats = meet.getJSONArray("heats")
    private var current = 0
    private var startTimeMs = 0L // 0 while the current heat is not running
    private val times = mutableMapOf<String, Long>() // lane number -> its time in the current heat
    private val lanes = mutableMapOf<WebSocket, String>() // connected lane -> its number
    private val heat get() = heats.getJSONObject(current)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/app_api/app_login.php" -> {
                val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
                val user = users.optJSONObject(form.queryParameter("login_id") ?: "")
                if (user != null && user.getString("password") == form.queryParameter("password")) {
                    answer(JSONObject().put("success", true).put("token", UUID.randomUUID().toString())
                        .put("college_name", user.getString("college_name")))
                } else {
                    answer(JSONObject().put("success", false).put("message", "Invalid Login ID or Password"))
                }
            }
            "/app_api/starter_start_heat.php" -> {
                startTimeMs = System.currentTimeMillis()
                times.clear()
                lanes.keys.forEach { it.send(running()) }
                answer(JSONObject().put("success", true).put("start_time_ms", startTimeMs))
            }
            "/app_api/starter_false_start.php" -> {
                readyAll()
                answer(JSONObject().put("success", true))
            }
            "/ws/lane" -> MockResponse().withWebSocketUpgrade(Lane(url.queryParameter("lane") ?: ""))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun answer(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun running() = JSONObject().put("event", "HEAT_RUNNING").put("start_time_ms", startTimeMs).toString()

    private fun ready(lane: String): String {
        val swimmer = heat.getJSONObject("lanes").optJSONObject(lane) ?: JSONObject()
        val json = JSONObject().put("event", "HEAT_READY")
        listOf("event_number", "heat_no", "event_name").forEach { json.put(it, heat.get(it)) }
        listOf("swimmer_name", "club", "seed_time").forEach { json.put(it, swimmer.optString(it)) }
        return json.toString()
    }

    // Stops the current heat and tells every lane that it is ready again
    private fun readyAll() {
        startTimeMs = 0
        times.clear()
        lanes.forEach { (socket, lane) -> socket.send(ready(lane)) }
    }

    private inner class Lane(private val lane: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@TimingServer) { lanes[webSocket] = lane }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@TimingServer) {
            val message = JSONObject(text)
            when (message.optString("action")) {
                "get_heat_data" -> {
                    webSocket.send(ready(lane))
                    if (startTimeMs > 0) webSocket.send(running())
                }
                "FINISH" -> if (startTimeMs > 0) {
                    times[lane] = message.getLong("elapsed_ms")
                    webSocket.send(JSONObject().put("event", "TIME_ACCEPTED").put("time_ms", times[lane]).toString())
                    if (heat.getJSONObject("lanes").keys().asSequence().all { it in times }) {
                        current = (current + 1) % heats.length()
                        readyAll()
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@TimingServer) { lanes.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@TimingServer) { lanes.remove(webSocket) }
        }
    }
}

// Arguments: the data file (stubs/meet.json) and the port (8081)
fun main(args: Array<String>) {
    val server = MockWebServer()
    server.dispatcher = TimingServer(JSONObject(File(args.getOrElse(0) { "stubs/meet.json" }).readText()))
    server.start(InetAddress.getByName("127.0.0.1"), args.getOrElse(1) { "8081" }.toInt())
    println("Timing server stand-in: API_URL=http://127.0.0.1:${server.port}/app_api/ WS_URL=ws://127.0.0.1:${server.port}/ws/lane")
    Thread.currentThread().join()
}
