/*
 * Tests the Ordering tab's home once a user has orders: the hero, the backend's global app
 * message, recent and favourite orders, rewards, the round-up and loyalty prompts, and order
 * details. home() signs in with a chosen account on the Account tab, then opens the Ordering tab
 * and can dismiss the round-up prompt. appMessage() edits the backend's seed data through
 * reflection, so it must run before the app launches (or before a restart) for the message to
 * show. backendUser() reads the signed-in user's settings from the backend with the app's own auth
 * token, so checks confirm what the backend stored and not just what the screen showed.
 */
package com.selnonex.piada.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selnonex.piada.AppDriver
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.DataProviderSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** The Ordering tab's home after orders: hero, app message, orders, favourites, rewards, its dialogs and order details. */
@RunWith(RobolectricTestRunner::class)
class OrderingHomeTest {
    private lateinit var app: AppDriver

    @Before
    fun start() = AppDriver.freshProcess()

    /** The backend's global app message (as its operators would set it). */
    private fun appMessage(json: String) {
        // Reads the private static store field of BackendServer and then the store's private seed
        // object; both throw if either field is missing.
        val store = BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null)
        val seed = store.javaClass.getDeclaredField("seed").apply { isAccessible = true }.get(store) as JsonObject
        // add replaces any appMessage already in the seed with the parsed JSON.
        seed.add("appMessage", JsonParser.parseString(json))
    }

    /** Signs in on the Account tab (where the first run lands), then opens the Ordering tab. */
    private fun home(email: String? = "orders@example.com", later: Boolean = true) {
        app = AppDriver()
        if (email != null) {
            app.tap("login_btn")
            app.type("emailAddress", email)
            app.type("password", "password1")
            app.tap("login_btn")
            app.untilShown("Enable Notifications?")
            // Signing in first asks about notifications, and No dismisses it before the tab
            // changes.
            app.tap("No")
        }
        app.tab("ordering")
        if (later) { app.untilShown("Round up your order"); app.tap("Later") }
    }

    /** Taps a view of a card in a carousel (the first card unless told). */
    private fun card(list: String, id: String, index: Int = 0) {
        // Filters by id among the views inside the named list; an index past the matching views
        // throws IndexOutOfBoundsException.
        app.views(app.find(list)).filter { app.idName(it) == id }[index].performClick()
        app.waitFor()
    }

    /** Opens a recent order's details: 0 the curbside order ready soon, 1 the order scheduled for later. */
    private fun details(index: Int) {
        // Waiting for a reorder button priced $9.60 makes sure the recent-orders carousel has
        // loaded before a card is picked by index.
        app.untilShown("Re-Order - $9.60")
        card("recycler_recent_orders", "info_btn", index)
    }

    private fun backendUser(): JsonObject {
        // The token comes from the app's own shared preferences, so the request reads the user who
        // is signed in on the device.
        val token = DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("auth_token")
        return JsonParser.parseString(URL("http://127.0.0.1:8765/users/me?authtoken=$token").readText()).asJsonObject
    }

    @Test
    fun homeShowsTheHeroAndTheGlobalMessage() {
        appMessage("""{"title": "Heads up", "message": "Ovens are warming up.", "prevent_usage": false}""")
        // The message is seeded before home() creates the driver, so the first launch reads it.
        home(null, later = false)
        app.untilShown("Fresh Italian, fast.")
        app.untilShown("Ovens are warming up.")
        app.tap("Ok")
        // Ok dismisses the message for good, and its text is gone.
        assertNull(app.findOrNull("Ovens are warming up."))
    }

    @Test
    fun aBlockingMessageCannotBeClosed() {
        appMessage("""{"title": "Closed", "message": "Ordering is paused.", "prevent_usage": true}""")
        home(null, later = false)
        app.untilShown("Ordering is paused.")
        // With prevent_usage set, the dialog offers no Ok button.
        assertNull(app.findOrNull("Ok"))
        app.dialogs().last().onBackPressed()
        app.waitFor()
        // A back press on the top dialog does not close the blocking message.
        app.untilShown("Ordering is paused.")
    }

    @Test
    fun anOpenBasketAsksToContinueYesOpensTheMenuCancelClearsIt() {
        home()
        app.untilShown("Re-Order - $10.16")
        // Reordering leaves an open basket behind, which menu_btn2 then asks about.
        app.tap("reorder_btn")
        app.untilShown("Proceed to Checkout")
        app.back()
        app.tap("menu_btn2")
        app.untilShown("It looks like you started an order at Downtown.")
        app.tap("Yes")
        // Since && binds tighter than ||, the menu counts as shown when the category list exists,
        // or when a card shows without the home's menu button.
        app.until("the menu") { app.findOrNull("recycler_menu_categories") != null || app.findOrNull("cardBackground") != null && app.findOrNull("menu_btn2") == null }
        app.back()
        app.tap("menu_btn2")
        app.tap("Cancel Order")
        app.untilShown("Short North")
        // Cancel Order clears the stored basket_id to an empty string.
        assertEquals("", DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("basket_id"))
    }

    @Test
    fun afterARestartTheHomeShowsTheSignedInUsersOrdersAndAsksToContinueOnceTheMessageIsRead() {
        home()
        app.untilShown("Re-Order - $10.16")
        app.tap("reorder_btn")
        app.untilShown("Proceed to Checkout")
        appMessage("""{"title": "Heads up", "message": "Ovens are warming up.", "prevent_usage": false}""")
        // Tears down the old activity and builds a new driver, so the seeded message and the open
        // basket meet a fresh launch.
        app.controller.pause().stop().destroy()
        app = AppDriver()
        app.tab("ordering")
        app.untilShown("Ovens are warming up.")
        app.tap("Ok")
        // The basket prompt comes only after the app message has been dismissed.
        app.untilShown("It looks like you started an order at Downtown.")
        app.tap("Yes")
        app.back()
        app.untilShown("Re-Order - $10.16")
    }

    @Test
    fun recentOrderIsNamedAFavouriteThatReordersAndIsRemoved() {
        home()
        app.untilShown("Re-Order - $10.16")
        app.tap("favoriteImage")
        // The favourite's name goes into a field whose id is promo_code.
        app.type("promo_code", "My usual")
        app.tap("Add")
        app.untilShown("My usual")
        card("recycler_favorites", "reorder_btn")
        app.untilShown("Proceed to Checkout")
        app.back()
        app.untilShown("My usual")
        // Tapping the heart on a saved favourite asks to remove it, and Yes empties the list.
        card("recycler_favorites", "favoriteImage")
        app.tap("Yes")
        app.untilShown("You have not added any favorites")
    }

    @Test
    fun todaysUpcomingOrderOpensItsDetailsWithStoreStatusCallAndDirections() {
        home()
        app.untilShown("Recent Curbside Order")
        app.tap("Recent Curbside Order")
        app.untilShown("Order From Brightfork Downtown")
        app.untilShown("Curbside")
        app.untilShown("Pasta Bowl")
        app.tap("btn_phone")
        app.tap("btn_directions")
        val screen = app.screen()
        // The screen dump doubles as the failure message, so a failing check prints what was
        // shown.
        assertTrue(screen, screen.contains("started: android.intent.action.DIAL tel:6145550101"))
        assertTrue(screen, screen.contains("started: android.intent.action.VIEW http"))
    }

    @Test
    fun curbsideGuestTellsTheStoreTheyHaveArrived() {
        home()
        // Index 0 is the curbside order, whose details offer the arrived button.
        details(0)
        app.untilShown("let us know you have arrived")
        app.tap("arrived_btn")
        app.untilShown("Thank you")
    }

    @Test
    fun scheduledOrderIsCancelledFromItsDetails() {
        home()
        // Index 1 is the order scheduled for later, which can still be cancelled.
        details(1)
        app.untilShown("Order From Brightfork Short North")
        app.untilShown("Your order is waiting to be prepared.")
        app.tap("cancel_order_btn")
        app.tap("Cancel Order")
        app.untilShown("Order has been cancelled.")
    }

    @Test
    fun orderDetailsSavesTheOrderAsAFavourite() {
        home()
        details(0)
        app.untilShown("Order From Brightfork Downtown")
        app.tap("fave_order_btn")
        app.type("promo_code", "Curbside lunch")
        app.tap("Add")
        app.untilShown("Order has been added to favorites.")
        app.untilShown("Curbside lunch")
    }

    @Test
    fun rewardInTheCarouselOpensItsDetails() {
        home()
        app.untilShown("Free Breadsticks")
        app.tap("use_reward_btn")
        // Any dialog counts as the details opening; its text is then checked.
        app.until("the reward's details") { app.dialogs().isNotEmpty() }
        app.untilShown("Garlic breadsticks on us.")
    }

    @Test
    fun piadaGivesBannerEnrollsTheUser() {
        home("test@example.com")
        app.tap("btn_enroll_piada_gives")
        app.untilShown("You have been enrolled.")
        // The banner's enrolment must reach the backend's piada_gives_opt_in setting.
        assertTrue(backendUser().getAsJsonObject("settings").get("piada_gives_opt_in").asBoolean)
    }

    @Test
    fun roundUpPromptShowsOnceLearnsMoreAndEnrolls() {
        home("test@example.com", later = false)
        app.untilShown("Round up your order")
        // Exactly one copy of the prompt's text must show, so it does not stack.
        assertEquals(1, app.texts().count { it == "Round up your order for local causes" })
        app.tap("Learn more")
        assertTrue(app.screen().contains("started: android.intent.action.VIEW https://brand.example/gives"))
        app.tap("Enroll")
        // the snackbar that says so lasts 2.75 s: the backend's setting is what stays
        app.until("enrolled on the backend") { backendUser().getAsJsonObject("settings").get("piada_gives_opt_in").asBoolean }
        // Enrolling must also close the prompt.
        app.until("the prompt closed") { app.findOrNull("Round up your order for local causes") == null }
    }

    @Test
    fun loyaltyOptInDialogSavesTheChoice() {
        home("loyalty@example.com")
        app.untilShown("Opt in")
        app.tap("restrictions_apply")
        // The restrictions link opens the FAQ page through a VIEW intent.
        assertTrue(app.screen().contains("started: android.intent.action.VIEW https://restaurant.example/faq"))
        app.tap("opt_in_btn")
        app.tap("confirm_selection")
        app.untilShown("Welcome to new rewards!")
        // the screens read auto_redeem_reward: off, so no auto-redeem line and no prompt
        assertFalse(backendUser().getAsJsonObject("settings").get("auto_redeem_reward").asBoolean)
    }

    @Test
    fun loyaltyOptInDialogKeepsAutoRedeemAndStopsAsking() {
        home("loyalty@example.com")
        app.untilShown("Opt in")
        // Tapping the option's label turns auto-redeem on before confirming.
        app.tap("Auto-redeem my points for \$5 rewards")
        app.tap("confirm_selection")
        // Waits for the dialog to close, so the backend has the choice before its settings are
        // read.
        app.until("the dialog closed") { app.findOrNull("confirm_selection") == null }
        val settings = backendUser().getAsJsonObject("settings")
        assertTrue(settings.get("auto_redeem_reward").asBoolean)
        // the prompt shows only while this is unset
        assertTrue(settings.getAsJsonPrimitive("auto_redeem_reward_opted_in_at").isString)
    }
}
