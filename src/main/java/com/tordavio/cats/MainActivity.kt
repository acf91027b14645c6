/*
 * Hosts the cat screens in a navigation host and drives timed behaviour around them: sound
 * playback, periodic vibration, automatic cycling through the three cat screens and, until the app
 * is upgraded, a recurring noise screen. A purchase through the billing client marks the app as
 * upgraded; the flag is stored in the "AppCatsPrefs" preferences and stops the noise loop.
 * Settings are read from the same preferences at startup and again when the settings activity
 * returns RESULT_OK. activateSettingsAction applies them by starting or stopping the vibration and
 * auto-change runnables. All three handlers post to the main looper, so these runnables run on the
 * main thread.
 */
package com.tordavio.cats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams
import com.tordavio.cats.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private lateinit var vibrator: Vibrator
    private lateinit var settingsActivityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Public and lateinit because no sound may have been played yet, so every use checks
     * isInitialized first.
     */
    lateinit var mediaPlayer: MediaPlayer

    /**
     * Cached copy of the stored upgrade flag. readUpgradeState and writeUpgradeStateTrue set it,
     * and runStrassenbahn reads it before rescheduling itself.
     */
    private var isUpdated = false

    /**
     * 60000 ms is one minute: the wait before the noise screen appears, and the interval between
     * auto-change steps; delayNoise is how long the noise screen stays before runStrassenbahn
     * navigates back.
     */
    val delayPurring = 60000L
    val delayNoise = 3000L
    /**
     * Each pulse lasts 500 ms and vibrationRunnable reposts after twice that, giving 500 ms on and
     * 500 ms off in every 1000 ms cycle.
     */
    val vibrateDuration = 500L //milli seconds

    /**
     * Guard flags so the start functions never post a second copy of their runnable and the stop
     * functions act only while their loop is running.
     */
    private var isVibrating = false
    private var isAutoChange = false

    /**
     * Raw sound resources chosen by the index passed to playSound: 1 to 3 for these, 4 for
     * soundnoise.
     */
    private var sound1 = R.raw.cat_purrs_151076
    private var sound2 = R.raw.cat_purring_27823
    private var sound3 = R.raw.cat_purring_40415
    private var soundnoise = R.raw.noise_three_secounds

    /**
     * Remembers which cat screen opened the noise screen, so runStrassenbahn can navigate back to
     * that same screen afterwards.
     */
    var callBackFragment: Fragment? = null

    /**
     * Each loop has its own handler on the main looper; removeCallbacks removes only the given
     * runnable, so stopping one loop leaves the others scheduled.
     */
    private var handler = Handler(Looper.getMainLooper())
    private val autoChangeHandler = Handler(Looper.getMainLooper())
    private val vibratorHandler = Handler(Looper.getMainLooper())

    /**
     * In-memory copies of the preference keys "vibra", "autochange" and "mute", refreshed by
     * readSettings.
     */
    private var settingsVibra = false
    private var settingAutochange = false
    private var settingMute = false

    private var mainActivity: MainActivity? = null

    private val TAG = "MainActivity"

    /**
     * upgradeKey is the preference key for the upgrade flag; updateProductID is both the product
     * queried for sale and the id matched in purchases.
     */
    private val upgradeKey: String = "upgrade_key"
    private lateinit var billingClient: BillingClient
    private val updateProductID = "shut.cats.pro"
    /**
     * Request code that onRequestPermissionsResult matches to recognise the VIBRATE permission
     * answer.
     */
    private val vibratePermissionRequestCode = 1

    /**
     * Stops and releases any existing player before creating a new one, so at most one sound plays
     * at a time. Index 1 to 3 loops a purr sound, 4 plays the noise once, and any other value
     * stops the current sound without starting another.
     */
    fun playSound(sound: Int) {
        if (::mediaPlayer.isInitialized) {
            mediaPlayer.stop()
            mediaPlayer.release()
        }

        val soundResId = when (sound) {
            1 -> sound1
            2 -> sound2
            3 -> sound3
            4 -> soundnoise
            else -> null
        }

        if (soundResId != null) {
            mediaPlayer = MediaPlayer.create(this, soundResId).apply {
                if (sound != 4) isLooping = true // Loop for all purr sounds
                start()
            }
        }
    }

    /**
     * Reads the stored flag with false as the default, refreshes the isUpdated cache and returns
     * it, so a fresh install counts as not upgraded.
     */
    fun readUpgradeState(): Boolean {
        val sharedPreferences = getSharedPreferences("AppCatsPrefs", MODE_PRIVATE)
        isUpdated = sharedPreferences.getBoolean(upgradeKey, false)
        return isUpdated
    }
    /**
     * Stores true with apply, which writes asynchronously. It also removes any pending
     * runStrassenbahn and sets the cache, so no further noise cycle is scheduled.
     */
    private fun writeUpgradeStateTrue() {
        val sharedPreferences = getSharedPreferences("AppCatsPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(upgradeKey, true)
        editor.apply()
        handler.removeCallbacks(runStrassenbahn)
        isUpdated = true
    }

    /**
     * The upgrade state is read before billing starts and before the noise loop is scheduled. The
     * binding must be inflated and set as content before findNavController, because the nav host
     * lives in that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readUpgradeState()
        initPayment()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Builds the app bar setup from the graph, so only the start destination is top level.
        // There is no drawer layout, and the fallback returns false when the controller cannot
        // navigate up.
        appBarConfiguration =
            AppBarConfiguration.Builder(navController.graph).setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }.build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        // Only a user who has not upgraded gets the first noise cycle, one minute after launch.
        if (!isUpdated) {
            handler.postDelayed(runStrassenbahn, delayPurring)
        }
        mainActivity = this
        // registerForActivityResult has to be called while the activity is being created. Settings
        // are re-read only when the settings screen returns RESULT_OK.
        settingsActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Handle the result
                readSettings()
            }
        }
        //set up default Settings
        readSettings()
    }

    /**
     * Registers purchasesUpdatedListener for purchases made through the flow and enables pending
     * purchases. Once the connection succeeds, upgradeProdDone re-checks purchases the user
     * already owns, so an upgrade made earlier is restored on launch. A disconnect is ignored and
     * no reconnect is attempted.
     */
    private fun initPayment() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    upgradeProdDone(billingClient)
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }
    /**
     * Looks up the product as an in-app item and, if the query succeeds and the product is found,
     * opens the purchase screen over this activity. The purchase outcome is delivered to
     * purchasesUpdatedListener, not to this method's return value.
     */
    private fun doPayment(): Boolean {
        var ret_value = false

        if (billingClient.isReady) {
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(updateProductID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            val productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            billingClient.queryProductDetailsAsync(productDetailsParams) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // If the store returns no entry with this id, no purchase flow is launched.
                    val productDetails = productDetailsList.find { it.productId == updateProductID }
                    productDetails?.let {
                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(it)
                                .build()
                        )
                        val flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                        val result = billingClient.launchBillingFlow(this, flowParams)
                        if (result.responseCode == BillingClient.BillingResponseCode.OK)
                            ret_value = true
                    }
                }
            }
        }
        return ret_value
    }
    /**
     * Fills the upgrade screen's title, description and price labels from the older SkuDetails
     * query, but only when exactly one item comes back. For example, price "€1.99" and currency
     * code "EUR" are shown as "€1.99 EUR". The labels are looked up in the activity when the
     * callback runs.
     */
    fun doPreparePayment(){
        if (billingClient.isReady) {
            val skuDetailsParamsList = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(updateProductID))
                .setType(BillingClient.SkuType.INAPP)
                .build()

            billingClient.querySkuDetailsAsync(skuDetailsParamsList) { billingResult, skuDetailsList ->
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && skuDetailsList.size == 1) {
                    val skuDetails = skuDetailsList[0]
                    val labelUpgradeTitle: TextView = findViewById(R.id.upgradeTitle)
                    val labelUpgradeDescription: TextView = findViewById(R.id.upgradeDescription)
                    val labelUpgradePrice: TextView = findViewById(R.id.upgradePrice)

                    labelUpgradeTitle.text = skuDetails.title
                    labelUpgradeDescription.text = skuDetails.description
                    val price = skuDetails.price + " " + skuDetails.priceCurrencyCode
                    labelUpgradePrice.text = price

                }
            }
        }
    }
    /**
     * Asks for the in-app purchases already owned. Only a purchase in the PURCHASED state that
     * contains the product id marks the upgrade; pending ones do not. Called after billing setup
     * succeeds.
     */
    fun upgradeProdDone(billingClient: BillingClient){
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP){billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchasesList) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && purchase.products.contains(updateProductID)) {
                        writeUpgradeStateTrue()
                    }
                }
            }
        }
    }
    /**
     * Receives the results of purchase flows. A non-OK result, such as a cancelled purchase, or a
     * null list changes nothing; otherwise the same PURCHASED-and-product check as upgradeProdDone
     * applies.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && purchase.products.contains(updateProductID)) {
                        writeUpgradeStateTrue()
                    }
                }
            }
        }

    /**
     * Entry point for starting the purchase; the Boolean from doPayment is not used.
     */
    fun doUpgrade() {
        doPayment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Settings are opened through the result launcher so that returning with RESULT_OK re-applies
     * them. For the upgrade item only the first child fragment of the nav host is inspected, and
     * the navigation action is chosen by its type. Any other screen type navigates nowhere, but
     * the item still counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Create a new Intent with the source and target activities
            val intent = Intent(this, SettingsActivity::class.java)
            // Start the new activity
            settingsActivityResultLauncher.launch(intent)


            return true

        } else if(id == R.id.action_upgrade) {
            // navigate from the current fragment to the upgrade screen
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            val fragments = navHostFragment!!.childFragmentManager.fragments
            val fragment = fragments[0]
            if (fragment is FirstFragment)
                fragment.findNavController().navigate(R.id.action_FirstFragment_to_UpgradeFragment)
            else if (fragment is SecondFragment)
                fragment.findNavController().navigate(R.id.action_SecondFragment_to_UpgradeFragment)
            else if (fragment is ThirdFragment)
                fragment.findNavController().navigate(R.id.action_ThirdFragment_to_UpgradeFragment)

            return true
        }

        return  super.onOptionsItemSelected(item)
    }

    /**
     * Noise loop. On a cat screen it records the screen, opens NoiseFragment and runs again after
     * 3 s. On NoiseFragment it returns to the recorded screen and, if not upgraded, runs again
     * after 60 s. On any other visible screen it retries after 60 s. Trace from launch: at 60 s
     * FirstFragment goes to noise, at 63 s it returns, and at 123 s the noise screen appears
     * again.
     */
    private val runStrassenbahn = object : Runnable {
        override fun run() {
            // get the fragment manager and find the top fragment in the back stack
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            // Make sure the main fragment is loaded
            if (navHostFragment != null) {
                // If the nav host is missing or has no child fragments, nothing is reposted and
                // the loop ends until onCreate schedules it again.
                val nestedFragManager = navHostFragment.childFragmentManager
                if (nestedFragManager.fragments.isNotEmpty()) {

                    for (fragment: Fragment? in nestedFragManager.fragments) {
                        if (fragment != null && fragment.isVisible) {
                            // Perform actions based on the current fragment
                            if (fragment is FirstFragment) {
                                //remember the current Fragment for the callback
                                callBackFragment = fragment
                                fragment.findNavController()
                                    .navigate(R.id.action_FirstFragment_to_NoiseFragment)
                                // The 3-second step reposts without checking isUpdated, so an open
                                // noise screen is always closed again; the upgrade check happens
                                // at the return step.
                                handler.postDelayed(this, delayNoise)
                            } else if (fragment is SecondFragment) {
                                //remember the current Fragment for the callback
                                callBackFragment = fragment
                                fragment.findNavController()
                                    .navigate(R.id.action_SecondFragment_to_NoiseFragment)
                                handler.postDelayed(this, delayNoise)
                            } else if (fragment is ThirdFragment) {
                                //remember the current Fragment for the callback
                                callBackFragment = fragment
                                fragment.findNavController()
                                    .navigate(R.id.action_ThirdFragment_to_NoiseFragment)
                                handler.postDelayed(this, delayNoise)
                            } else if (fragment is NoiseFragment) {

                                //answer back to fragment
                                if (callBackFragment is FirstFragment) {
                                    (callBackFragment as FirstFragment).findNavController()
                                        .navigate(R.id.action_NoiseFragment_to_FirstFragment)
                                } else if (callBackFragment is SecondFragment)
                                    (callBackFragment as SecondFragment).findNavController()
                                        .navigate(R.id.action_NoiseFragment_to_SecondFragment)
                                else if (callBackFragment is ThirdFragment)
                                    (callBackFragment as ThirdFragment).findNavController()
                                        .navigate(R.id.action_NoiseFragment_to_ThirdFragment)

                                if (!isUpdated) { //loop back as long as no upgrade is done
                                    handler.postDelayed(this, delayPurring)
                                }
                            } else if (!isUpdated) { // another screen: the noise comes a minute later
                                handler.postDelayed(this, delayPurring)
                            }
                        }
                    }
                }
            }



        }
    }

    /**
     * Up navigation goes to the nav controller with the same app bar setup; if that cannot
     * navigate, the default activity handling is used.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Removes all pending runnables so none runs against a destroyed activity, then releases the
     * player. Vibration is stopped only while isVibrating, because vibrator is assigned only once
     * vibration has been enabled.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runStrassenbahn)
        stopAutoChange()
        if (isVibrating) stopVibration()
        if (::mediaPlayer.isInitialized) {
            mediaPlayer.release()
        }
    }

    //Menu Settings
    private fun readSettings() {
        // All three settings default to false when the keys are absent, so a fresh install is
        // unmuted, without vibration and without auto-change.
        val sharedPreferences = getSharedPreferences("AppCatsPrefs", MODE_PRIVATE)
        settingAutochange = sharedPreferences.getBoolean("autochange", false)
        settingMute = sharedPreferences.getBoolean("mute", false)
        settingsVibra = sharedPreferences.getBoolean("vibra", false)

        activateSettingsAction()
    }
    /**
     * Applies the current setting flags. It can be called repeatedly because the start and stop
     * functions check their running flags first.
     */
    private fun activateSettingsAction(){
        // Mute setting
        if (settingMute) {
            // Mute pauses the current player and unmute resumes it; with no player created yet,
            // mute has no effect.
            if (::mediaPlayer.isInitialized) mediaPlayer.pause()
        } else {
            if (::mediaPlayer.isInitialized) mediaPlayer.start()
        }


        // Vibration setting
        if (settingsVibra) {
            // The vibrator is fetched here, before any vibration starts. isVibrating only becomes
            // true after this line, which is what stopVibration relies on.
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                    startVibration()
                } else {
                    // Without the permission, vibration is not started here; the permission answer
                    // re-enters through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.VIBRATE), vibratePermissionRequestCode)
                }
            }
        } else {
            if (isVibrating) {
                stopVibration()
            }
        }
        //Autochange setting
        if (settingAutochange) {
            startAutoChange()
        } else {
            stopAutoChange()
        }
    }
    /**
     * A granted VIBRATE request re-runs activateSettingsAction, which also re-applies mute and
     * auto-change. That is harmless because those steps check their running flags first. A denial
     * only shows a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == vibratePermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activateSettingsAction()
            } else {
                // Permission denied
                Toast.makeText(this, "Vibration permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts immediately, so the first pulse starts at once; the flag blocks a second copy of the
     * loop.
     */
    private fun startVibration() {
        if (isVibrating) return
        isVibrating = true
        vibratorHandler.post(vibrationRunnable)
    }

    /**
     * Clears the flag first and removes the pending post, and cancel stops a pulse already in
     * progress.
     */
    private fun stopVibration() {
        isVibrating = false
        vibratorHandler.removeCallbacks(vibrationRunnable)
        vibrator.cancel()
    }

    /**
     * Checks the flag on every run, so clearing isVibrating ends the loop even if one post was
     * already queued.
     */
    private val vibrationRunnable = object : Runnable {
        override fun run() {
            if (isVibrating) {
                doVibrate()
                vibratorHandler.postDelayed(this, vibrateDuration*2)
            }
        }
    }

    private fun doVibrate() {
        vibrator.vibrate(vibrateDuration)
    }

    /**
     * Auto-change loop: every visible cat screen moves to the next one (First to Second, Second to
     * Third, Third to First). Other screens are left alone, but the loop still reposts after 60 s.
     * Only stopAutoChange removes it.
     */
    private val runnableAutoChange = object : Runnable {
        override fun run() {
            // change fragment in all three fragments
            // get the fragment manager and find the top fragment in the back stack
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            // Make sure the main fragment is loaded
            if (navHostFragment != null) {
                val nestedFragManager = navHostFragment.childFragmentManager
                if (nestedFragManager.fragments.isNotEmpty()) {

                    for (fragment: Fragment? in nestedFragManager.fragments) {
                        if (fragment != null && fragment.isVisible) {
                            // Perform actions based on the current fragment
                            if (fragment is FirstFragment) {
                                fragment.findNavController()
                                    .navigate(R.id.action_FirstFragment_to_SecondFragment)
                            } else if (fragment is SecondFragment) {
                                fragment.findNavController()
                                    .navigate(R.id.action_SecondFragment_to_ThirdFragment)
                            } else if (fragment is ThirdFragment) {
                                fragment.findNavController()
                                    .navigate(R.id.action_ThirdFragment_to_FirstFragment)
                            }
                        }
                    }
                }
            }
            autoChangeHandler.postDelayed(this, delayPurring) // Adjust the delay as needed
        }
    }

    /**
     * Uses post rather than postDelayed, so enabling the setting advances the screen immediately
     * and then every minute.
     */
    private fun startAutoChange() {
        if(!isAutoChange) {
            isAutoChange = true
            autoChangeHandler.post(runnableAutoChange)
        }
    }

    /**
     * Does nothing when the loop is not running, which lets onDestroy and activateSettingsAction
     * call it unconditionally.
     */
    private fun stopAutoChange() {
        if (isAutoChange) {
            isAutoChange = false
            autoChangeHandler.removeCallbacks(runnableAutoChange)
        }
    }

}
