package com.selnonex.piada.ui

import android.view.View
import android.widget.TextView
import com.selnonex.piada.R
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
        // A fresh process and a new driver before every test, so baskets and sign-ins do not carry
        // over.
        app = AppDriver()
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private fun text(id: String) = (app.find(id) as TextView).text.toString()

    /** Pasta Bowls from Short North (or another restaurant) in the bag, then checkout as a guest or as the seeded user. */
    private fun checkout(guest: Boolean, restaurant: String = "Short North", bowls: Int = 1, email: String = "test@example.com", inTheBag: () -> Unit = {}) {
        app.tab("ordering")
        // Clears every "Later" prompt, any number including none, before the menu button is
        // tapped.
        while (app.findOrNull("Later") != null) app.tap("Later")
        app.tap("menu_btn2")
        app.untilShown(restaurant)
        // Climbs from the restaurant's name to the nearest ancestor holding an order_btn and
        // clicks that one, so the button belongs to the same row as the name.
        generateSequence(app.find(restaurant)) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.order_btn) }.first().performClick()
        app.waitFor()
        app.until("the menu") { app.findOrNull("cardBackground") != null }
        app.tap("cardBackground")
        for (n in 1..bowls) {
            app.untilShown("Pasta Bowl")
            app.tap("Pasta Bowl")
            app.until("the item") { app.findOrNull("add_to_cart_btn") != null }
            app.tap("add_to_cart_btn")
            // Waits for the count to read n before adding the next bowl, so with bowls = 2 the
            // loop ends only when the bag shows 2.
            app.until("the bag count") { app.findOrNull("toolbar_bag_count")?.let { (it as TextView).text } == "$n" }
        }
        // The hook runs after the bowls are in but before the bag opens, so changes made from
        // outside reach checkout.
        inTheBag()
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
            app.type("emailAddress", email)
            app.type("password", "password1")
        }
        app.tap("continue_btn")
        // Checkout counts as ready once the total starts with "$", meaning the basket has been
        // priced.
        app.until("checkout totals") { app.findOrNull("checkout_total")?.let { (it as TextView).text }?.startsWith("$") == true }
    }

    /**
     * Taps Ok for as long as one is shown; with no dialog it does nothing.
     */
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
        // The confirmation must name the counter pickup handoff.
        assertTrue(text("text_ordering_confirmation_text").contains("ready for Counter Pick Up"))
        app.tap("home_btn")
        app.untilShown("Start a New Order")
        // Back on the ordering home, the payment choice is no longer on screen.
        assertNull(app.findOrNull("Pay in store"))
    }

    @Test
    fun newCardRefusesAWrongNumberThenCardAndGiftCardPayAndTheOrderShowsOnTheOrderingHome() {
        checkout(guest = false)
        app.tap("payment_row")
        app.untilShown("New credit card")
        app.tap("New credit card")
        app.type("cc_name", "Test User")
        app.type("cc_number", "4111111111111112")
        app.type("cc_expiration", "12/30")
        app.type("cc_cvv", "123")
        app.type("cc_zip", "43215")
        // Taking 5.00 from this card leaves 10.14 − 5.00 = $5.14 to pay, shown once the card is
        // accepted.
        app.type("edit_amount", "5.00")
        app.tap("checkout_btn")
        app.untilShown("Please enter a valid credit card number")
        // Only the number is retyped; the card's other fields and the amount stay as typed.
        app.type("cc_number", "4111111111111111")
        app.tap("checkout_btn")
        app.untilShown("Balance Due - $5.14")
        // The rest is paid with the saved card ending 0011.
        app.tap("•••• •••• •••• 0011")
        app.tap("checkout_btn")
        app.untilShown("Visa x-1111")
        app.tap("place_order")
        app.until("the confirmation") { app.findOrNull("text_ordering_confirmation_text") != null }
        app.tap("home_btn")
        app.untilShown("Recent Counter Pickup Order")
        // The re-order button carries the full order total, $10.14.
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
            // Each card's text must be gone before the next remove, so the second tap does not hit
            // a row that is still being removed.
            app.until("$card gone") { app.findOrNull(card) == null }
        }
    }

    @Test
    fun promoCodeIsRefusedWhenUnknownAppliedAndRemoved() {
        checkout(guest = false)
        app.tap("promo_row")
        app.type("promo_code", "NOPE")
        app.tap("Apply")
        app.untilShown("This code is not valid.")
        app.tap("Ok")
        app.tap("promo_row")
        app.type("promo_code", "TAKE10")
        app.tap("Apply")
        // TAKE10 must show $0.95 off the total.
        app.untilShown("- $0.95")
        app.tap("fee_remove")
        app.tap("Yes")
        app.until("the discount removed") { app.findOrNull("fee_remove") == null }
        // Removing the code restores the $10.14 total.
        assertEquals("$10.14", text("checkout_total"))
    }

    @Test
    fun handoffModeChangesToDineIn() {
        checkout(guest = false)
        app.tap("order_type_row")
        app.untilShown("Dine In")
        app.tap("Dine In")
        app.tap("checkout_btn")
        app.until("dine in at checkout") { app.findOrNull("order_type_text")?.let { (it as TextView).text } == "Dine In" }
        // The place-order button's label follows the handoff mode.
        assertEquals("Place Dine In Order", text("place_order"))
    }

    @Test
    fun rewardIsAppliedToTheBasketAndRemoved() {
        checkout(guest = false)
        app.tap("rewards_row")
        app.untilShown("Free Breadsticks")
        app.tap("Tap to use")
        // The reward brings the total from $10.14 to $6.43, $3.71 less.
        app.until("the reward at checkout") { app.findOrNull("checkout_total")?.let { (it as TextView).text } == "$6.43" }
        assertEquals("Applied", text("order_rewards_text"))
        app.tap("rewards_row")
        app.untilShown("Remove")
        app.tap("use_reward_btn")
        // Tapping use_reward_btn again, once Remove shows, takes the reward off and the total
        // returns to $10.14.
        app.until("the reward removed") { app.findOrNull("checkout_total")?.let { (it as TextView).text } == "$10.14" }
    }

    @Test
    fun fundraiserSetOnTheBasketIsRemovedAtCheckout() {
        checkout(guest = false) {
            // the fundraiser comes onto the basket from outside the app (the ordering website)
            val bid = DataProviderSingleton.getInstance(app.activity).getCurrentBasket()!!.id
            (URL("http://127.0.0.1:8765/olo/baskets/$bid/customfields").openConnection() as HttpURLConnection).run {
                requestMethod = "PUT"; doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.write("""{"id":"fundraiser","value":"Food Pantry"}""".toByteArray())
                // Reading responseCode sends the PUT, and 200 means the basket took the field.
                assertEquals(200, responseCode)
            }
        }
        // The fundraiser set from outside must show at checkout.
        app.untilShown("Food Pantry")
        app.tap("fundraiser_row")
        app.tap("Yes")
        app.until("the fundraiser removed") { app.findOrNull("Food Pantry") == null }
    }

    @Test
    fun deliveryToSavedAndNewAddressesTakesATipAndCurbsideOrderTellsTheStoreOfArrival() {
        // Two bowls from Downtown, so the delivery and curbside steps below start from a larger
        // basket.
        checkout(guest = false, restaurant = "Downtown", bowls = 2)
        app.tap("order_type_row")
        app.untilShown("Delivery")
        app.tap("Delivery")
        app.untilShown("200 Oak St")
        app.tap("200 Oak St") // the default address comes selected: this takes it off
        app.tap("checkout_btn")
        // With no address selected, the handoff change must be refused.
        app.untilShown("Please select an address.")
        app.tap("200 Oak St")
        app.tap("checkout_btn")
        app.until("the saved delivery address") { app.findOrNull("delivery_addr_text") != null }
        app.tap("order_type_row")
        app.untilShown("New Address")
        app.tap("New Address")
        app.type("address_1", "12 Elm St")
        app.type("city", "Columbus")
        // "4321" has four digits, so the zip must be refused. Its dialog is dismissed before the
        // zip is retyped.
        app.type("zip", "4321")
        app.tap("checkout_btn")
        app.untilShown("Please enter a valid 5-digit zip code.")
        app.tap("Ok")
        app.type("zip", "43215")
        app.tap("checkout_btn")
        app.until("the delivery address") { app.findOrNull("delivery_addr_text") != null }
        // The total is kept before the tip so the wait can end as soon as it changes.
        val before = text("checkout_total")
        app.tap("btn_tip_15")
        app.until("the tip in the total") { text("checkout_total") != before }
        app.tap("order_type_row")
        app.untilShown("Curbside")
        app.tap("Curbside")
        app.tap("checkout_btn")
        // Curbside needs vehicle details, and with none typed the make is the first one asked for.
        app.untilShown("Please enter the vehicle make.")
        app.type("curbside_make", "Honda")
        app.type("curbside_model", "Civic")
        app.type("curbside_color", "Blue")
        app.type("curbside_license", "ABC123")
        app.tap("checkout_btn")
        app.until("curbside at checkout") { app.findOrNull("order_type_text")?.let { (it as TextView).text } == "Curbside" }
        app.tap("payment_row")
        app.untilShown("Pay in store")
        app.tap("Pay in store")
        app.tap("checkout_btn")
        app.until("the payment at checkout") { app.findOrNull("row_amount") != null }
        app.tap("place_order")
        // arrived_btn stands for the curbside confirmation, which the text is then checked
        // against.
        app.until("the confirmation") { app.findOrNull("arrived_btn") != null }
        assertTrue(text("text_ordering_confirmation_text").contains("ready for Curbside Pick Up"))
        app.tap("arrived_btn")
        app.untilShown("The restaurant has been notified that you have arrived.")
    }

    @Test
    fun roundUpAddsADonationAndTheReadyTimeIsPickedFromTheRestaurantsHours() {
        checkout(guest = false)
        app.tap("switch_roundup")
        // Round-up lifts $10.14 to the next whole dollar, so 11.00 − 10.14 = $0.86 goes to
        // donations.
        app.until("the round-up") { text("checkout_total") == "$11.00" }
        assertEquals("$0.86", text("checkout_donations_total"))
        app.tap("time_row")
        app.tap("mdtp_ok") // today
        app.tap("mdtp_ok") // the earliest time allowed
        // The time counts as picked once the text ends in "M", as in AM or PM, and the picker has
        // closed.
        app.until("the ready time") { text("order_time_text").endsWith("M") && app.findOrNull("mdtp_ok") == null }
    }

    @Test
    fun unconfirmedAccountResendsTheEmailConfirmationFromRewards() {
        // an account made on the website, its email not yet confirmed
        (URL("http://127.0.0.1:8765/users").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"first_name":"Bo","last_name":"Ray","email":"bo@example.com","password":"password1","contact_number":"6145550111"}""".toByteArray())
            // 200 means the backend created the account, which checkout then signs in with.
            assertEquals(200, responseCode)
        }
        checkout(guest = false, email = "bo@example.com")
        app.tap("rewards_row")
        // For an unconfirmed account the rewards screen offers Resend email.
        app.untilShown("Resend email")
        app.tap("Resend email")
        app.untilShown("Your email confirmation is being sent now")
    }

    @Test
    fun appliedPaymentIsRemovedBySwipingItsRow() {
        checkout(guest = true)
        app.tap("payment_row")
        app.untilShown("Pay in store")
        dismissErrors()
        app.tap("Pay in store")
        app.tap("checkout_btn")
        app.until("the payment at checkout") { app.findOrNull("row_amount") != null }
        // The row is the parent of row_text, and the list is the row's parent; touches go to the
        // list.
        val row = app.find("row_text").parent as View
        val list = row.parent as View
        val y = row.top + row.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, dt: Long) =
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0))
        // Starts 10 px in from the row's right edge and moves a tenth of the row's width per 10
        // ms, with the last move at width − 10 − width = −10. The release comes at x 0 after 110
        // ms.
        touch(android.view.MotionEvent.ACTION_DOWN, row.width - 10f, 0)
        for (i in 1..10) touch(android.view.MotionEvent.ACTION_MOVE, row.width - 10f - i * row.width / 10f, i * 10L)
        touch(android.view.MotionEvent.ACTION_UP, 0f, 110)
        // The payment counts as removed once row_amount is gone.
        app.until("the payment removed") { app.findOrNull("row_amount") == null }
    }
}
