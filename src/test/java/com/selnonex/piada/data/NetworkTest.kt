/*
 * Checks the network layer end to end: each test sends real requests through PiadaApi and OloApi
 * to the backend started before it, then checks the VolleyResponseObj given to the completion
 * callback. The call helper turns that callback into a return value by pumping the main looper, so
 * every request here must go through it or its answer is never seen. The login token is passed on
 * to the later header- and body-authenticated calls.
 */
package com.selnonex.piada.data

import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.models.GiftCardPurchase
import com.selnonex.piada.data.models.GiftCardPurchaseCreditCard
import com.selnonex.piada.data.models.GiftCardPurchaseGiftCard
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The network layer (PiadaApi/OloApi over VolleyHandleRequest) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @Before
    fun startBackend() {
        BackendServer.start()
        // Reset follows start so each test begins from the backend's reset state, whatever an
        // earlier test in the same JVM changed.
        BackendServer.reset()
    }

    /** Sends one call and runs the main looper (where Volley delivers) until onComplete has fired. */
    private fun call(send: ((VolleyResponseObj) -> Unit) -> Unit): VolleyResponseObj {
        var result: VolleyResponseObj? = null
        // The callback only stores the response. The loop below is what lets it run, because
        // Robolectric does not advance the main looper while the test thread waits.
        send { result = it }
        val end = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // The short sleep gives the request's worker thread time to finish between idles, and
            // the 15 s deadline bounds a request that hangs.
            Thread.sleep(10)
        }
        return result ?: error("no answer within 15 s")
    }

    /**
     * A refused login fails the test at data!!, so no later step runs with a missing token.
     */
    private fun logIn(): String =
        JSONObject(call { PiadaApi.logIn("test@example.com", "password1", it) }.data!!).getString("auth_token")

    @Test
    fun jsonBodyAndHeadersReachTheBackendAndItsAnswerComesBackAsData() {
        // the JSON body carries the credentials
        val login = call { PiadaApi.logIn("test@example.com", "password1", it) }
        assertNull(login.error)
        val token = JSONObject(login.data!!).getString("auth_token")
        // the token travels as a header
        val me = call { PiadaApi.validateAuthToken(token, it) }
        assertNull(me.error)
        assertEquals("test@example.com", JSONObject(me.data!!).getString("email"))
        // an Olo call: body with vendorid and token, answered with the new basket
        val basket = call { OloApi.createBasket(token, "101", it) }
        assertEquals("101", JSONObject(basket.data!!).getString("vendorid"))
    }

    @Test
    fun errorBodiesReachOnCompleteAsErrorResponses() {
        val wrong = call { PiadaApi.logIn("test@example.com", "wrong-password", it) }
        assertNull(wrong.data)
        // ErrorResponse is compared by equality, so both codes and the exact message text must
        // match.
        assertEquals(ErrorResponse(401, "The email or password you entered is incorrect.", 401), wrong.error)

        val token = logIn()
        // Only the backend drops the token; the next call still sends it and must come back with
        // code 498 and no data.
        BackendServer.expireToken(token)
        val expired = call { PiadaApi.getFullUser(token, it) }
        assertNull(expired.data)
        assertEquals(498, expired.error!!.code)
    }

    @Test
    fun giftCardPurchaseHandsOnTheUserMessageHeader() {
        val purchase = GiftCardPurchase(
            GiftCardPurchaseCreditCard("Test User", "4111111111111111", "123", "12", "2030", "43215", false),
            null, null, GiftCardPurchaseGiftCard(25.0, "26628", null), null, null
        )
        val token = logIn()
        val result = call { PiadaApi.purchaseGiftCard(purchase, token, it) }
        assertNull(result.error)
        assertEquals(25.0, JSONObject(result.data!!).getDouble("balance"), 0.001)
        // The response headers arrive as one JSON string, parsed here so each header can be read
        // by name.
        val headers = JSONObject(result.headers!!)
        assertEquals("Your \$25.00 gift card has been added to your wallet.", headers.getString("X-User-Message"))
        assertEquals("success", headers.getString("X-User-Message-Severity"))
    }
}
