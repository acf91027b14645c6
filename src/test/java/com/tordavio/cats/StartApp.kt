/*
 * Shared launch and clock helpers for the other tests, plus one runnable test that prints the
 * app's state after a chosen number of seconds. launch registers each sound's duration with
 * ShadowMediaPlayer before building the activity, because the shadow needs media info for a data
 * source before a player can use it. Tests then move time forward only through the main looper.
 * visibleFragment finds the one visible child of the navigation host.
 */
package com.tordavio.cats

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The host's part, run as `mvn -q test -Dtest=StartApp -Dseconds=61`: starts the launcher activity
 * that the manifest names, lets app time pass and prints what the user sees and hears.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch() as MainActivity
        // Without the seconds property the state right after start is printed.
        passSeconds(System.getProperty("seconds", "0").toLong())
        // The label is null unless the fragment's root view is itself a TextView.
        val label = (visibleFragment(activity).view as? TextView)?.text
        println("title: ${activity.supportActionBar?.title} | screen: $label | sound playing: ${activity.mediaPlayer.isPlaying}")
    }

    companion object {
        /**
         * What a device reads from each sound file: its duration in ms. Robolectric doubles the pending
         * events of a looping player at each loop, so the purrs are long enough not to loop often.
         */
        private val durations = mapOf(
            R.raw.cat_purrs_151076 to 30000, R.raw.cat_purring_27823 to 30000,
            R.raw.cat_purring_40415 to 30000, R.raw.noise_three_secounds to 2900
        )

        fun launch(): Activity {
            // MediaInfo takes the duration and a preparation delay, here zero, so players prepare
            // at once.
            for ((sound, ms) in durations) ShadowMediaPlayer.addMediaInfo(source(sound), ShadowMediaPlayer.MediaInfo(ms, 0))
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // Loads the launcher activity's class by the name in the manifest's launch intent, so
            // the tests start whatever activity the manifest names.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // setup runs create, start, resume and makes the activity visible, so the first
            // screen's fragment is resumed and its sound started when launch returns.
            return Robolectric.buildActivity(activityClass, intent).setup().get()
        }

        /**
         * Builds the android.resource URI for a raw sound of this package, the form that both the
         * registered media info and the dataSource assertions use.
         */
        fun source(sound: Int): DataSource = DataSource.toDataSource("android.resource://com.tordavio.cats/$sound")

        /**
         * idleFor advances the main looper's clock and runs every task that falls due in that
         * time; zero runs only what is due now.
         */
        fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

        /**
         * single fails unless exactly one child fragment of the navigation host is visible.
         */
        fun visibleFragment(activity: MainActivity): Fragment = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main)!!.childFragmentManager.fragments.single { it.isVisible }
    }
}
