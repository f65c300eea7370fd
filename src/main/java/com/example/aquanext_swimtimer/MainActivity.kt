/*
 * Shows the home screen: the college name stored in the APP preferences by sign-in, a button that
 * opens the starter console, and a button that opens the lane timekeeper for the lane number typed
 * into the field.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("APP", MODE_PRIVATE)
        findViewById<TextView>(R.id.txtCollegeName).text = prefs.getString("COLLEGE_NAME", "")

        val etLaneNo = findViewById<EditText>(R.id.etLaneNo)

        findViewById<Button>(R.id.btnStarter).setOnClickListener {
            startActivity(Intent(this, StarterLoginActivity::class.java))
        }

        findViewById<Button>(R.id.btnLaneTimekeeper).setOnClickListener {
            // A blank lane hands on 0, which the lane screen refuses
            val laneNo = etLaneNo.text.toString().trim().toIntOrNull() ?: 0
            startActivity(Intent(this, LaneTimekeeperActivity::class.java).putExtra("lane_no", laneNo))
        }
    }
}
