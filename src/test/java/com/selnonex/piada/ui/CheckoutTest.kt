package com.selnonex.piada.ui

import android.widget.TextView
import com.selnonex.piada.AppDriver
import com.selnonex.piada.data.DataProviderSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** Checkout to confirmation: payment, handoff, tip, promo and rewards, placing the order. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private lateinit var app: AppDriver

    @Before
    fun start() {
        AppDriver.freshProcess()
        app = AppDriver()
    }

    private fun text(id: String) = (app.find(id) as TextView).text.toString()

    /** A Pasta Bowl from Short North in the bag, then checkout as a guest or as the seeded user. */
    private fun checkout(guest: Boolean) {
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
        app.tap("toolbar_bag_btn")
        app.tap("checkout_btn")
        if (guest) {
            app.tap("guest_btn")
            app.type("guest_first_name", "Ann")
            app.type("guest_last_name", "Lee")
            app.type("emailaddress", "ann@example.com")
            app.type("guest_contactnumber", "6145550123")
        } else {
            app.tap("login_btn")
            app.type("emailAddress", "test@example.com")
            app.type("password", "password1")
        }
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total")?.let { (it as TextView).text } == "$10.14" }
    }

    private fun dismissErrors() { while (app.findOrNull("Ok") != null) app.tap("Ok") }

    @Test
    fun guestPaysInStorePlacesTheOrderAndGoesHome() {
        checkout(guest = true)
        app.tap("payment_row")
        app.untilShown("Pay in store")
        dismissErrors()
        app.tap("Pay in store")
        app.tap("checkout_btn")
        app.until("the payment at checkout") { app.findOrNull("row_amount") != null }
        assertEquals("Pay in store", text("row_text"))
        app.tap("place_order")
        app.until("the confirmation") { app.findOrNull("text_ordering_confirmation_text") != null }
        assertTrue(text("text_ordering_confirmation_text").contains("ready for Counter Pick Up"))
        app.tap("home_btn")
        app.untilShown("Start a New Order")
        assertNull(app.findOrNull("Pay in store"))
    }

    @Test
    fun newCardRefusesAWrongNumberThenCardAndGiftCardPayAndTheOrderShowsInHistory() {
        checkout(guest = false)
        app.tap("payment_row")
        app.untilShown("New credit card")
        app.tap("New credit card")
        app.type("cc_name", "Test User")
        app.type("cc_number", "4111111111111112")
        app.type("cc_expiration", "12/30")
        app.type("cc_cvv", "123")
        app.type("cc_zip", "43215")
        app.type("edit_amount", "5.00")
        app.tap("checkout_btn")
        app.untilShown("Please enter a valid credit card number")
        app.type("cc_number", "4111111111111111")
        app.tap("checkout_btn")
        app.untilShown("Balance Due - $5.14")
        app.tap("•••• •••• •••• 0011")
        app.tap("checkout_btn")
        app.untilShown("Visa x-1111")
        app.tap("place_order")
        app.until("the confirmation") { app.findOrNull("text_ordering_confirmation_text") != null }
        app.tap("home_btn")
        app.untilShown("Recent Counter Pickup Order")
        app.untilShown("Re-Order - $10.14")
        app.tab("account")
        app.untilShown("Order History")
        app.tap("Order History")
        app.untilShown("Short North")
    }

    @Test
    fun savedCardAndGiftCardAreDeletedFromTheAccount() {
        checkout(guest = false)
        app.tap("payment_row")
        app.untilShown("•••• •••• •••• 1111")
        for (card in listOf("•••• •••• •••• 1111", "•••• •••• •••• 0011")) {
            app.tap("remove_account_btn")
            app.tap("Remove")
            app.until("$card gone") { app.findOrNull(card) == null }
        }
    }
}
