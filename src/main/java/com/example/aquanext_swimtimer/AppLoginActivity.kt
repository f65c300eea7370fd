/*
 * Signs a user in against the server's login endpoint, saves the returned token and college name
 * in the private "APP" preferences, and then opens MainActivity. On creation it checks those
 * preferences first, so a saved token skips the form entirely. Otherwise the button handler checks
 * both fields and posts them as a form. The OkHttp callbacks run off the main thread, so every
 * view or toast change goes through runOnUiThread. The button stays disabled from the moment of
 * sending until a reply or failure arrives, which blocks duplicate requests.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class AppLoginActivity : AppCompatActivity() {

    /**
     * One client per activity instance, shared by every login attempt made from this screen.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Auto login if already logged in
        val prefs = getSharedPreferences("APP", MODE_PRIVATE)
        // Only the presence of a saved token is checked, not whether the server still accepts it.
        // finish() drops this screen from the back stack, and the return skips setContentView so
        // no layout is built.
        if (prefs.getString("TOKEN", null) != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        val etLoginId = findViewById<EditText>(R.id.etLoginId)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {

            val loginId = etLoginId.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // Both values are trimmed first, so input made only of spaces counts as empty and no
            // request is sent.
            if (loginId.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter Login ID and Password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disable button while loading
            btnLogin.isEnabled = false

            val formBody = FormBody.Builder()
                .add("login_id", loginId)
                .add("password", password)
                .build()

            val request = Request.Builder()
                .url("${apiUrl()}app_login.php")
                .post(formBody)
                .build()

            client.newCall(request).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnLogin.isEnabled = true
                        Toast.makeText(
                            this@AppLoginActivity,
                            "Network error. Please try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {

                    // A non-2xx status closes the response without reading the body and never
                    // reaches the JSON handling below.
                    if (!response.isSuccessful) {
                        response.close()
                        runOnUiThread {
                            btnLogin.isEnabled = true
                            Toast.makeText(
                                this@AppLoginActivity,
                                "Server error. Please try later.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return
                    }

                    val resTxt = response.body?.string() ?: ""
                    // A body that cannot be parsed becomes an object holding only a message, so
                    // success reads false and the else branch shows that message.
                    val json = try { JSONObject(resTxt) } catch (e: Exception) { JSONObject().put("message", "Server error. Please try later.") }
                    // optBoolean gives false when the key is missing or not a boolean. For
                    // example, {"message":"Wrong password"} leads to a toast reading "Wrong
                    // password".
                    val success = json.optBoolean("success")

                    runOnUiThread {

                        btnLogin.isEnabled = true

                        if (success) {

                            val token = json.getString("token")
                            val college = json.getString("college_name")

                            // Save token & college
                            prefs.edit()
                                .putString("TOKEN", token)
                                .putString("COLLEGE_NAME", college)
                                .apply()

                            startActivity(Intent(this@AppLoginActivity, MainActivity::class.java))
                            finish()

                        } else {
                            // If the reply carries no message key, the fallback text "Invalid
                            // login" is shown.
                            val msg = json.optString("message", "Invalid login")
                            Toast.makeText(this@AppLoginActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
    }
}
