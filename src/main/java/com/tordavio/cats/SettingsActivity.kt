/*
 * Edits three boolean settings in the private AppCatsPrefs file, each tied to a switch through the
 * keys map. onCreate loads every switch from its key, false when unset. The OK listener writes all
 * three back in one editor before finishing. Leaving with back never calls setResult or writes
 * anything, so the caller gets RESULT_CANCELED and the file stays as it was.
 */
package com.tordavio.cats

import android.os.Bundle
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity

/** Shows the stored settings as switches; OK stores them in AppCatsPrefs and answers RESULT_OK. */
class SettingsActivity : AppCompatActivity() {

    private val keys = mapOf("autochange" to R.id.autochange, "mute" to R.id.mute, "vibra" to R.id.vibra)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val sharedPreferences = getSharedPreferences("AppCatsPrefs", MODE_PRIVATE)
        for ((key, id) in keys) {
            findViewById<CompoundButton>(id).isChecked = sharedPreferences.getBoolean(key, false)
        }
        findViewById<Button>(R.id.ok).setOnClickListener {
            val editor = sharedPreferences.edit()
            for ((key, id) in keys) {
                editor.putBoolean(key, findViewById<CompoundButton>(id).isChecked)
            }
            // apply updates the in-memory values at once and writes to disk later, so the caller
            // reads the new values as soon as it gets RESULT_OK.
            editor.apply()
            setResult(RESULT_OK)
            finish()
        }
    }
}
