/*
 * Drives the tab activity through AppDriver against the backend replacement and checks what a user
 * meets. The tests cover the bag button's count and its path to review bag, checkout and the help
 * page, tab switching and back, the error dialog, snackbar and loader, and the location permission
 * flow with its notification channel and analytics. Each test starts from freshProcess, so
 * singletons and backend data from an earlier test don't carry over. Network answers arrive on
 * other threads, so each step waits with until before asserting.
 */
package com.selnonex.piada

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.MenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TabActivityTest {
    private val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    private val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION

    @Before
    fun freshSingletons() {
        AppDriver.freshProcess()
    }

    /**
     * Current destination id of the activity's primary NavHostFragment; null while its controller
     * has no current destination.
     */
    private fun AppDriver.destination() =
        (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController.currentDestination?.id

    /**
     * Latest dialog shown, or null if none was shown or it isn't an AlertDialog; it may already be
     * dismissed, so callers check isShowing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun bagButtonShowsBasketCountOpensReviewBag_andCheckoutHelpOpensBrowser() {
        val app = AppDriver()
        val dps = DataProviderSingleton.getInstance(app.activity)
        // a signed-in user left an open basket with two sides at Downtown
        dps.logIn("test@example.com", "password1", {}, {})
        app.until("sign-in") { dps.getCurrentUser() != null }
        var created = false
        // The basket is created only inside setRestaurant's callback, so it is opened at the
        // restaurant just chosen. created flips in createBasket's callback, and until polls it.
        dps.getLocationById("101", { r -> dps.setRestaurant(r, true) { dps.createBasket(r.id) { created = true } } }, {})
        app.until("basket") { created }
        val side = Gson().fromJson("""{"id":"2001","name":"Side"}""", MenuItem::class.java)
        dps.addMenuItem(side, 2, null, "", {}, { println("add failed: $it") })
        app.until("item") { dps.getBasketCount() == 2 }

        app.tab("ordering")
        app.tap("menu_btn2")
        app.until("continue prompt") { dialog()?.isShowing == true }
        // With a basket already open, tapping the menu button shows a dialog whose positive button
        // leads on to the menu categories.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.until("menu") { app.destination() == R.id.orderingMenuCategories }
        app.until("bag count") { app.activity.findViewById<View>(R.id.toolbar_bag_count_wrapper).isShown }
        // The count is read only once its wrapper is shown, and it must match the two added above.
        assertEquals("2", app.activity.findViewById<TextView>(R.id.toolbar_bag_count).text.toString())

        app.tap("toolbar_bag_btn")
        app.until("review bag") { app.destination() == R.id.orderingReviewBag }
        app.tap("checkout_btn")
        app.until("checkout") { app.destination() == R.id.orderingCheckout }
        app.tap("toolbar_help_btn")
        // The help button starts a view intent rather than navigating, so the intent is read from
        // the activity's started activities. Its URL ends with the current basket's id.
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.example/help/checkout?app=true&basket=" + dps.getCurrentBasket()!!.id, browser.dataString)
    }

    @Test
    fun secondRunOpensOrdering_tabsSwitchAndBackReturnsToTheFirstTab() {
        // Marked before AppDriver starts the activity, so the launch sees an earlier run and opens
        // on Ordering rather than Account.
        DataProviderSingleton.getInstance(RuntimeEnvironment.getApplication()).setUserHasRunBefore()
        val app = AppDriver()
        val nav = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(R.id.ordering, nav.selectedItemId)
        assertEquals(R.id.orderingScreen, app.destination())
        mapOf("wallet" to R.id.walletScreen, "rewards" to R.id.rewardsScreen,
            "pastaPortal" to R.id.pastaPortalScreen, "account" to R.id.accountWelcome).forEach { (tab, screen) ->
            app.tab(tab)
            // Each switch is awaited until its destination becomes current, since the navigation
            // settles only as the looper runs.
            app.until(tab) { app.destination() == screen }
        }
        // After four other tabs, a single back returns straight to Ordering rather than stepping
        // back through them.
        app.back()
        assertEquals(R.id.ordering, nav.selectedItemId)
        assertEquals(R.id.orderingScreen, app.destination())
    }

    @Test
    fun errorDialogSnackbarAndLoader() {
        val app = AppDriver()
        val a = app.activity
        val host = a.findViewById<View>(R.id.nav_host_container)
        a.popErrorDialog(host, "Store closed", "Try another location.")
        app.waitFor(100)
        val d = dialog()!!
        assertEquals("Try another location.", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Store closed", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.until("dialog closed by Ok") { !d.isShowing }

        a.popSnack("Card has been added.", true)
        app.until("snackbar") { app.texts().contains("Card has been added.") }

        val loader = a.findViewById<View>(R.id.parent_loading_spinner_wrapper)
        // false shows the loader and true hides it, as the asserts around these calls check.
        a.setLoader(host, false)
        assertEquals(View.VISIBLE, loader.visibility)
        // The shown loader must be its parent's last child so that it draws above the rest of the
        // content.
        assertEquals(loader, (loader.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) })
        a.setLoader(host, true)
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun grantedLocationSubscribesAtStart_withNotificationChannelAndAnalytics() {
        // Granted before the activity starts, so start-up subscribes to location without asking,
        // and no permission request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE)
        val app = AppDriver()
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertEquals(30000L, app.activity.locationRequest.interval)
        app.activity.locationCallback // set, or reading the lateinit throws

        val nm = app.activity.getSystemService(NotificationManager::class.java)
        val channel = nm.getNotificationChannel(app.activity.getString(R.string.default_notification_channel_id))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(app.activity.getString(R.string.default_notification_channel_name), channel.name)
        // Reads the private firebaseAnalytics field by reflection and expects the very instance
        // Firebase.analytics returns.
        assertSame(Firebase.analytics, TabActivity::class.java.getDeclaredField("firebaseAnalytics")
            .apply { isAccessible = true }.get(app.activity))
    }

    @Test
    fun locationPermissionAskedForFineAndCoarse_deniedToastThenGrantSubscribes() {
        val app = AppDriver()
        val a = app.activity
        val asked = shadowOf(a).lastRequestedPermission
        // With nothing granted, start-up asks for fine and coarse location together in one
        // request.
        assertEquals(listOf(FINE, COARSE), asked.requestedPermissions.toList())
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }

        // denied with a rationale to show: the denied toast
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(FINE, true)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        assertEquals(a.getString(R.string.permission_location_denied), ShadowToast.getTextOfLatestToast())

        // denied for good: the settings hint, shown once
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(FINE, false)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        assertEquals(a.getString(R.string.permission_location_never_ask_again), ShadowToast.getTextOfLatestToast())
        // Only two toasts in all: the denied one and a single settings hint, though the permanent
        // denial came twice.
        assertEquals(2, ShadowToast.shownToastCount())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE)
        // IntArray(2) is all zeros, which equals PERMISSION_GRANTED for both permissions, so this
        // result counts as a grant.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        assertEquals(30000L, a.locationRequest.interval)
        a.locationCallback // set, or reading the lateinit throws
    }
}
