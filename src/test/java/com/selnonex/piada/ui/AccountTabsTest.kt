package com.selnonex.piada.ui

import android.content.Intent
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selnonex.piada.R
import com.selnonex.piada.AppDriver
import com.selnonex.piada.TabActivity
import com.selnonex.piada.ui.pastaPortal.PastaPortal
import com.google.firebase.messaging.RemoteMessage
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.extensions.NotificationsService
import com.selnonex.piada.ui.account.AccountWizard
import com.selnonex.piada.ui.ordering.bag.ReviewBag
import com.selnonex.piada.ui.rewards.LearnMore
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.ui.account.wizard.WizardViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL

/**
 * The Account, Wallet, Rewards and Pasta Portal tabs, driven from the app's start against the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTabsTest {
    /**
     * Replaced in start before every test and again in accountRowsOpenTheirWebPages. Helpers read
     * app.activity from whatever driver it holds at the moment they are called.
     */
    private lateinit var app: AppDriver

    @Before
    fun start() {
        // freshProcess runs before the driver is built, so the new activity starts as a new
        // process would and carries nothing over from the previous test.
        AppDriver.freshProcess()
        app = AppDriver()
        // Firebase hands the device its push token at launch; there is no Play service here
        Robolectric.buildService(NotificationsService::class.java).create().get().onNewToken("fcm-test-token")
    }

    /** All fragments, nested ones included. */
    private fun fragments(fm: FragmentManager = app.activity.supportFragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The wizard's page at a step (ViewPager2 keeps its neighbours laid out too). */
    private fun wizardPage(step: Int): View {
        // Both checks are needed. ViewPager2's fragment adapter tags page fragments "f" plus the
        // item id, taken here to equal the step. A neighbouring page can also be present and
        // shown, so the wizard's currentItem must equal step as well. single() fails if more than
        // one AccountWizard is attached.
        app.until("wizard step $step") { fragments().any { it.tag == "f$step" && it.view?.isShown == true } &&
            fragments().filterIsInstance<AccountWizard>().single().requireView()
                .findViewById<ViewPager2>(R.id.wizard_viewpager).currentItem == step }
        // The wait above guarantees a fragment with this tag exists, so first() only picks among
        // laid-out neighbours with the same tag.
        return fragments().first { it.tag == "f$step" }.requireView()
    }

    private fun fillPage(step: Int, vararg fields: Pair<Int, String>) {
        val page = wizardPage(step)
        // Each field is looked up on this step's page, so an id missing from that page's layout
        // fails the test here.
        fields.forEach { (id, text) -> page.findViewById<EditText>(id).setText(text) }
        page.findViewById<View>(R.id.next_btn).performClick()
        // The 300 ms pause after Next gives the pager time to move before the next wizardPage call
        // starts polling.
        app.waitFor(300)
    }

    private fun signIn(password: String = "password1", email: String = "test@example.com") {
        // login_btn is tapped twice: once to open the sign-in form, and again after the fields are
        // typed to submit it.
        app.tap("login_btn")
        app.type("emailAddress", email)
        app.type("password", password)
        app.tap("login_btn")
    }

    /** The signed-in user as the backend holds it. */
    private fun backendUser(): JsonObject {
        // The token comes from the app's own shared preferences, so this works only after a
        // sign-in has stored one.
        val token = DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("auth_token")
        // URL.readText throws for an error status, so a missing or rejected token fails the test
        // here instead of returning an error body.
        val text = URL("http://127.0.0.1:8765/users/me?authtoken=$token").readText()
        return JsonParser.parseString(text).asJsonObject
    }

    private fun signedIn(email: String = "test@example.com") {
        signIn(email = email)
        // The notification prompt follows each sign-in in these tests. Tapping Yes leaves it, and
        // the push test relies on it to register the push token.
        app.until("notifications prompt") { app.findOrNull("Yes") != null }
        app.tap("Yes")
        app.until("the account screen") { app.findOrNull("text_username") != null }
    }

    // --- Account

    @Test
    fun signInShowsTheUsersNameAndSignOutLeavesTheAccount() {
        signIn()
        // first sign-in asks about notifications; notifications are on, so Yes goes to the account
        app.until("notifications prompt") { app.findOrNull("Yes") != null }
        app.tap("Yes")
        app.untilShown("Test User")
        app.tap("signout_row")
        app.tap("Yes")
        // Sign-out is confirmed in DataProviderSingleton, not on screen: the stored user must be
        // cleared before the account tab is reopened.
        app.until("signed out") { DataProviderSingleton.getInstance(app.activity).getUser() == null }
        app.tab("account")
        app.untilShown("Create Account")
    }

    @Test
    fun wrongPasswordShowsTheBackendsMessage() {
        signIn("wrong-password")
        app.untilShown("The email or password you entered is incorrect.")
        // The title "Could not log in" is checked after the backend's message is already showing,
        // so both must be on screen together.
        assertTrue(app.texts().contains("Could not log in"))
    }

    @Test
    fun accountWizardCreatesAnAccountAndSignsIn() {
        app.tap("register_btn")
        fillPage(0, R.id.wizard_first_name to "Nova", R.id.wizard_last_name to "Person")
        // a fresh address each run, in case another JVM's backend answers on the port
        fillPage(1, R.id.wizard_email to "nova.${System.currentTimeMillis()}@example.com")
        fillPage(2, R.id.wizard_password to "password7")
        fillPage(3, R.id.wizard_cell to "6145550123")
        fillPage(4, R.id.wizard_birthday to "5/17/1990")
        // Step 5 has no fields; it is only passed with Next.
        fillPage(5)
        val summary = wizardPage(6)
        assertEquals("Nova Person", summary.findViewById<TextView>(R.id.wizard_correct_name).text.toString())
        // The summary masks the password with one asterisk per character: "password7" has 9
        // characters, so nine asterisks.
        assertEquals("*********", summary.findViewById<TextView>(R.id.wizard_correct_password).text.toString())
        summary.findViewById<View>(R.id.next_btn).performClick()
        app.until("the account screen") { app.findOrNull("text_username") != null }
        assertEquals("Nova Person", (app.find("text_username") as TextView).text.toString())
    }

    @Test
    fun editedNameIsSavedOnTheBackend() {
        signedIn()
        app.tap("edit_profile_row")
        // The form counts as loaded only once first_name holds the seeded "Test", so the typed
        // name cannot be overwritten by user data that arrives late.
        app.until("the profile form") { (app.findOrNull("first_name") as? EditText)?.text?.toString() == "Test" }
        app.type("first_name", "Tessa")
        app.tap("continue_btn")
        app.untilShown("Account has been updated.")
        // Checked on the backend, since the screen alone could show the typed value without a
        // save.
        assertEquals("Tessa", backendUser().get("first_name").asString)
    }

    @Test
    fun settingsSwitchIsSavedOnTheBackend() {
        signedIn()
        app.tap("settings_row")
        // the switches listen once the user's settings have arrived
        app.until("settings") { ViewModelProvider(app.activity).get(WizardViewModel::class.java).mUser.value != null }
        (app.find("switch_piada_gives_opt_in") as SwitchCompat).isChecked = true
        // The save is asynchronous, so the backend is polled. A missing key gives null and keeps
        // the wait going.
        app.until("the setting on the backend") {
            backendUser().getAsJsonObject("settings").get("piada_gives_opt_in")?.asBoolean == true
        }
    }

    @Test
    fun orderHistoryShowsDetailsAndReordersToTheBag() {
        // the seed's second user has a past order
        signedIn("nia@example.com")
        app.tap("order_history_row")
        app.untilShown("2x Garlic Breadsticks, Lemonade")
        app.tap("Downtown")
        app.untilShown("Your order has been prepared.")
        // $10.59 is the seeded past order's total, shown in the order's detail.
        assertEquals("$10.59", (app.find("order_total_text") as TextView).text.toString())
        app.tap("btn_close")
        app.tap("reorder_btn")
        // A resumed ReviewBag shows that the reorder has finished and navigated to the bag.
        app.until("the bag") { fragments().any { it is ReviewBag && it.isResumed } }
        app.untilShown("Garlic Breadsticks")
    }

    /** The web addresses the app has sent to the browser since the last call. */
    private fun browsed(): List<String> =
        generateSequence { shadowOf(app.activity.application).nextStartedActivity }
            .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString!! }.toList()

    @Test
    fun forgotPasswordNeedsAnEmailAndIsSubmitted() {
        app.tap("login_btn")
        app.tap("forgot_password_btn")
        // A first submit with no email must bring up the message. Ok dismisses it, and the form is
        // opened again before the address is typed.
        app.tap("Submit")
        app.untilShown("Please enter your email address.")
        app.tap("Ok")
        app.tap("forgot_password_btn")
        app.type("email_address", "test@example.com")
        app.tap("Submit")
        app.untilShown("You should receive an email with details on how to reset your password.")
    }

    @Test
    fun passwordChangeNeedsTheCurrentPasswordAndBirthdayComesFromThePicker() {
        signedIn()
        app.tap("edit_profile_row")
        app.until("the profile form") { (app.findOrNull("first_name") as? EditText)?.text?.toString() == "Test" }
        // A wrong current password must be refused with the backend's message before the right one
        // is tried.
        app.type("current_password", "wrongpass")
        app.type("new_password", "password9")
        app.tap("continue_btn")
        app.untilShown("Your current password is incorrect.")
        app.tap("Ok")
        app.tap("birthday")
        app.tap("mdtp_ok") // the picker opens 20 years back
        // Computed the same way as the picker's default: the current year minus 20, which the
        // field must end with after "/".
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 20
        assertTrue((app.find("birthday") as TextView).text.endsWith("/$year"))
        app.type("current_password", "password1")
        app.tap("continue_btn")
        app.untilShown("Account has been updated.")
        // A direct login with the new password shows the backend stored it. Reading responseCode
        // sends the request, and 200 means password9 was accepted.
        val login = URL("http://127.0.0.1:8765/users/login").openConnection() as java.net.HttpURLConnection
        login.requestMethod = "POST"; login.doOutput = true
        login.outputStream.use { it.write("""{"email":"test@example.com","password":"password9"}""".toByteArray()) }
        assertEquals(200, login.responseCode)
        // Only the year is checked, because that is the one part of the picked date the test
        // controls.
        assertTrue(backendUser().get("birthday").asString.contains("$year"))
    }

    @Test
    fun accountRowsOpenTheirWebPages() {
        signedIn()
        // the account reads the user's subscriptions as the app starts
        app.activity.finish()
        // A new driver builds a new activity while the user stays signed in, so the account screen
        // loads the subscriptions row on its start.
        app = AppDriver()
        app.tab("account")
        app.until("the subscriptions row") { app.findOrNull("subscriptions_row") != null }
        // All four rows are tapped first. Their browser intents are then collected in one browsed
        // call.
        listOf("support_row", "legal_row", "delete_account_row", "subscriptions_row").forEach { app.tap(it) }
        // Compared as sets, so the order of the taps does not matter.
        assertEquals(setOf("https://restaurant.example/feedback?app=true", "https://restaurant.example/privacy-policy?app=true",
            "https://restaurant.example/feedback?openQuestion=true&app=true", "https://restaurant.example/user/subscriptions"), browsed().toSet())
    }

    // --- Wallet

    @Test
    fun walletListsGiftCardsAndAddsOne() {
        signedIn()
        app.tab("wallet")
        // The seeded user's $25.00 card must show before the add button is used, so the wallet has
        // loaded.
        app.untilShown("$25.00")
        app.tap("add_card_btn")
        app.type("card_number", "6006491000000029")
        app.type("card_pin", "1111")
        app.tap("Apply")
        // The first attempt uses PIN 1111, which must be refused. The second uses the same card
        // with 4321 and is accepted.
        app.untilShown("The PIN is incorrect.")
        app.tap("Ok")
        app.tap("add_card_btn")
        app.type("card_number", "6006491000000029")
        app.type("card_pin", "4321")
        app.tap("Apply")
        app.untilShown("Gift card added.")
        app.untilShown("$50.00")
    }

    @Test
    fun purchasedGiftCardShowsTheBackendsMessage() {
        signedIn()
        app.tab("wallet")
        app.untilShown("$25.00")
        app.tap("purchase_giftcard_btn")
        app.tap("amount_btn_25")
        app.tap("gc_recipient_me_btn")
        app.tap("gift_card_purchase_button")
        app.tap("confirm_order_button")
        // pay with the saved card
        app.until("saved cards") { app.findOrNull("•••• •••• •••• 1111") != null }
        // The saved card is picked by its masked text, so the wait above must come before the tap.
        app.tap("•••• •••• •••• 1111")
        app.tap("submit_order_button")
        app.untilShown("Your $25.00 gift card has been added to your wallet.")
    }

    @Test
    fun giftCardBoughtWithANewCreditCard() {
        signedIn()
        app.tab("wallet")
        app.untilShown("$25.00")
        app.tap("purchase_giftcard_btn")
        app.tap("amount_btn_50")
        app.tap("gc_recipient_me_btn")
        app.tap("gift_card_purchase_button")
        app.tap("confirm_order_button")
        app.until("saved cards") { app.findOrNull("New Credit Card") != null }
        app.tap("New Credit Card")
        app.type("cc_name", "Test User")
        app.type("cc_number", "4111111111111112") // fails the Luhn check
        app.type("cc_expiration", "12/30")
        // The two-digit CVV and four-digit ZIP here must each raise their own field error along
        // with the bad number.
        app.type("cc_cvv", "12")
        app.type("cc_zip", "4321")
        app.tap("submit_order_button")
        // Only the number's error is waited for. The CVV and ZIP errors are then read at once, so
        // all three must be set by the same validation pass.
        app.until("the number's error") { (app.findOrNull("cc_number_error") as? TextView)?.text?.isNotEmpty() == true }
        assertEquals("Please provide a valid CVV", (app.find("cc_cvv_error") as TextView).text.toString())
        assertEquals("Please provide a valid ZIP code", (app.find("cc_zip_error") as TextView).text.toString())
        // Only the three invalid fields are retyped; the name and expiration keep their earlier
        // values.
        app.type("cc_number", "4242424242424242")
        app.type("cc_cvv", "123")
        app.type("cc_zip", "43215")
        app.tap("submit_order_button")
        app.untilShown("Your $50.00 gift card has been added to your wallet.")
    }

    @Test
    fun managedGiftCardRevealsItsPinSetsAndCancelsAutoReloadAndIsRemoved() {
        signedIn()
        app.tab("wallet")
        app.untilShown("$25.00")
        app.tap("$25.00")
        app.tap("manage_pin_reveal")
        // The PIN 1234 shows only after the reveal tap.
        app.untilShown("1234")
        app.tap("switch_auto_reload_opt_in")
        // With auto reload on, the amount-50 and trigger-25 buttons are chosen and paid for with
        // the saved card.
        app.tap("reload_amount_btn_50")
        app.tap("reload_trigger_amount_btn_25")
        app.tap("confirm_order_button")
        app.tap("•••• •••• •••• 1111")
        app.tap("submit_order_button")
        app.untilShown("Gift card has been updated")
        // auto_reload_indicator in the wallet shows that the card now has auto reload.
        app.until("the auto reload flag") { app.findOrNull("auto_reload_indicator") != null }
        app.tap("$25.00")
        // turning it off asks at once
        app.tap("switch_auto_reload_opt_in")
        app.tap("Yes")
        // Both conditions are needed: the indicator must be gone and no dialog left open before
        // the card is tapped again.
        app.until("no auto reload") { app.findOrNull("auto_reload_indicator") == null && app.dialogs().isEmpty() }
        app.tap("$25.00")
        app.tap("delete_gift_card_button")
        app.tap("Yes")
        // The card counts as removed once no $25.00 text remains.
        app.until("the card removed") { app.findOrNull("$25.00") == null }
    }

    // --- Rewards

    @Test
    fun rewardsShowPointsAndTierAndAClaimedCodeAddsPoints() {
        signedIn()
        app.tab("rewards")
        // 320 points is the seeded balance, the base for the sums below.
        app.untilShown("320 points")
        assertEquals("Silver", (app.find("tier_name") as TextView).text.toString())
        app.tap("claim_reward_code_button")
        // the app takes 6-character codes only
        app.type("reward_code_field", "WELCOME50")
        app.tap("claim_reward_button")
        // "WELCOME50" has nine characters and must be refused with this message before any
        // request.
        app.untilShown("Please provide a 6 digit code")
        // 505050 is six digits. After the confirmation it adds 50 points, so the balance goes from
        // 320 to 370.
        app.type("reward_code_field", "505050")
        app.tap("claim_reward_button")
        app.until("the claim's confirmation") { app.findOrNull("Yes") != null }
        app.tap("Yes")
        app.untilShown("Your reward has been added")
        app.tab("wallet")
        // Switching away and back makes the rewards tab read the balance again.
        app.tab("rewards")
        app.untilShown("370 points")
    }

    @Test
    fun rewardDetailsOpenFromTheRewardsList() {
        signedIn()
        app.tab("rewards")
        app.untilShown("Free Breadsticks")
        // the user's own reward, not the catalog's
        app.activity.findViewById<View>(R.id.recycler_rewards).findViewById<View>(R.id.use_reward_btn).performClick()
        app.untilShown("Garlic breadsticks on us.")
    }

    /** A catalogue reward's Claim button. */
    private fun claim(name: String) {
        val list = app.activity.findViewById<RecyclerView>(R.id.recycler_catalog_rewards)
        app.until("'$name' in the catalogue") { app.views(list).any { it is TextView && it.text == name } }
        // Climbs from the title to the ancestor whose parent is the list, which is the row, then
        // clicks that row's own use_reward_btn. first() throws if the title is not inside the
        // list.
        app.views(list).first { it is TextView && it.text == name }.let { title ->
            generateSequence(title) { it.parent as? View }.first { it.parent === list }
        }.findViewById<View>(R.id.use_reward_btn).performClick()
        // The pause gives the reward's screen time to open before the caller taps
        // claim_reward_button.
        app.waitFor()
    }

    @Test
    fun usingARewardShowsItsCode() {
        signedIn()
        app.tab("rewards")
        app.untilShown("Free Breadsticks")
        app.activity.findViewById<View>(R.id.recycler_rewards).findViewById<View>(R.id.use_reward_btn).performClick()
        app.tap("redeem_instore_button")
        val code = (app.find("barcode_text") as TextView).text.toString()
        // The code text is passed as the assertion's message, so a short code is shown when the
        // test fails.
        assertTrue(code, code.length >= 6)
    }

    @Test
    fun catalogueRewardSpendsPointsAndTooFewPointsAreRefused() {
        signedIn()
        app.tab("rewards")
        app.untilShown("320 points")
        claim("Free Bowl")
        app.tap("claim_reward_button")
        // With 320 points, Free Bowl must be refused. $5 Off is then claimed and the balance falls
        // to 70, so it costs 250 points.
        app.untilShown("You don't have enough points for this reward.")
        app.tap("btn_close")
        claim("$5 Off")
        app.tap("claim_reward_button")
        app.untilShown("70 points")
        // The claimed reward must also appear in the user's own list, recycler_rewards.
        app.until("the claimed reward") { app.views(app.activity.findViewById(R.id.recycler_rewards)).any { it is TextView && it.text == "$5 Off" } }
    }

    @Test
    fun achievementDetailsLinkToTheFaq() {
        signedIn()
        app.tab("rewards")
        app.untilShown("320 points")
        (app.find("Achievements").parent as View).performClick()
        // The Achievements label is clicked through its parent view, as with the Links tab below.
        app.tap("challenge_button")
        app.untilShown("Place your first order in the app.")
        app.tap("challenge_link")
        // No intent was drained earlier in this test, so the FAQ link must be the only page
        // opened.
        assertEquals(listOf("https://restaurant.example/faq#achievement-badge"), browsed())
    }

    @Test
    fun subscriptionsAreListedAndTiersInfoOpensTheWebPage() {
        signedIn()
        app.tab("rewards")
        app.untilShown("320 points")
        app.untilShown("Pasta Pass - Monthly")
        app.tap("rewards_tiers_info")
        assertEquals(listOf("https://rewards.example/rewards?f=app#how-it-works"), browsed())
    }

    @Test
    fun addToGooglePayShowsTheFailureOfADeviceWithoutIt() {
        signedIn()
        app.tab("rewards")
        app.untilShown("320 points")
        app.tap("add_to_google_pay")
        // The Robolectric device has no Google Pay, so the failure message must show.
        app.untilShown("Could not add to Google Pay.")
    }

    @Test
    fun unconfirmedUserResendsTheConfirmationThenSeesLapsingPointsAndTheOptInLink() {
        signedIn("nia@example.com")
        app.tab("rewards")
        // The seed's second user is unconfirmed, so rewards show the confirmation notice instead
        // of points.
        app.untilShown("Account Needs Confirmed")
        app.tap("resend_confirmation_btn")
        app.untilShown("Your email confirmation is being sent now")
        // the backend confirms the address; the tab reads the user again when it comes back
        app.tab("wallet")
        app.tab("rewards")
        // Once confirmed, this user's rewards show 320 points.
        app.untilShown("320 points")
        app.tap("progress_bar_warning_text_link")
        // A resumed LearnMore shows that the warning link opened it. btn_close then returns to
        // rewards.
        app.until("learn more") { fragments().any { it is LearnMore && it.isResumed } }
        app.tap("btn_close")
        app.tap("grandfather_indicator_text_link")
        app.tap("opt_in_btn")
        app.untilShown("Welcome to new rewards!")
        // After opting in, the grandfather line must leave the screen.
        app.until("the auto-redeem line gone") { app.findOrNull("grandfather_indicator_text_link") == null }
    }

    // --- Pasta Portal

    @Test
    fun pastaPortalShowsUnreadBadgeAndOpensAMessage() {
        signedIn()
        // getBadge returns null while the app has made no badge, hence the null-safe checks below.
        val badge = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav).getBadge(R.id.pastaPortal)
        app.until("unread badge") { badge?.isVisible == true }
        // The seed gives this user five unread messages.
        assertEquals(5, badge!!.number)
        app.tab("pastaPortal")
        app.untilShown("Welcome!")
        app.tap("Welcome!")
        app.untilShown("Thanks for joining us. Earn a point for every dollar.")
    }

    /** The backend's messages of the signed-in user. */
    private fun backendMessages() = JsonParser.parseString(URL("http://127.0.0.1:8765/messages?authtoken=" +
        DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("auth_token")).readText())
        .asJsonObject.getAsJsonArray("messages").map { it.asJsonObject }

    /** Swipes a row of a list to the left, as a finger does. */
    private fun swipeLeft(row: View) {
        val list = row.parent as View
        // Events go to the list, not the row. y is the row's vertical centre in the list's
        // coordinates, so the list's own touch handling picks the swiped row.
        val y = row.top + row.height / 2f
        val down = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, t: Long) =
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + t, action, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, list.width * 0.9f, 0)
        (1..10).forEach { touch(android.view.MotionEvent.ACTION_MOVE, list.width * (0.9f - it * 0.085f), it * 10L) }
        touch(android.view.MotionEvent.ACTION_UP, list.width * 0.05f, 110)
        // The one-second wait lets the swipe finish before the caller checks the list.
        app.waitFor(1000)
    }

    @Test
    fun pastaPortalMarksAnOpenedMessageReadAndDeletesASwipedOne() {
        signedIn()
        val badge = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav).getBadge(R.id.pastaPortal)
        app.until("unread badge") { badge?.number == 5 }
        app.tab("pastaPortal")
        app.untilShown("Points expire")
        app.tap("Points expire") // no action: it only becomes read
        // Opening one message takes the badge from 5 to 4.
        app.until("one fewer unread") { badge?.number == 4 }
        // single() also fails if the title is missing on the backend or appears more than once.
        assertEquals(false, backendMessages().single { it.get("title").asString == "Points expire" }.get("unread").asBoolean)
        val list = app.activity.findViewById<RecyclerView>(R.id.list_notifications)
        // The row is found as in claim: the title's ancestor that is a direct child of the list.
        swipeLeft(app.views(list).first { it is TextView && it.text == "Points expire" }.let { t ->
            generateSequence(t) { it.parent as? View }.first { it.parent === list } })
        app.until("the swiped message gone") { app.findOrNull("Points expire") == null }
        // Leaving the screen is not enough; the backend is polled until the message is gone there
        // too.
        app.until("deleted on the backend") { backendMessages().none { it.get("title").asString == "Points expire" } }
    }

    @Test
    fun pastaPortalMessagesOpenByTheirAction() {
        signedIn()
        app.tab("pastaPortal")
        app.untilShown("Our Story")
        app.tap("Our Story")
        app.untilShown("Fresh since day one.")
        // back returns from the story to the list before the next message is tapped.
        app.back()
        app.tap("New: Salmon")
        // A link message opens the browser rather than a screen in the app.
        assertEquals(listOf("http://127.0.0.1:8765/links/salmon"), browsed())
        app.tap("Gift cards")
        app.until("the wallet tab") { app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId == R.id.wallet }
        app.untilShown("Buy a Gift Card")
    }

    // --- Push

    @Test
    fun pushTokenIsRegisteredAndATappedPushOpensThePastaPortal() {
        signedIn()
        // the token Firebase handed over at launch goes to the backend once the user said Yes
        app.until("the registered token") {
            // The device endpoint is polled. A JSON null token counts as missing and keeps the
            // wait going.
            JsonParser.parseString(URL("http://127.0.0.1:8765/devices/push?authtoken=" +
                DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("auth_token")).readText())
                .asJsonObject.get("token")?.takeIf { !it.isJsonNull }?.asString == "fcm-test-token"
        }
        val service = Robolectric.buildService(NotificationsService::class.java).create().get()
        // The message is built from a Bundle of data fields. Its msg_type is rewards.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "A cookie for you"); putString("message", "Free cookie with your next bowl."); putString("msg_type", "rewards")
        }))
        // single() fails unless the message posted exactly one notification.
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("A cookie for you", posted.extras.getString(Notification.EXTRA_TITLE))
        // a tap starts the app anew at the pasta portal
        val tap = shadowOf(posted.contentIntent).savedIntents.last()
        app.activity.finish()
        // setup() takes the new activity through create, start and resume with the tapped intent.
        val opened = Robolectric.buildActivity(TabActivity::class.java, tap).setup().get()
        app.waitFor(1000)
        assertEquals(R.id.pastaPortal, opened.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        // The new activity's fragment manager is passed explicitly rather than going through
        // app.activity.
        app.until("the pasta portal") { fragments(opened.supportFragmentManager).any { it is PastaPortal && it.isResumed } }
    }

    @Test
    fun pastaPortalLinksTabListsLinks() {
        signedIn()
        app.tab("pastaPortal")
        app.untilShown("Welcome!")
        // a tab's label sits in its TabView, which selects the tab when tapped
        (app.find("Links").parent as View).performClick()
        app.untilShown("Nutrition")
        app.tap("Nutrition")
        // The link opens in the browser, and it must be the only page opened in this test.
        assertEquals(listOf("http://127.0.0.1:8765/links/nutrition"), browsed())
    }
}
