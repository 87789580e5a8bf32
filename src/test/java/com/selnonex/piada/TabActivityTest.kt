package com.selnonex.piada

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.AppDatabase
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.SingletonHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TabActivityTest {
    @Before
    fun freshSingletons() {
        // DataProviderSingleton and AppDatabase keep one instance per JVM; each test has a new app
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, null)
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, { c: android.content.Context -> DataProviderSingleton(c) })
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        BackendServer.start()
        BackendServer.reset()
        // Ordering's endless heart bounce would keep an idling looper busy; frames run only as the clock moves
        ShadowChoreographer.setPaused(true)
    }

    private fun AppDriver.until(what: String, ok: () -> Boolean) {
        repeat(150) { if (ok()) return; ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); waitFor(50) }
        error("timed out waiting for $what:\n${screen()}")
    }

    private fun AppDriver.destination() =
        (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController.currentDestination?.id

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Taps once the single-click guard (1.5 s from clock 0) has passed. */
    private fun AppDriver.tapLater(target: String) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        tap(target)
    }

    @Test
    fun bagButtonShowsBasketCountOpensReviewBag_andCheckoutHelpOpensBrowser() {
        val app = AppDriver()
        val dps = DataProviderSingleton.getInstance(app.activity)
        // a signed-in user left an open basket with two sides at Downtown
        dps.logIn("test@example.com", "password1", {}, {})
        app.until("sign-in") { dps.getCurrentUser() != null }
        var created = false
        dps.getLocationById("101", { r -> dps.setRestaurant(r, true) { dps.createBasket(r.id) { created = true } } }, {})
        app.until("basket") { created }
        val side = Gson().fromJson("""{"id":"2001","name":"Side"}""", MenuItem::class.java)
        dps.addMenuItem(side, 2, null, "", {}, { println("add failed: $it") })
        app.until("item") { dps.getBasketCount() == 2 }

        app.tab("ordering")
        app.tapLater("menu_btn2")
        app.until("continue prompt") { dialog()?.isShowing == true }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.until("menu") { app.destination() == R.id.orderingMenuCategories }
        app.until("bag count") { app.activity.findViewById<View>(R.id.toolbar_bag_count_wrapper).isShown }
        assertEquals("2", app.activity.findViewById<android.widget.TextView>(R.id.toolbar_bag_count).text.toString())

        app.tapLater("toolbar_bag_btn")
        app.until("review bag") { app.destination() == R.id.orderingReviewBag }
        app.tapLater("checkout_btn")
        app.until("checkout") { app.destination() == R.id.orderingCheckout }
        app.tapLater("toolbar_help_btn")
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.example/help/checkout?app=true&basket=" + dps.getCurrentBasket()!!.id, browser.dataString)
    }
}
