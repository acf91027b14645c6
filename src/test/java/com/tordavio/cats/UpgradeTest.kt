/*
 * Robolectric tests of the upgrade screen and of buying, where the billing classes answer from
 * StandInStore. openUpgrade and goUp click the menu item or the Up button and then idle the looper
 * so navigation settles. upgraded reads the upgrade_key flag from AppCatsPrefs.
 * StandInStore.purchases is a process-wide object that outlives each test, so it is emptied after
 * every one to keep the tests apart.
 */
package com.tordavio.cats

import android.content.Context
import android.widget.TextView
import androidx.navigation.findNavController
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.tordavio.cats.StartApp.Companion.launch
import com.tordavio.cats.StartApp.Companion.passSeconds
import com.tordavio.cats.StartApp.Companion.visibleFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    @After
    fun emptyStore() = StandInStore.purchases.clear()

    private fun openUpgrade(activity: MainActivity): UpgradeFragment {
        shadowOf(activity).clickMenuItem(R.id.action_upgrade)
        passSeconds(0)
        // The cast fails if the click did not navigate to the upgrade screen.
        return visibleFragment(activity) as UpgradeFragment
    }

    private fun goUp(activity: MainActivity) {
        shadowOf(activity).clickMenuItem(android.R.id.home)
        passSeconds(0)
    }

    private fun prefs(activity: MainActivity) = activity.getSharedPreferences("AppCatsPrefs", Context.MODE_PRIVATE)

    private fun upgraded(activity: MainActivity) = prefs(activity).getBoolean("upgrade_key", false)

    @Test
    fun upgradeScreenShowsTheStoreDetailsFromEachCatAndUpGoesBack() {
        val activity = launch() as MainActivity
        for (cat in listOf(R.id.FirstFragment, R.id.SecondFragment, R.id.ThirdFragment)) {
            // The first cat is already the start screen; the others are reached through the nav
            // controller.
            if (cat != R.id.FirstFragment) activity.findNavController(R.id.nav_host_fragment_content_main).navigate(cat)
            passSeconds(0)
            val view = openUpgrade(activity).requireView()
            assertEquals("Cats Pro", view.findViewById<TextView>(R.id.upgradeTitle).text.toString())
            assertEquals("No more tram noise between the purrs", view.findViewById<TextView>(R.id.upgradeDescription).text.toString())
            // The expected text is the catalogue's price and currency code joined by a space.
            assertEquals("1.99 EUR", view.findViewById<TextView>(R.id.upgradePrice).text.toString())
            assertEquals("Buy", view.findViewById<TextView>(R.id.buy).text.toString())
            goUp(activity)
            // Up must return to the cat it came from, not to the start screen.
            assertEquals(cat, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination!!.id)
        }
    }

    @Test
    fun buyingUpgradesOnlyWithAPurchaseInTheStoreAndStopsTheNoise() {
        val activity = launch() as MainActivity
        // The store holds no purchase yet, so the buy click gets a cancel and nothing is stored.
        openUpgrade(activity).requireView().findViewById<TextView>(R.id.buy).performClick()
        assertFalse(upgraded(activity))
        passSeconds(60) // the noise waits while the upgrade screen shows, then comes
        goUp(activity)
        passSeconds(60)
        // After a minute back on the cat, the noise shows, so without the upgrade it still comes.
        assertTrue(visibleFragment(activity) is NoiseFragment)
        // Lets the 2.9 s noise clip end before buying.
        passSeconds(3)
        // Its product id matches the catalogue entry, so the buy flow reports it as bought.
        val purchase = Purchase(listOf("shut.cats.pro"), Purchase.PurchaseState.PURCHASED)
        StandInStore.purchases.add(purchase)
        openUpgrade(activity).requireView().findViewById<TextView>(R.id.buy).performClick()
        // The flag is already stored right after the click, since the billing classes answer
        // before performClick returns.
        assertTrue(upgraded(activity))
        goUp(activity)
        // Two full minutes with the cat still showing means the noise no longer comes.
        passSeconds(120)
        assertTrue(visibleFragment(activity) is FirstFragment)
        // a new start finds the stored key alone, or else the purchase in the store alone
        for (keyStored in listOf(true, false)) {
            // The store is emptied every round, and only the round without the key puts the
            // purchase back.
            StandInStore.purchases.clear()
            if (!keyStored) {
                // commit writes synchronously, so the prefs are empty before the new launch reads
                // them.
                prefs(activity).edit().clear().commit()
                StandInStore.purchases.add(purchase)
            }
            // The restarted activity shares the test's application, and so the same prefs file,
            // with the first one.
            val restarted = launch() as MainActivity
            // 61 seconds pass the first noise minute, so the cat still showing proves the new
            // start found the upgrade.
            passSeconds(61)
            assertTrue(visibleFragment(restarted) is FirstFragment)
            // In the store-only round the key must have been written back from the queried
            // purchase.
            assertTrue(upgraded(restarted))
        }
    }
}
