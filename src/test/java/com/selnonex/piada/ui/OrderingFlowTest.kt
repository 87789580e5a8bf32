package com.selnonex.piada.ui

import android.widget.TextView
import com.selnonex.piada.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Ordering tab from the app's start: a restaurant, its menu, an item, the bag and checkout. */
@RunWith(RobolectricTestRunner::class)
class OrderingFlowTest {
    private lateinit var app: AppDriver

    @Before
    fun start() {
        AppDriver.freshProcess()
        app = AppDriver()
    }

    private fun text(id: String) = (app.find(id) as TextView).text.toString()

    /** A new order at Short North with a Pasta Bowl in the bag. */
    private fun pastaBowlInTheBag() {
        app.tab("ordering")
        while (app.findOrNull("Later") != null) app.tap("Later")
        app.tap("menu_btn2")
        app.untilShown("Short North")
        app.tap("order_btn")
        app.until("the menu") { app.findOrNull("cardBackground") != null }
        app.tap("cardBackground")
        app.untilShown("Pasta Bowl")
        app.tap("Pasta Bowl")
        app.until("the item") { app.findOrNull("add_to_cart_btn") != null }
        app.tap("add_to_cart_btn")
        app.until("the bag count") { app.findOrNull("toolbar_bag_count")?.let { (it as TextView).text } == "1" }
    }

    @Test
    fun newOrderChoosesARestaurantAndAddsAnItemToTheBag() {
        pastaBowlInTheBag()
        app.tap("toolbar_bag_btn")
        app.untilShown("Pasta Bowl")
        app.untilShown("$9.45")
    }

    @Test
    fun signedOutCheckoutAsksForAUserThenLogsInToTheTotals() {
        pastaBowlInTheBag()
        app.tap("toolbar_bag_btn")
        app.tap("checkout_btn")
        app.untilShown("How would you like to continue?")
        app.tap("login_btn")
        app.type("emailAddress", "test@example.com")
        app.type("password", "password1")
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total") != null }
        assertEquals("$9.45", text("checkout_subtotal"))
        assertEquals("$10.14", text("checkout_total"))
    }
}
