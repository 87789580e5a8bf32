/*
 * Drives the Ordering tab through a Robolectric run of the whole app with AppDriver: choosing a
 * restaurant, building an item, editing the bag, signing in or registering at checkout, and
 * restaurant info and directions. Each test starts from AppDriver.freshProcess() and builds its
 * own driver, either plainly or after granting location permission. The private helpers chain in
 * order: locations() reaches the restaurant list, and pastaBowlInTheBag() and
 * breadsticksInTheBag() go on from there. tapInRow() works inside one list row, because several
 * rows repeat the same button ids.
 */
package com.selnonex.piada.ui

import android.Manifest
import android.location.Location
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.selnonex.piada.AppDriver
import com.selnonex.piada.R
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.ui.ordering.locations.Locations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Ordering tab from the app's start: a restaurant, its menu, an item, the bag and checkout. */
@RunWith(RobolectricTestRunner::class)
class OrderingFlowTest {
    /**
     * Set by launch() or startNearDowntown(); any use before one of them runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: AppDriver

    @Before
    fun start() {
        AppDriver.freshProcess()
    }

    private fun launch() { app = AppDriver() }

    private fun text(id: String) = (app.find(id) as TextView).text.toString()

    /** The Ordering tab's restaurant list, after the round-up prompts. */
    private fun locations() {
        app.tab("ordering")
        // Loops because more than one prompt can stack up; when none is showing the loop body
        // never runs.
        while (app.findOrNull("Later") != null) app.tap("Later")
        app.tap("menu_btn2")
        // Waiting for a restaurant title makes sure the list has loaded before a caller taps into
        // it.
        app.untilShown("Short North")
    }

    /** A device whose fused location (the app's own path into DataProviderSingleton) is downtown. */
    private fun startNearDowntown() {
        val ctx = RuntimeEnvironment.getApplication()
        // Permission is granted before the driver launches the app, so the app can already use
        // fine location when it starts.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app = AppDriver()
        DataProviderSingleton.getInstance(ctx).setLatLong(Location("fused").apply { latitude = 39.962; longitude = -82.999 })
    }

    /** Taps a button in the list row whose title is [title], as a finger on that row would. */
    private fun tapInRow(title: String, id: Int) {
        // Starts from the title's view and walks up its parents, because the list repeats
        // order_btn and directions_btn in every row.
        var row = app.find(title)
        // If no ancestor holds the id, the walk reaches a null parent and the cast throws, so a
        // wrong title fails fast instead of looping.
        while (row.findViewById<View>(id) == null) row = row.parent as View
        // Clicks the button directly on the found row, not by a search of the whole screen, which
        // could hit another row's button of the same id.
        row.findViewById<View>(id).performClick()
        app.waitFor()
    }

    /** A new order at Short North with a Pasta Bowl in the bag. */
    private fun pastaBowlInTheBag() {
        app.tab("ordering")
        while (app.findOrNull("Later") != null) app.tap("Later")
        app.tap("menu_btn2")
        app.untilShown("Short North")
        app.tap("order_btn")
        // The menu counts as shown once any category card exists; the next tap takes the first
        // card.
        app.until("the menu") { app.findOrNull("cardBackground") != null }
        app.tap("cardBackground")
        app.untilShown("Pasta Bowl")
        app.tap("Pasta Bowl")
        app.until("the item") { app.findOrNull("add_to_cart_btn") != null }
        app.tap("add_to_cart_btn")
        // Waiting for a bag count of "1" keeps callers from acting before the add has finished.
        app.until("the bag count") { app.findOrNull("toolbar_bag_count")?.let { (it as TextView).text } == "1" }
    }

    @Test
    fun newOrderChoosesARestaurantAndAddsAnItemToTheBag() {
        launch()
        pastaBowlInTheBag()
        app.tap("toolbar_bag_btn")
        app.untilShown("Pasta Bowl")
        // The bag must show both the item and its price.
        app.untilShown("$9.45")
    }

