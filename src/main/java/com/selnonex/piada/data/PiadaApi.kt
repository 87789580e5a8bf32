/*
 * Turns each server endpoint the app calls into one function that answers asynchronously through
 * an onComplete callback. A shared default header map is filled once in init with the API key,
 * JSON content headers, device type and app version, and setDeviceToken can add a device id to it
 * later. Most methods copy that map for the call, add the user's auth token, build a JSON body
 * from a HashMap, and pass URL, callbacks, body and headers to VolleyHandleRequest.
 * purchaseGiftCard differs: it also receives response headers through a third callback and waits
 * until both those headers and the body have arrived, or an error is reported.
 */
package com.selnonex.piada.data

import com.android.volley.VolleyError
import com.selnonex.piada.R
import com.selnonex.piada.data.models.GiftCardAutoReloadPurchase
import com.selnonex.piada.data.models.GiftCardPurchase
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.data.network.parseError
import com.selnonex.piada.helpers.AppStrings
import org.json.JSONObject

/**
 * Singleton over the HTTP API. Each method builds headers and an optional JSON body and sends one
 * request. It reports through onComplete with either data holding the raw response text or
 * error set.
 */
object PiadaApi {
    /**
     * Read once, when the object is first used. Every endpoint path is appended to it with no
     * separator, so a base of "api/" plus "users/login" gives "api/users/login".
     */
    private val url = AppStrings.get(R.string.piada_one_api_url)
    /**
     * Property initializers and the init block run in the order they appear, so apiKey and
     * appVersion already hold their values when init copies them into the header map.
     */
    private val apiKey = AppStrings.get(R.string.PIADA_API_KEY)
    private val appVersion: String = AppStrings.get(R.string.DASHBOARD_APP_VERSION)

    /**
     * Shared default headers. Only init and setDeviceToken write to it. Most methods copy it into
     * a fresh map before adding per-call headers, but logIn, createUser, logOut and
     * getRewardsForLocation pass this map object itself.
     */
    private var piadaHeaders = HashMap<String, String>()

    /**
     * Runs once per process, on first access to the object, so these five headers are in place
     * before any method builds a request.
     */
    init {
        piadaHeaders["x-api-key"] = apiKey
        piadaHeaders["Accept"] = "application/json"
        piadaHeaders["Content-Type"] = "application/json"
        piadaHeaders["x-device-type"] = "android"
        piadaHeaders["X-App-Version"] = appVersion
    }

    /**
     * Adds X-Device-Id, or replaces it on a second call, in the shared map. Methods that copy the
     * map take a snapshot at call time, so only requests whose headers are built after this call
     * carry the id.
     */
    fun setDeviceToken(token: String) {
        piadaHeaders["X-Device-Id"] = token
    }

    /**
     * Sends the credentials as a JSON body. No auth-token header is added, only the shared
     * defaults.
     */
    fun logIn (email: String, password: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["email"] = email
        bodyHashMap["password"] = password
        // JSONObject over a String map gives a body such as {"email":"a@b","password":"x"}. The
        // key order follows the HashMap and is not fixed.
        val body = JSONObject(bodyHashMap).toString()

        // This success/error pair recurs in almost every method. On success the raw response text
        // is handed on unparsed with a null error, and the caller parses it. On failure the
        // VolleyError is turned into an ErrorResponse by parseError and the data slot is null, so
        // exactly one of the two is set.
        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        // The shared map is passed directly rather than copied, so the request gets whatever
        // defaults it holds right now, including X-Device-Id if setDeviceToken ran earlier.
        VolleyHandleRequest(url + "users/login", success, error).POST(body, null, piadaHeaders)
    }

    /**
     * Sends the token in a header on a GET with no body, and reports the server's answer through
     * onComplete unchanged.
     */
    fun validateAuthToken (authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        // Copying before adding the token keeps per-user tokens out of the shared map, so two
        // calls with different tokens cannot see each other's header.
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/validate", success, error).GET(null, null, headers)
    }

    /**
     * Same header setup as validateAuthToken but against users/me. updateUser sends its PUT to
     * this same path.
     */
    fun getFullUser(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me", success, error).GET(null, null, headers)
    }

