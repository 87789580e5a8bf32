/*
 * Checks DataProviderSingleton on a freshly started app against the backend replacement. The tests
 * cover restoring the user from a stored token and caching the restaurants, dropping the user when
 * the token expires, and making a new basket current at its location. They also cover clearing
 * everything on log-out and finishing account creation without a Firebase token. A token comes
 * from a direct API sign-in and is written to the shared preferences the singleton reads at start,
 * so storedToken runs before startApp. Volley delivers on the main looper, so every wait keeps
 * that looper running.
 */
package com.selnonex.piada.data

import android.content.Context
import com.selnonex.piada.AppDriver
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.models.VolleyResponseObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The rules DataProviderSingleton holds, on the app as it starts, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DataProviderSingletonTest {
    /**
     * A getter, so each read fetches the preferences of the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("com.selnonex.piada", Context.MODE_PRIVATE)

    @Before
    fun fresh() = AppDriver.freshProcess()

    /** Runs the main looper (where Volley delivers) until done() holds, for at most 15 s. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met within 15 s" }
            // idleMainLooper runs what Volley has posted; the short sleep lets the network threads
            // answer between passes.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun storedToken(): String {
        var login: VolleyResponseObj? = null
        // Signs in through PiadaApi directly, not the singleton, so only the stored token reaches
        // the app.
        PiadaApi.logIn("test@example.com", "password1") { login = it }
        waitUntil { login != null }
        val token = JSONObject(login!!.data!!).getString("auth_token")
        // commit writes synchronously, so the token is stored before AppDriver starts the app that
        // reads it.
        prefs.edit().putString("auth_token", token).commit()
        return token
    }

    /** Starts the app and waits until its singleton has stored the restaurants (and restored the user). */
    private fun startApp(signedIn: Boolean = true): DataProviderSingleton {
        val app = AppDriver()
        val dp = DataProviderSingleton.getInstance(app.activity)
        // Three is the number of restaurants the backend replacement serves, 101 to 103; with
        // signedIn false, only the restaurant condition is waited for.
        waitUntil { (!signedIn || dp.getCurrentUser() != null) && storedRestaurants(dp).size == 3 }
        return dp
    }

    private fun storedRestaurants(dp: DataProviderSingleton) =
        runBlocking(Dispatchers.IO) { dp.restaurantDao.getAll().orEmpty().map { it.id }.sorted() }

    @Test
    fun appStartRestoresTheUserFromTheStoredTokenAndStoresTheRestaurants() {
        val token = storedToken()
        val dp = startApp()
        assertEquals("test@example.com", dp.getCurrentUser()!!.email)
        assertEquals(token, dp.getCurrentUser()!!.auth_token)
        assertEquals(listOf("101", "102", "103"), storedRestaurants(dp))
        assertEquals("1001", runBlocking(Dispatchers.IO) { dp.restaurantDao.findById("101")!!.extref })
    }

    @Test
    fun anExpiredTokenDropsTheUser() {
        val token = storedToken()
        val dp = startApp()
        // The server forgets the token; the next full-user fetch then gets a rejection, and the
        // singleton clears its user.
        BackendServer.expireToken(token)
        dp.getFullUser { }
        waitUntil { dp.getCurrentUser() == null }
    }

    @Test
    fun aCreatedBasketBecomesTheCurrentBasketAtItsLocation() {
        storedToken()
        val dp = startApp()
        var created = false
        dp.createBasket("101") { created = it }
        waitUntil { created }
        val basket = dp.getCurrentBasket()!!
        assertEquals("101", basket.vendorid)
        assertEquals("101", dp.getCurrentLocation()!!.id)
        // The new basket's id is also written to preferences under basket_id.
        assertEquals(basket.id, prefs.getString("basket_id", null))
        // a pickup basket at a drive-thru restaurant starts as drive-thru
        assertEquals("drivethru", basket.deliverymode)
    }

    @Test
    fun loggingOutClearsTheStoredTokenUserAndBasket() {
        val token = storedToken()
        val dp = startApp()
        var created = false
        dp.createBasket("101") { created = it }
        waitUntil { created }
        var loggedOut = false
        dp.logOut { loggedOut = it }
        waitUntil { loggedOut }
        assertNull(prefs.getString("auth_token", null))
        assertNull(prefs.getString("basket_id", null))
        assertNull(dp.getCurrentUser())
        assertNull(dp.getCurrentBasket())
        // the server has ended the session too
        var me: VolleyResponseObj? = null
        // The old token is checked against the server directly; an error 498 shows that the
        // session ended there too.
        PiadaApi.validateAuthToken(token) { me = it }
        waitUntil { me != null }
        assertEquals(498, me!!.error!!.code)
    }

    @Test
    fun deviceTokenRegistrationAnswersSoAccountCreationCompletes() {
        val dp = startApp(signedIn = false)
        // no Play services here: the Firebase token never arrives, and creating an account still ends
        var created: Any? = null
        // created takes whichever callback's value arrives, so the wait ends on success or on
        // failure, and the asserts below decide which it was.
        dp.createUser("New", "Person", "fresh@example.com", "password1", "6145550123", null, null, { created = it }, { created = it })
        waitUntil { created != null }
        assertEquals("fresh@example.com", dp.getCurrentUser()!!.email)
        assertEquals(dp.getCurrentUser()!!.auth_token, prefs.getString("auth_token", null))
        // the token as Firebase hands it on, for a user who opted in
        dp.setUserNotificationOptIn(true)
        dp.setDeviceToken("device-token-1")
        var registered: Any? = null
        dp.registerDeviceToken({ registered = it }, { registered = it })
        waitUntil { registered != null }
        // Only the success callback can leave true here; a failure's value fails this check.
        assertEquals(true, registered)
    }
}