    @Test
    fun signedOutCheckoutAsksForAUserThenLogsInToTheTotals() {
        launch()
        pastaBowlInTheBag()
        app.tap("toolbar_bag_btn")
        // A signed-out user is asked how to continue before any totals appear.
        app.tap("checkout_btn")
        app.untilShown("How would you like to continue?")
        app.tap("login_btn")
        app.type("emailAddress", "test@example.com")
        app.type("password", "password1")
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total") != null }
        // The checkout subtotal equals the single item's bag price.
        assertEquals("$9.45", text("checkout_subtotal"))
        assertEquals("$10.14", text("checkout_total"))
    }

    @Test
    fun aKnownLocationSortsByDistanceAndAFarRestaurantAsksFirst() {
        // startNearDowntown() stands in for launch() here, so the app sees a known location.
        startNearDowntown()
        locations()
        // Waiting for the far restaurant's distance makes sure distances have been worked out
        // before the first row is read.
        app.untilShown("7.6 mi. away")
        // Reads the first list_title, which is the nearest restaurant once the list is sorted by
        // distance.
        assertEquals("Downtown", text("list_title"))
        assertEquals("0.1 mi. away", text("list_mi_away"))
        tapInRow("Easton", R.id.order_btn)
        app.untilShown("Hey, this location is kind of far from you.")
        // Cancel leaves the user on the list, and the toolbar title checks that.
        app.tap("Cancel")
        assertEquals("Select a Location", text("toolbar_title"))
        // A second tap on the same far row asks again, and Continue goes on to that restaurant's
        // menu.
        tapInRow("Easton", R.id.order_btn)
        app.tap("Continue")
        app.untilShown("Piada Easton")
    }

    @Test
    fun directionsOpenTheMapsAppFromAReadableButton() {
        launch()
        locations()
        // This is the first row's directions button, found by id across the screen.
        val button = app.find("directions_btn") as MaterialButton
        // the button shows its own white background, not the theme's red tint under its dark text
        assertNull(button.backgroundTintList)
        tapInRow("Downtown", R.id.directions_btn)
        app.untilShown("Get directions to Downtown")
        app.tap("Continue")
        // The started VIEW intent must carry the restaurant's street address, with spaces turned
        // into plus signs, as the destination.
        assertTrue(app.screen().contains("started: android.intent.action.VIEW https://www.google.com/maps/dir/?api=1&destination=100+Main+St+Columbus+OH"))
    }

    @Test
    fun restaurantInfoFromTheMenuCallsGivesDirectionsAndSavesANickname() {
        launch()
        locations()
        tapInRow("Easton", R.id.order_btn)
        app.untilShown("Piada Easton")
        app.tap("restaurant_info_btn")
        app.untilShown("4000 Easton Station")
        // The info screen shows closed-state text as well as the address and the hours.
        app.untilShown("This location is temporarily closed.")
        assertEquals("10:30am - 09:00pm", text("hours_monday"))
        app.tap("btn_phone")
        app.tap("btn_directions")
        val started = app.screen()
        // Both the phone and directions buttons must have started intents, so the check reads one
        // screen dump after both taps.
        assertTrue(started.contains("started: android.intent.action.DIAL tel:6145550103"))
        assertTrue(started.contains("destination=4000+Easton+Station+Columbus+OH"))
        // The save button follows the same no-tint rule as the directions button.
        assertNull((app.find("save_location_btn") as MaterialButton).backgroundTintList)
        app.tap("Add to Favorites")
        app.type("location_name", "Mall stop")
        // The typed nickname then stands in for the restaurant's title in the saved list.
        app.tap("Save")
        app.untilShown("Remove from Favorites")
        app.tap("btn_close")
        app.back()
        // the saved-restaurants row leads to the same menu
        app.untilShown("Mall stop")
        app.tap("Mall stop")
        app.untilShown("Piada Easton")
        app.tap("restaurant_info_btn")
        app.untilShown("Remove from Favorites")
        app.tap("Remove from Favorites")
        app.untilShown("Add to Favorites")
    }

    @Test
    fun restaurantInfoFromTheLocationsMapOrdersFromThatRestaurant() {
        launch()
        locations()
        // The primary navigation fragment hosts the tab's screens; the !! and first {} throw if
        // the Locations screen is not among its children.
        val host = app.activity.supportFragmentManager.primaryNavigationFragment!!
        val locations = host.childFragmentManager.fragments.first { it is Locations } as Locations
        // what a tap on a pin's info window calls (Play services' map is not on this device)
        locations.renderRestaurantInformation(locations.requireView(), locations.layoutInflater, locations.parentFragmentManager, "101")
        app.untilShown("100 Main St")
        app.tap("order_from_location")
        app.untilShown("Piada Downtown")
    }

