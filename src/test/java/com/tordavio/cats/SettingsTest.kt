/*
 * Robolectric tests of the settings round trip and of what MainActivity does with each setting:
 * mute, vibration and auto change. Robolectric only records the start of the second activity, so
 * the settings helper plays the round trip by hand. It catches the intent that MainActivity
 * started for a result, builds SettingsActivity from it, flips switches, leaves with OK or back,
 * and hands the result code back. Robolectric gives each test a fresh application, so prefs begin
 * empty, as the first test asserts.
 */
package com.tordavio.cats

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.CompoundButton
import com.tordavio.cats.StartApp.Companion.launch
import com.tordavio.cats.StartApp.Companion.passSeconds
import com.tordavio.cats.StartApp.Companion.source
import com.tordavio.cats.StartApp.Companion.visibleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit builds a new instance for every test, so each test launches its own MainActivity here.
     */
    private val activity = launch() as MainActivity
    private val prefs = activity.getSharedPreferences("AppCatsPrefs", Context.MODE_PRIVATE)

    /** Menu → Settings, turns the given switches over, then OK or back; the result goes to MainActivity. */
    private fun settings(vararg toggle: Int, confirm: Boolean = true): SettingsActivity {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // The recorded start is taken from the shadow's list, so each call of this helper needs
        // its own menu click.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        // toggle flips each listed switch from the value onCreate loaded, so naming R.id.mute in
        // two calls turns mute on and then off again.
        for (id in toggle) settings.findViewById<CompoundButton>(id).toggle()
        if (confirm) settings.findViewById<View>(R.id.ok).performClick() else settings.onBackPressed()
        // After back, SettingsActivity never called setResult, so resultCode stays RESULT_CANCELED
        // and MainActivity receives that.
        shadowOf(activity).receiveResult(request, shadowOf(settings).resultCode, null)
        // Idling for zero seconds runs whatever MainActivity posted to the main looper while it
        // handled the result.
        passSeconds(0)
        return settings
    }

    /**
     * Steps the main looper's clock in milliseconds, finer than passSeconds, so the half-second
     * vibration pulses can be sampled.
     */
    private fun passMillis(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun settingsShowStoredValuesAndOnlyOkStoresThem() {
        // Turning mute and vibra on and then pressing back must store nothing and leave the sound
        // playing.
        val first = settings(R.id.mute, R.id.vibra, confirm = false)
        assertFalse(first.findViewById<CompoundButton>(R.id.autochange).isChecked)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).resultCode)
        assertTrue(prefs.all.isEmpty() && activity.mediaPlayer.isPlaying)
        // OK with only mute turned on writes all three keys, the untouched ones as false, and
        // stops the sound.
        val second = settings(R.id.mute)
        assertTrue(second.isFinishing)
        assertEquals(mapOf("autochange" to false, "mute" to true, "vibra" to false), prefs.all)
        assertFalse(activity.mediaPlayer.isPlaying)
        prefs.edit().putBoolean("autochange", true).commit() // stored, not yet read
        // The switches are read from the file each time, so mute shows the value that OK stored
        // earlier.
        assertTrue(settings(confirm = false).findViewById<CompoundButton>(R.id.mute).isChecked)
        assertTrue(visibleFragment(activity) is FirstFragment) // back: not re-read
    }

    @Test
    fun mutePausesTheSoundAndUnmuteResumesIt() {
        // Each call flips mute: on, then off, then on again.
        settings(R.id.mute)
        assertFalse(activity.mediaPlayer.isPlaying)
        settings(R.id.mute)
        assertTrue(activity.mediaPlayer.isPlaying)
        settings(R.id.mute)
        // Keeps a handle on the paused player, because after the noise mediaPlayer is expected to
        // point at a new one.
        val paused = activity.mediaPlayer
        passSeconds(60) // the noise's player replaces the paused one, which is released
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).state)
    }

    @Test
    fun vibrationPulsesEverySecondWhilePermittedAndStopsWhenOff() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // The grant comes before the switch turns on, so turning vibra on needs no permission
        // request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.VIBRATE)
        settings(R.id.vibra)
        assertTrue(vibrator.isVibrating)
        assertEquals(500L, vibrator.milliseconds)
        settings(R.id.mute) // vibration stays on, and still pulses 500 ms in every second
        // Twenty 100 ms steps span two one-second periods, and a 500 ms pulse covers five samples
        // in each, so ten of the twenty read as vibrating.
        assertEquals(10, (1..20).count { passMillis(100); vibrator.isVibrating })
        settings(R.id.vibra)
        // With vibra off, no sample in two seconds finds a pulse.
        assertEquals(0, (1..20).count { passMillis(100); vibrator.isVibrating })
        settings(R.id.vibra)
        // Moves half a second into the pulse cycle before recreating.
        passMillis(500)
        activity.recreate() // a turned device: only the new screen pulses
        // Still ten of twenty, not more: pulses left running by the destroyed activity would
        // overlap the new ones and raise the count.
        assertEquals(10, (1..20).count { passMillis(100); vibrator.isVibrating })
    }

    @Test
    fun vibrationAsksForThePermissionAndToastsOnRefusal() {
        // Without a grant, turning vibra on makes MainActivity request VIBRATE.
        settings(R.id.vibra)
        assertEquals(Manifest.permission.VIBRATE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The test answers the request itself, first with a refusal, which must show the toast.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.VIBRATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Vibration permission denied", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).grantPermissions(Manifest.permission.VIBRATE)
        // The grant is recorded in the shadow before the granted answer, and the zero idle then
        // runs what MainActivity posted in response.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.VIBRATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        passSeconds(0)
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun autoChangeCyclesTheCatsEveryMinuteUntilTurnedOff() {
        passSeconds(10) // away from the noise's minute
        // Turning auto change on moves to the next cat at once: SecondFragment with its own purr.
        settings(R.id.autochange)
        assertTrue(visibleFragment(activity) is SecondFragment)
        assertEquals(source(R.raw.cat_purring_27823), shadowOf(activity.mediaPlayer).dataSource)
        // Each further minute steps to the next cat, and after ThirdFragment the cycle wraps round
        // to FirstFragment.
        passSeconds(60)
        assertTrue(visibleFragment(activity) is ThirdFragment)
        assertEquals(source(R.raw.cat_purring_40415), shadowOf(activity.mediaPlayer).dataSource)
        passSeconds(60)
        assertTrue(visibleFragment(activity) is FirstFragment)
        // Turning it off again keeps the current cat through the next minute.
        settings(R.id.autochange)
        passSeconds(60)
        assertTrue(visibleFragment(activity) is FirstFragment)
    }
}
