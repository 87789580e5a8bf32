package com.selnonex.piada.ui

import android.app.Dialog
import android.content.Context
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
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.extensions.NotificationsService
import com.selnonex.piada.helpers.SingletonHolder
import com.selnonex.piada.ui.account.AccountWizard
import com.selnonex.piada.ui.account.wizard.WizardViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The Account, Wallet, Rewards and Pasta Portal tabs, driven from the app's start against the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTabsTest {
    private lateinit var app: AppDriver
    private val factory = Class.forName("com.selnonex.piada.data.DataProviderSingletonFactory").getField("INSTANCE")
        .get(null) as (Context) -> DataProviderSingleton

    @Before
    fun start() {
        // Another JVM's backend may hold the port for a while; this test's resets need its own.
        val end = System.currentTimeMillis() + 30000
        while (!BackendServer.isRunning() && System.currentTimeMillis() < end) {
            BackendServer.start(); if (!BackendServer.isRunning()) Thread.sleep(500)
        }
        BackendServer.reset()
        // DataProviderSingleton lives for the whole JVM and Robolectric hands it the first
        // application context again: start each test signed out, on a first run.
        freshSingleton { factory(RuntimeEnvironment.getApplication()) }
        app = AppDriver()
        // Firebase hands the device its push token at launch; there is no Play service here
        Robolectric.buildService(NotificationsService::class.java).create().get().onNewToken("fcm-test-token")
    }

    @After
    fun leaveNoUserBehind() {
        // later test classes in this JVM get a fresh singleton over cleared preferences
        DataProviderSingleton.getInstance(app.activity).sharedPrefs.edit().clear().commit()
        freshSingleton(factory)
    }

    private fun freshSingleton(creator: (Context) -> DataProviderSingleton) {
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, null)
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, creator)
    }

    // --- helpers: shown dialogs are separate windows, so they are searched too

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun allViews(): List<View> =
        app.views() + dialogs().flatMap { d -> d.window?.decorView?.let { app.views(it) }.orEmpty() }

    private fun findOrNull(target: String): View? {
        val shown = allViews().filter { it.isShown }
        return shown.lastOrNull { app.idName(it) == target }
            ?: shown.lastOrNull { it is TextView && it.text.toString().equals(target, true) }
    }

    private fun find(target: String): View =
        findOrNull(target) ?: error("no view '$target' on screen:\n${app.screen()}\ndialogs:\n" +
            dialogs().joinToString("\n") { d -> allTexts(d).joinToString(" | ") })

    private fun allTexts(d: Dialog) =
        d.window?.decorView?.let { app.views(it) }.orEmpty().filter { it.isShown && it is TextView }
            .map { (it as TextView).text.toString() }

    private fun shownTexts(): List<String> = allViews().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Taps after the single-click guard's 1.5 s window has passed. */
    private fun tap(target: String) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        find(target).performClick()
        app.waitFor(300)
    }

    /** Taps the list row (the nearest clickable parent) that shows this text. */
    private fun tapRow(text: String) {
        var v: View = find(text)
        while (!v.hasOnClickListeners()) v = v.parent as View
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        v.performClick()
        app.waitFor(300)
    }

    private fun type(target: String, text: String) { (find(target) as EditText).setText(text); app.waitFor(100) }

    /** Polls until the condition holds (network answers arrive on other threads). */
    private fun until(what: String, timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen:\n${app.screen()}\ndialogs: " +
                dialogs().joinToString("\n") { d -> allTexts(d).joinToString(" | ") })
            app.waitFor(100)
        }
    }

    private fun untilShown(text: String) = until("'$text'") { shownTexts().any { it.contains(text) } }


    /** All fragments, nested ones included. */
    private fun fragments(fm: FragmentManager = app.activity.supportFragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The wizard's page at a step (ViewPager2 keeps its neighbours laid out too). */
    private fun wizardPage(step: Int): View {
        until("wizard step $step") { fragments().any { it.tag == "f$step" && it.view?.isShown == true } &&
            fragments().filterIsInstance<AccountWizard>().single().requireView()
                .findViewById<ViewPager2>(R.id.wizard_viewpager).currentItem == step }
        return fragments().first { it.tag == "f$step" }.requireView()
    }

    private fun fillPage(step: Int, vararg fields: Pair<Int, String>) {
        val page = wizardPage(step)
        fields.forEach { (id, text) -> page.findViewById<EditText>(id).setText(text) }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        page.findViewById<View>(R.id.next_btn).performClick()
        app.waitFor(300)
    }

    private fun signIn(password: String = "password1") {
        tap("login_btn")
        type("emailAddress", "test@example.com")
        type("password", password)
        tap("login_btn")
    }

    /** The signed-in user as the backend holds it. */
    private fun backendUser(): JsonObject {
        val token = DataProviderSingleton.getInstance(app.activity).getSharedPreferenceVal("auth_token")
        val text = URL("http://127.0.0.1:8765/users/me?authtoken=$token").readText()
        return JsonParser.parseString(text).asJsonObject
    }

    private fun signedIn() {
        signIn()
        until("notifications prompt") { findOrNull("Yes") != null }
        tap("Yes")
        until("the account screen") { findOrNull("text_username") != null }
    }

    // --- Account

    @Test
    fun signInShowsTheUsersNameAndSignOutLeavesTheAccount() {
        signIn()
        // first sign-in asks about notifications; notifications are on, so Yes goes to the account
        until("notifications prompt") { findOrNull("Yes") != null }
        tap("Yes")
        untilShown("Test User")
        tap("signout_row")
        tap("Yes")
        until("signed out") { DataProviderSingleton.getInstance(app.activity).getUser() == null }
        app.tab("account")
        untilShown("Create Account")
    }

    @Test
    fun wrongPasswordShowsTheBackendsMessage() {
        signIn("wrong-password")
        untilShown("The email or password you entered is incorrect.")
        assertTrue(shownTexts().contains("Could not log in"))
    }

    @Test
    fun accountWizardCreatesAnAccountAndSignsIn() {
        tap("register_btn")
        fillPage(0, R.id.wizard_first_name to "Nova", R.id.wizard_last_name to "Person")
        // a fresh address each run, in case another JVM's backend answers on the port
        fillPage(1, R.id.wizard_email to "nova.${System.currentTimeMillis()}@example.com")
        fillPage(2, R.id.wizard_password to "password7")
        fillPage(3, R.id.wizard_cell to "6145550123")
        fillPage(4, R.id.wizard_birthday to "5/17/1990")
        fillPage(5)
        val summary = wizardPage(6)
        assertEquals("Nova Person", summary.findViewById<TextView>(R.id.wizard_correct_name).text.toString())
        assertEquals("*********", summary.findViewById<TextView>(R.id.wizard_correct_password).text.toString())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        summary.findViewById<View>(R.id.next_btn).performClick()
        until("the account screen") { findOrNull("text_username") != null }
        assertEquals("Nova Person", (find("text_username") as TextView).text.toString())
    }

    @Test
    fun editedNameIsSavedOnTheBackend() {
        signedIn()
        tap("edit_profile_row")
        until("the profile form") { (findOrNull("first_name") as? EditText)?.text?.toString() == "Test" }
        type("first_name", "Tessa")
        tap("continue_btn")
        untilShown("Account has been updated.")
        assertEquals("Tessa", backendUser().get("first_name").asString)
    }

    @Test
    fun settingsSwitchIsSavedOnTheBackend() {
        signedIn()
        tap("settings_row")
        // the switches listen once the user's settings have arrived
        until("settings") { ViewModelProvider(app.activity).get(WizardViewModel::class.java).mUser.value != null }
        (find("switch_piada_gives_opt_in") as SwitchCompat).isChecked = true
        until("the setting on the backend") {
            backendUser().getAsJsonObject("settings").get("piada_gives_opt_in")?.asBoolean == true
        }
    }

    // --- Wallet

    @Test
    fun walletListsGiftCardsAndAddsOne() {
        signedIn()
        app.tab("wallet")
        untilShown("$25.00")
        tap("add_card_btn")
        type("card_number", "6006491000000029")
        type("card_pin", "4321")
        tap("Apply")
        untilShown("Gift card added.")
        untilShown("$50.00")
    }

    @Test
    fun purchasedGiftCardShowsTheBackendsMessage() {
        signedIn()
        app.tab("wallet")
        untilShown("$25.00")
        tap("purchase_giftcard_btn")
        tap("amount_btn_25")
        tap("gc_recipient_me_btn")
        tap("gift_card_purchase_button")
        tap("confirm_order_button")
        // pay with the saved card
        until("saved cards") { findOrNull("•••• •••• •••• 1111") != null }
        tapRow("•••• •••• •••• 1111")
        tap("submit_order_button")
        untilShown("Your $25.00 gift card has been added to your wallet.")
    }

    // --- Rewards

    @Test
    fun rewardsShowPointsAndTierAndAClaimedCodeAddsPoints() {
        signedIn()
        app.tab("rewards")
        untilShown("320 points")
        assertEquals("Silver", (find("tier_name") as TextView).text.toString())
        tap("claim_reward_code_button")
        // the app takes 6-character codes only
        type("reward_code_field", "WELCOME50")
        tap("claim_reward_button")
        untilShown("Please provide a 6 digit code")
        type("reward_code_field", "505050")
        tap("claim_reward_button")
        tap("Yes")
        untilShown("Your reward has been added")
        app.tab("wallet")
        app.tab("rewards")
        untilShown("370 points")
    }

    @Test
    fun rewardDetailsOpenFromTheRewardsList() {
        signedIn()
        app.tab("rewards")
        untilShown("Free Breadsticks")
        // the user's own reward, not the catalog's
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        app.activity.findViewById<View>(R.id.recycler_rewards).findViewById<View>(R.id.use_reward_btn).performClick()
        untilShown("Garlic breadsticks on us.")
    }

    // --- Pasta Portal

    @Test
    fun pastaPortalShowsUnreadBadgeAndOpensAMessage() {
        signedIn()
        val badge = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav).getBadge(R.id.pastaPortal)
        until("unread badge") { badge?.isVisible == true }
        assertEquals(3, badge!!.number)
        app.tab("pastaPortal")
        untilShown("Welcome!")
        tapRow("Welcome!")
        untilShown("Thanks for joining us. Earn a point for every dollar.")
    }

    @Test
    fun pastaPortalLinksTabListsLinks() {
        signedIn()
        app.tab("pastaPortal")
        untilShown("Welcome!")
        // a tab's label sits in its TabView, which selects the tab when tapped
        (find("Links").parent as View).performClick()
        untilShown("Nutrition")
    }
}
