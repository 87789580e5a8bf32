package com.selnonex.piada.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selnonex.piada.AppDriver
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.helpers.SingletonHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Account, Wallet, Rewards and Pasta Portal tabs, driven from the app's start against the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTabsTest {
    private lateinit var app: AppDriver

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
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, null)
        val factory = Class.forName("com.selnonex.piada.data.DataProviderSingletonFactory").getField("INSTANCE")
            .get(null) as (Context) -> DataProviderSingleton
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(DataProviderSingleton.Companion, { _: Context -> factory(RuntimeEnvironment.getApplication()) })
        app = AppDriver()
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

    private fun signIn(password: String = "password1") {
        tap("login_btn")
        type("emailAddress", "test@example.com")
        type("password", password)
        tap("login_btn")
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
}