    @Test
    fun quickAddPutsTheChosenQuantityInTheBag() {
        launch()
        locations()
        app.tap("order_btn")
        app.untilShown("Sides & Drinks")
        (app.find("Sides & Drinks").parent as View).findViewById<View>(R.id.cardBackground).performClick()
        app.untilShown("Garlic Breadsticks")
        // One tap raises the quantity from 1 to 2, so the label reads 2 × $3.45 = $6.90.
        app.tap("qty_plus_btn")
        assertEquals("Add to Bag - $6.90", text("add_to_cart_btn"))
        app.tap("add_to_cart_btn")
        app.untilShown("Item has been added")
        // The bag count counts units, so the two breadsticks give "2".
        assertEquals("2", text("toolbar_bag_count"))
    }

    @Test
    fun anItemNeedsItsProteinThenAddsWithItsChoicesAndEditsFromTheBag() {
        launch()
        locations()
        app.tap("order_btn")
        app.until("the menu") { app.findOrNull("cardBackground") != null }
        app.tap("cardBackground")
        app.untilShown("Pasta Bowl")
        app.tap("Pasta Bowl")
        app.untilShown("Grilled Chicken")
        app.tap("Grilled Chicken")
        app.tap("add_to_cart_btn")
        app.untilShown("Please make a selection for Choose a Protein (Pasta Bowl).")
        app.tap("Ok")
        // After the prompt is dismissed, the protein, an extra, a second unit and instructions are
        // set before the add.
        app.tap("Steak")
        app.tap("Avocado")
        app.tap("qty_plus_btn")
        app.type("instructions_field", "Sauce on the side")
        // $25.40 for two units works out to $12.70 each with the chosen protein and extra.
        app.until("the price") { text("add_to_cart_btn") == "Add to Bag - $25.40" }
        app.tap("add_to_cart_btn")
        app.until("the bag count") { app.findOrNull("toolbar_bag_count")?.let { (it as TextView).text } == "2" }
        app.tap("toolbar_bag_btn")
        app.untilShown("Sauce on the side")
        app.untilShown("$25.40")
        app.tap("edit_item_btn")
        // Editing reopens the item with its saved choices and price, and the button now says
        // Update Item.
        app.untilShown("Update Item - $25.40")
        app.tap("Steak")
        app.tap("Salmon")
        // Changing the protein raises the total by $2.00 across two units, $1.00 more per unit.
        app.until("the new price") { text("add_to_cart_btn") == "Update Item - $27.40" }
        app.tap("add_to_cart_btn")
        app.untilShown("$27.40")
    }

