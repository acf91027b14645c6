/*
 * Robolectric tests of the start screen and of the noise that interrupts it. Both start the
 * manifest's launcher activity through StartApp.launch. The first checks the state right after
 * start: FirstFragment, its title, a looping player and both menu items. The second drives the
 * main looper's clock with passSeconds to show the noise taking over at the sixtieth second and
 * the same cat returning once the noise clip ends.
 */
package com.tordavio.cats

import androidx.appcompat.widget.Toolbar
import com.tordavio.cats.StartApp.Companion.launch
import com.tordavio.cats.StartApp.Companion.passSeconds
import com.tordavio.cats.StartApp.Companion.source
import com.tordavio.cats.StartApp.Companion.visibleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE

@RunWith(RobolectricTestRunner::class)
class CatScreensTest {
    @Test
    fun startShowsFirstCatWithLoopingPurrAndMenu() {
        val activity = launch() as MainActivity
        assertTrue(visibleFragment(activity) is FirstFragment)
        assertEquals("First cat", activity.supportActionBar!!.title.toString())
        assertTrue(activity.mediaPlayer.isPlaying && activity.mediaPlayer.isLooping)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("Settings", menu.findItem(R.id.action_settings).title.toString())
        assertEquals("Upgrade", menu.findItem(R.id.action_upgrade).title.toString())
    }

    @Test
    fun noiseInterruptsEveryMinuteAndTheSameCatComesBack() {
        val activity = launch() as MainActivity
        // At 59 s the cat still shows, so the switch falls exactly on the 60th second.
        passSeconds(59)
        assertTrue(visibleFragment(activity) is FirstFragment)
        passSeconds(1)
        assertTrue(visibleFragment(activity) is NoiseFragment)
        assertTrue(activity.mediaPlayer.isPlaying && !activity.mediaPlayer.isLooping)
        assertEquals(source(R.raw.noise_three_secounds), shadowOf(activity.mediaPlayer).dataSource)
        shadowOf(activity.mediaPlayer).invalidStateBehavior = EMULATE // a call in a wrong state throws, as on a device
        // StartApp registers the noise clip as 2900 ms, so three seconds cover its end and the
        // return to the cat.
        passSeconds(3)
        assertTrue(visibleFragment(activity) is FirstFragment)
        // With EMULATE on, getting here shows the player was taken through its states in an order
        // a device accepts while it changed back to the purr.
        assertEquals(source(R.raw.cat_purrs_151076), shadowOf(activity.mediaPlayer).dataSource)
        assertTrue(activity.mediaPlayer.isPlaying)
        passSeconds(60)
        assertTrue(visibleFragment(activity) is NoiseFragment)
    }
}