    /**
     * birthday and basketId are optional. The other five fields are always placed in the body,
     * even when empty.
     */
    fun createUser (
        firstName: String,
        lastName: String,
        emailAddress: String,
        password: String,
        cellNumber: String,
        birthday: String?,
        basketId: String?,
        onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["first_name"] = firstName
        bodyHashMap["last_name"] = lastName
        bodyHashMap["email"] = emailAddress
        bodyHashMap["password"] = password
        bodyHashMap["contact_number"] = cellNumber
        // Empty strings count as absent here, so birthday "" leaves the "birthday" key out of the
        // body entirely, and a basketId of "b1" is sent under the key "basketid".
        if(birthday != null && birthday != "") { bodyHashMap["birthday"] = birthday }
        if(basketId != null && basketId != "") { bodyHashMap["basketid"] = basketId }
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users", success, error).POST(body, null, piadaHeaders)
    }

    /**
     * Partial update: each nullable field is sent only when given. The body is sent with PUT to
     * the same users/me path that getFullUser reads.
     */
    fun updateUser (
        authToken: String,
        firstName: String?,
        lastName: String?,
        emailAddress: String?,
        new_password: String?,
        current_password: String?,
        cellNumber: String?,
        birthday: String?,
        basketId: String?,
        onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {

        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val bodyHashMap = HashMap<String, String>()
        if(firstName != null) { bodyHashMap["first_name"] = firstName }
        if(lastName != null) { bodyHashMap["last_name"] = lastName }
        if(emailAddress != null) { bodyHashMap["email"] = emailAddress }
        // The password change needs both values. If only one of new_password and current_password
        // is non-null, neither key is sent, so the rest of the update goes through with no
        // password change.
        if(new_password != null && current_password != null) {
            bodyHashMap["current_password"] = current_password
            bodyHashMap["new_password"] = new_password
        }
        // Unlike birthday and basketId, these plain null checks let an empty string through, so
        // cellNumber "" is sent as "contact_number":"".
        if(cellNumber != null) { bodyHashMap["contact_number"] = cellNumber }
        if(birthday != null && birthday != "") { bodyHashMap["birthday"] = birthday }
        if(basketId != null && basketId != "") { bodyHashMap["basketid"] = basketId }

        // When every optional argument is null, the map is empty and the body is "{}", which is
        // still sent as a PUT.
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me", success, error).PUT(body, null, headers)
    }

    /**
     * The token to end travels in the JSON body under "authtoken", not in a header, and the shared
     * defaults are sent without a copy.
     */
    fun logOut (authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["authtoken"] = authToken
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/logout", success, error).POST(body, null, piadaHeaders)
    }

    /**
     * The token is placed in the URL path and vendorId in the query string, and no auth header is
     * added. For example, token "t1" and vendorId "9" give users/t1/qualifyingrewards?vendorId=9.
     */
    fun getRewardsForLocation (authToken: String, vendorId: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/"+authToken+"/qualifyingrewards?vendorId="+vendorId, success, error).GET(null, null, piadaHeaders)
    }

    /**
     * Because values are typed Any, JSONObject keeps their JSON types: a Boolean true is sent as
     * true, not "true" as the String-map methods would produce.
     */
    fun updateUserSettings(authToken: String, settings: HashMap<String, Any>, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val body = JSONObject(settings).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/settings", success, error).PUT(body, null, headers)
    }

    /**
     * Registers the token in the request body with a fixed device_type of "android". This is
     * separate from the X-Device-Id header that setDeviceToken puts on later requests.
     */
    fun postRegisterDeviceToken(deviceToken: String, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        // Some methods spell this header "X-Olo-Auth-Token" and others "x-olo-auth-token". HashMap
        // keys are case-sensitive, but the copied defaults hold neither spelling, so each request
        // carries one copy. HTTP treats header names case-insensitively.
        headers["X-Olo-Auth-Token"] = authToken

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["token"] = deviceToken
        bodyHashMap["device_type"] = "android"
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "devices/push", success, error).POST(body, null, headers)
    }

    /**
     * Authenticated GET of the user's favourites. The raw JSON text is handed to onComplete.
     */
    fun getFavorites(authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/faves", success, error).GET(null, null, headers)
    }