    /** Garlic Breadsticks added from Sides & Drinks, and the bag open. */
    private fun breadsticksInTheBag() {
        locations()
        app.tap("order_btn")
        app.untilShown("Sides & Drinks")
        (app.find("Sides & Drinks").parent as View).findViewById<View>(R.id.cardBackground).performClick()
        app.untilShown("Garlic Breadsticks")
        app.tap("add_to_cart_btn")
        app.until("the bag count") { app.findOrNull("toolbar_bag_count")?.let { (it as TextView).text } == "1" }
        app.tap("toolbar_bag_btn")
        app.untilShown("Garlic Breadsticks")
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so hidden
     * or detached item titles are left out; the order follows the driver's view walk.
     */
    private fun bagItems() = app.views().filter { it.isShown && app.idName(it) == "item_title" }.map { (it as TextView).text.toString() }

    @Test
    fun theBagChangesAQuantityAddsAnUpsellAndRemovesAnItem() {
        launch()
        breadsticksInTheBag()
        app.tap("edit_item_btn")
        app.untilShown("Update")
        app.tap("qty_plus_btn")
        // The edit raises the quantity to 2, so the bag shows $6.90.
        app.tap("Update")
        app.untilShown("$6.90")
        // Lemonade is an upsell offered in the bag; tapping it adds it as its own item.
        app.tap("Lemonade")
        app.untilShown("Item added.")
        app.until("the upsell in the bag") { bagItems().contains("Lemonade") }
        // After the edit the row title has a "2x" prefix, so the row is found by that text.
        tapInRow("2x Garlic Breadsticks", R.id.remove_item_btn)
        app.untilShown("Are you sure you want to remove \"Garlic Breadsticks\" from your bag?")
        app.tap("No")
        // No leaves both items in place, in their listed order.
        assertEquals(listOf("2x Garlic Breadsticks", "Lemonade"), bagItems())
        tapInRow("2x Garlic Breadsticks", R.id.remove_item_btn)
        app.tap("Yes")
        // Waits because the bag list updates after Yes, not at once.
        app.until("the item removed") { bagItems() == listOf("Lemonade") }
    }

    @Test
    fun aGuestsFieldsAreCheckedBeforeCheckout() {
        launch()
        breadsticksInTheBag()
        app.tap("checkout_btn")
        app.tap("guest_btn")
        // Only a malformed email is typed, so both the missing first name and the email format
        // must raise errors.
        app.type("emailaddress", "not-an-email")
        app.tap("continue_btn")
        // Only checks that some error text is shown, not its wording.
        assertTrue(text("first_name_error").isNotBlank())
        assertTrue(text("email_error").isNotBlank())
        app.type("guest_first_name", "Gina")
        app.type("guest_last_name", "Guest")
        app.type("emailaddress", "gina@example.com")
        app.type("guest_contactnumber", "6145550123")
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total") != null }
        // One breadstick at $3.45 is the whole subtotal.
        assertEquals("$3.45", text("checkout_subtotal"))
    }

    @Test
    fun loginTellsAWrongPasswordSendsAForgottenOneAndAsksForAMissingPhone() {
        launch()
        breadsticksInTheBag()
        app.tap("checkout_btn")
        app.tap("login_btn")
        app.tap("forgot_password_btn")
        app.type("email_address", "nophone@example.com")
        app.tap("Submit")
        // The forgot-password form confirms in a dialog that must be dismissed before the login
        // fields are used.
        app.untilShown("Forgot Password Submitted")
        app.tap("Ok")
        app.type("emailAddress", "nophone@example.com")
        app.type("password", "wrong")
        app.tap("continue_btn")
        // Any dialog counts as the wrong-password error; its text is not checked.
        app.until("the error dialog") { app.dialogs().isNotEmpty() }
        app.tap("Ok")
        app.type("password", "password1")
        app.tap("continue_btn")
        // This account has no phone number on file, so a correct login leads to the phone screen
        // before checkout.
        app.until("the phone number screen") { app.findOrNull("contactnumber") != null }
        app.type("contactnumber", "6145550177")
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total") != null }
    }

    @Test
    fun registeringTakesTheBasketAndABirthdayToCheckout() {
        launch()
        breadsticksInTheBag()
        app.tap("checkout_btn")
        app.tap("register_btn")
        app.type("first_name", "Rita")
        app.type("last_name", "Register")
        app.type("emailaddress", "rita@example.com")
        app.type("contactnumber", "6145550144")
        app.type("password", "password9")
        app.tap("birthday")
        app.until("the date picker") { app.findOrNull("mdtp_ok") != null }
        // Accepts the picker's default date, so only the format is checked, not a particular day.
        app.tap("mdtp_ok")
        // Expects month/day/four-digit-year digits with no fixed widths, such as 3/7/1990.
        assertTrue(text("birthday").matches(Regex("\\d+/\\d+/\\d{4}")))
        app.tap("continue_btn")
        app.until("checkout totals") { app.findOrNull("checkout_total") != null }
        assertEquals("$3.45", text("checkout_subtotal"))
    }

    @Test
    fun addressSearchWithoutPlacesSaysSoAndKeepsTheList() {
        launch()
        locations()
        app.tap("searchFieldText")
        app.type("searchFieldText", "Columbus")
        // With no place search on the device, the app reports it in a dialog.
        app.untilShown("Search unavailable")
        app.tap("Ok")
        // After the dialog, the spinner must be gone and the restaurant list still visible.
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.loading_spinner_wrapper).visibility)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.recycler_locations).visibility)
    }
}