    /**
     * The order id is appended straight into the path, for example id "123" gives orders/123.
     */
    fun getOrderById(id: String, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken 

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "orders/" + id, success, error).GET(null, null, headers)
    }

    /**
     * POST with an empty-string body to orders/{id}/arrived. Only the path and auth header carry
     * information.
     */
    fun setGuestArrived(id: String, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "orders/" + id + "/arrived", success, error).POST("", null, headers)
    }

    /**
     * Authenticated GET with no body. The pattern is the same as getFavorites, with a different
     * path.
     */
    fun getRecentOrders(authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/recentorders", success, error).GET(null, null, headers)
    }

    /**
     * Authenticated GET of users/me/rewards.
     */
    fun getUserRewards(authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/rewards", success, error).GET(null, null, headers)
    }

    /**
     * Authenticated GET of users/me/challenges.
     */
    fun getUserChallenges(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/challenges", success, error).GET(null, null, headers)
    }

    /**
     * Authenticated GET of users/me/programs.
     */
    fun getUserPrograms(authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/programs", success, error).GET(null, null, headers)
    }

    /**
     * Asks for summaries filtered to status=alive. getAllUserSubscriptions below hits the same
     * path without the status filter.
     */
    fun getAliveUserSubscriptions(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/subscriptions?status=alive&summary=true", success, error).GET(null, null, headers)
    }

    /**
     * Same path as getAliveUserSubscriptions but only summary=true, so subscriptions of every
     * status are returned.
     */
    fun getAllUserSubscriptions(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/subscriptions?summary=true", success, error).GET(null, null, headers)
    }

    /**
     * The map holds only Strings, so reward_id 7 is sent as the JSON string "7", not the number 7.
     */
    fun claimCatalogReward(reward_id: Int, program_id: String, authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["reward_id"] = reward_id.toString()
        bodyHashMap["program_id"] = program_id
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "loyalty/claim_reward", success, error).POST(body, null, headers)
    }

    /**
     * The claim code travels in the path, and the PUT body is an empty string.
     */
    fun claimRewardCode(claim_code: String, authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "reward_codes/" + claim_code, success, error).PUT("", null, headers)
    }

    /**
     * POST with an empty-string body. The auth header alone identifies whose confirmation email is
     * sent.
     */
    fun resendEmailconfirmation(authtoken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authtoken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/confirm/email/send", success, error).POST("", null, headers)
    }

    /**
     * Authenticated GET of the messages list. setNotificationRead and deleteNotification act on
     * single entries under the same path.
     */
    fun getPastaPortalNotifications(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "messages", success, error).GET(null, null, headers)
    }

    /**
     * Sends {"unread":"false"}. The value is the string "false", not a JSON boolean, because the
     * body map holds Strings.
     */
    fun setNotificationRead(id: Int, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["unread"] = "false"

        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "messages/" + id, success, error).PUT(body, null, headers)
    }

    /**
     * DELETE on the same messages/{id} path that setNotificationRead updates, with no body.
     */
    fun deleteNotification(id: Int, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "messages/" + id, success, error).DELETE(null, null, headers)
    }

    /**
     * Authenticated GET of links.
     */
    fun getPastaPortalLinks(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["x-olo-auth-token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "links", success, error).GET(null, null, headers)
    }

    /**
     * With no token, the header is still sent, holding the literal text "nil" instead of being
     * left out.
     */
    fun queryLocations(authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) { headers["x-olo-auth-token"] = authToken } else { headers["x-olo-auth-token"] = "nil" }

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "locations", success, error).GET(null, null, headers)
    }

    /**
     * Same "nil" substitution as queryLocations. The location id is appended to menus/ as given.
     */
    fun queryMenu(authToken: String?, locationId: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) { headers["x-olo-auth-token"] = authToken } else { headers["x-olo-auth-token"] = "nil" }

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "menus/" + locationId, success, error).GET(null, null, headers)
    }

    /**
     * Only the default headers are sent. No auth token is involved, so the basket id in the path
     * is the only identifier.
     */
    fun getBasketUpsells(basketId: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "baskets/" + basketId + "/upsells", success, error).GET(null, null, headers)
    }


    /**
     * Unlike queryLocations, a null authToken leaves the auth header out entirely rather than
     * sending "nil".
     */
    fun applyRewardCode(rewardcode: String, bid: String, authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) {
            headers["X-Olo-Auth-Token"] = authToken
        }

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["rewardcode"] = rewardcode

        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "baskets/" + bid + "/reward", success, error).PUT(body, null, headers)
    }

    fun removeRewardCode(rewardcode: String, bid: String, authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) {
            headers["X-Olo-Auth-Token"] = authToken
        }

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        // The code goes in the query string as given, for example rewardcode "ABC" and bid "42"
        // give baskets/42/reward?rewardcode=ABC.
        VolleyHandleRequest(url + "baskets/" + bid + "/reward?rewardcode=" + rewardcode, success, error).DELETE(null, null, headers)
    }

    /**
     * Mirrors applyRewardCode but sends "couponcode" in a PUT to baskets/{bid}/coupon.
     */
    fun applyPromoCode(couponcode: String, bid: String, authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) {
            headers["X-Olo-Auth-Token"] = authToken
        }

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["couponcode"] = couponcode

        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "baskets/" + bid + "/coupon", success, error).PUT(body, null, headers)
    }

    fun removePromoCode(couponcode: String, bid: String, authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) {
            headers["X-Olo-Auth-Token"] = authToken
        }

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        // For example, couponcode "SAVE" and bid "42" give baskets/42/coupon?couponcode=SAVE,
        // deleted with no body.
        VolleyHandleRequest(url + "baskets/" + bid + "/coupon?couponcode=" + couponcode, success, error).DELETE(null, null, headers)
    }

    /**
     * POST with an empty-string body. The auth header is optional, as in the reward and coupon
     * methods.
     */
    fun validateBasket(basketId: String, authToken: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        if(authToken != null) {
            headers["X-Olo-Auth-Token"] = authToken
        }

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "baskets/" + basketId + "/validate", success, error).POST("", null, headers)
    }

    /**
     * No auth header is added, only the shared defaults.
     */
    fun getAvailableTimes(basketId: String, startTime: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {

        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)

        val endpoint = "baskets/" + basketId + "/availabletimes"

        val bodyHashMap = HashMap<String, String>()
        // Without a startTime the map stays empty and the body becomes "{}". With one, it is
        // {"starttime":value}.
        if(startTime != null) {
            bodyHashMap["starttime"] = startTime
        }
        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        // The JSON body is handed to the GET call here, unlike the other GETs in this object,
        // which pass null.
        VolleyHandleRequest(url + endpoint, success, error).GET(body, null, headers)
    }

    /**
     * id is nullable and string concatenation turns null into the text "null", so a null id
     * requests features/null.
     */
    fun getFeatureImage(id: String?, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "features/" + id, success, error).GET(null, null, headers)
    }

    /**
     * Needs no token or arguments, only the default headers.
     */
    fun getGlobalAppMessage(onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "app_messages/global", success, error).GET(null, null, headers)
    }

    /**
     * Authenticated GET of the user's gift cards. addGiftCard posts to the same path.
     */
    fun getGiftCards(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards", success, error).GET(null, null, headers)
    }

    /**
     * POSTs card_number and pin as JSON strings to the same gift-cards path that getGiftCards
     * reads.
     */
    fun addGiftCard(card_number: String, pin: String, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val bodyHashMap = HashMap<String, String>()
        bodyHashMap["card_number"] = card_number
        bodyHashMap["pin"] = pin

        val body = JSONObject(bodyHashMap).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards", success, error).POST(body, null, headers)
    }

    /**
     * The Int id is converted to text in the path, for example 15 gives gift-cards/15.
     */
    fun deleteGiftCard(id: Int, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards/" + id, success, error).DELETE(null, null, headers)
    }

    /**
     * Unlike the other methods, the result carries the response headers as a third field, so
     * onComplete fires only once both body and headers are known, or as soon as an error is
     * recorded.
     */
    fun purchaseGiftCard(giftCardPurchase: GiftCardPurchase, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        // The request body is the purchase object converted to a map and then to a JSON object.
        val body = JSONObject(giftCardPurchase.toHashMap()).toString()

        // Build our response object
        var success: String = ""
        // error and responseHeaders start as null, and success starts as "". Because these local
        // vars are captured and reassigned inside handleCallback, Kotlin cannot smart-cast them,
        // so the reads below use !!.
        var error: ErrorResponse? = null
        var responseHeaders: String? = null

        // State lives in the captured success, error and responseHeaders vars, so each callback
        // supplies one piece and every call re-checks everything received so far.
        fun handleCallback(
            successMsg: String? = null,
            errorMsg: ErrorResponse? = null,
            responseHeadersMsg: String? = null
        ) {
            // Set our variables when we see them
            if(successMsg != null) {
                // A later value replaces an earlier one. Each callback supplies only its own
                // argument, so the other two pieces of state are left as they were.
                success = successMsg
            }
            if(errorMsg != null) {
                error = errorMsg
            }
            if(responseHeadersMsg != null) {
                responseHeaders = responseHeadersMsg
            }

            // Fire our onComplete callback
            if(success != "" && responseHeaders != null && error == null) {
                // Reached only when a non-empty body and the headers have both arrived with no error.
                // An empty response string counts as not yet received, since "" is the starting
                // value of success.
                onComplete(VolleyResponseObj(
                    success, null,
                    responseHeaders!!
                ))
            }
            // The success branch above requires error to be null, so once an error is recorded
            // only this branch can run, and at most one of the two branches fires per call. For
            // example, headers arriving first leave success at "" and nothing fires; the body
            // arriving next fires the success branch with both.
            if(error != null) {
                onComplete(VolleyResponseObj(
                    null, error!!
                ))
            }
        }

        // Each callback fills in its part; onComplete fires once success and response headers are both known, or on error
        val successCallback = fun (response: String): Unit {
            // Supplies only the body. If the headers are not yet recorded, nothing is delivered
            // until failureCallback adds them.
            handleCallback(
                successMsg = response
            )
        }

        // An error completes the call immediately through the error branch, whether or not the
        // body or headers have arrived.
        val errorCallback = fun (error: VolleyError) {
            handleCallback(
                errorMsg = error.parseError()
            )
        }

        // The string passed to the third callback is the response headers as a JSON object, not a
        // failure message. The purchase completes only after both the headers and the success body
        // have arrived.
        val failureCallback = fun (failure: String) {
            // handleCallback may call onComplete, so an exception thrown anywhere on that path,
            // including inside the caller's own onComplete, is caught here. The success and error
            // callbacks have no such guard.
            try {
                handleCallback(
                    responseHeadersMsg = failure
                )
            } catch (e: Exception) {
                // The fallback result carries an ErrorResponse whose three fields are all null,
                // with no data, so callers see an error without details.
                onComplete(VolleyResponseObj(
                    null, ErrorResponse(null, null, null)
                ))
            }
        }

        // This is the only call in this object that uses the four-argument form of
        // VolleyHandleRequest with the extra string callback.
        VolleyHandleRequest(url + "gift-cards/purchase", successCallback, errorCallback, failureCallback).POST(body, null, headers)

    }

    /**
     * PUT of the auto-reload settings. The query response=gift_card is fixed in the URL and shared
     * with cancelGiftCardAutoReload.
     */
    fun updateGiftCardAutoReload(giftCardId: Int, giftCardAutoReloadPurchase: GiftCardAutoReloadPurchase, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val body = JSONObject(giftCardAutoReloadPurchase.toHashMap()).toString()

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards/" + giftCardId + "/auto-reload?response=gift_card", success, error).PUT(body, null, headers)
    }

    /**
     * Same URL as updateGiftCardAutoReload. Only the DELETE method and the absent body distinguish
     * the cancel.
     */
    fun cancelGiftCardAutoReload(giftCardId: Int, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards/" + giftCardId + "/auto-reload?response=gift_card", success, error).DELETE(null, null, headers)
    }

    /**
     * Issues a GET to gift-cards/purchase, the path purchaseGiftCard POSTs to, using the
     * two-callback form, so the plain body is delivered with no wait for headers.
     */
    fun addValueToGiftCard(card_number: String, pin: String, authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        // card_number and pin are not sent

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "gift-cards/purchase", success, error).GET(null, null, headers)
    }

    /**
     * Authenticated GET of users/me/saved-credit-cards. The raw response text is handed to
     * onComplete.
     */
    fun getSavedCreditCards(authToken: String, onComplete: (volleyResponseObj: VolleyResponseObj) -> Unit) {
        val headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        headers["X-Olo-Auth-Token"] = authToken

        val success = fun (response: String): Unit {
            onComplete(VolleyResponseObj(response, null))
        }

        val error = fun (error: VolleyError) {
            onComplete(VolleyResponseObj(null, error.parseError()))
        }

        VolleyHandleRequest(url + "users/me/saved-credit-cards", success, error).GET(null, null, headers)
    }
}
