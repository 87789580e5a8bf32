/*
 * Wraps the HTTP calls for baskets, products, billing, delivery, loyalty rewards, orders,
 * favorites and password reset, all under the "olo/" path of the configured API base URL. Each
 * method copies the shared default headers into a new map and sometimes adds an auth-token header.
 * It then builds a JSON body string from a map or with Gson and passes the URL, body, optional
 * query params and headers to VolleyHandleRequest through the matching GET, POST, PUT or DELETE
 * call. Results arrive asynchronously through the caller's onComplete callback as a
 * VolleyResponseObj. The only shared mutable state is piadaHeaders, which setDeviceToken changes
 * and every request reads when it is built.
 */
package com.selnonex.piada.data

import com.google.gson.Gson
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Order
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.data.network.parseError
import com.selnonex.piada.helpers.AppStrings
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object this is a single instance, and its vals below are computed once, when the
 * object is first accessed.
 */
object OloApi {
    /**
     * Request paths are concatenated directly after this value, so every path below starts without
     * a leading slash; for example basket "123" gives url + "baskets/123".
     */
    private val url = "${AppStrings.get(R.string.piada_one_api_url)}olo/"
    private val apiKey = AppStrings.get(R.string.PIADA_API_KEY)
    private val appVersion = AppStrings.get(R.string.DASHBOARD_APP_VERSION)
    /**
     * Holds the default headers. No request method adds to this map; each copies it with putAll,
     * so the auth-token headers added per call never reach later requests. The device id holds a
     * fixed default until setDeviceToken replaces it.
     */
    private var piadaHeaders:HashMap<String,String> = hashMapOf("x-api-key" to apiKey,
                                                                    "Accept" to "application/json",
                                                                    "Content-Type" to "application/json",
                                                                    "x-device-type" to "android",
                                                                    "x-device-id" to "34527654",
                                                                    "X-App-Version" to appVersion)

    /**
     * Takes effect only for requests built after this call, because each method copies the headers
     * at the moment it runs.
     */
    fun setDeviceToken(token:String){
        // HashMap keys are case-sensitive, so this uses the same lower-case "x-device-id" key to
        // replace the default rather than add an entry beside it. HTTP itself treats header names
        // without regard to case.
        piadaHeaders.put("x-device-id",token)
    }

    /**
     * POSTs one product to baskets/{basketId}/products. The auth-token header is added only when
     * authToken is non-null, "specialinstructions" is left out of the body when null, and choices
     * is placed under "options" as a plain string value rather than nested JSON.
     */
    fun addProduct(productid:String,quantity:Int,specialInstructions:String?,choices:String,basketId:String,authToken:String?,onComplete:(VolleyResponseObj)->Unit){
        // The copy matters here: putting the auth token straight into piadaHeaders would send it
        // with every later request, including ones made without a token.
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("x-olo-auth-token",authToken)}
        // Every body value is sent as a JSON string: quantity 2 becomes "quantity":"2".
        val map = hashMapOf("productid" to productid, "quantity" to quantity.toString())
        specialInstructions?.let{map.put("specialinstructions",it)}
        map.put("options",choices)
        val body = JSONObject(map).toString()
        // Success puts the response in data of VolleyResponseObj and failure the parsed error in
        // error. Callers tell the outcomes apart by which one is set, and every method below
        // follows the same pattern.
        VolleyHandleRequest("${url}baskets/${basketId}/products",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,null,headers)
    }

    /**
     * Builds the same body as addProduct but PUTs it to the existing basket item's path under
     * products/{basketItemId}, so the body is sent to that item's URL.
     */
    fun updateBasketItem(productid:String,basketItemId:String?,quantity:Int,specialInstructions:String?,choices:String,basketId:String,authToken:String?,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("x-olo-auth-token",authToken)}
        val map = hashMapOf("productid" to productid, "quantity" to quantity.toString())
        specialInstructions?.let{map.put("specialinstructions",it)}
        map.put("options",choices)
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}baskets/${basketId}/products/${basketItemId}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body,null,headers)
    }

    /**
     * DELETEs the product path with no body. This method spells the token header
     * "X-Olo-Auth-Token". That is a different HashMap key from the lower-case spelling, but the
     * same header name to HTTP.
     */
    fun removeProduct(productid:String,basketId:String,authToken:String?,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("X-Olo-Auth-Token",authToken)}
        VolleyHandleRequest("${url}baskets/${basketId}/products/${productid}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * Here the auth token is carried only in the URL path under users/{authtoken}, not as a
     * header; the same holds for the other users/ calls below.
     */
    fun getBillingAccounts(authtoken:String, onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/billingaccounts",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * DELETEs one billing account, identified by id, under the user's path.
     */
    fun deleteBillingAccount(id:String,authtoken:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/billingaccounts/${id}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * GETs the stored-value balance for one account id under the user's billing accounts.
     */
    fun getGiftCardBalance(id:String,authtoken: String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/billingaccounts/storedvalue/${id}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * GETs the billing schemes for a basket. The token header is optional, so the call also works
     * without a signed-in user.
     */
    fun getBillingSchemesForBasket(basketId:String, authtoken:String?, onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        if(authtoken != null){headers.put("X-Olo-Auth-Token",authtoken)}
        VolleyHandleRequest("${url}baskets/${basketId}/billingschemes",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * PUTs {"isdefault":"true"} to the user's creditcards/{accountid} path. The flag is sent as
     * the string "true", not a JSON boolean.
     */
    fun setBillingAccountAsDefault(authtoken:String,accountid:String,onComplete: (VolleyResponseObj) -> Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("isdefault" to "true")
        var body = JSONObject(map).toString()
        VolleyHandleRequest("${url}users/${authtoken}/creditcards/${accountid}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body,null,headers)
    }

    /**
     * POSTs to baskets/create with "vendorid" always set. The "authtoken" key is always present
     * too: it holds the real token, or the literal string "nil" when authToken is null.
     */
    fun createBasket(authToken:String?,locationId:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("vendorid" to locationId)
        if (authToken != null){
            map.put("authtoken",authToken)
        }else{
            map.put("authtoken","nil")
        }
        val jobj = JSONObject(map)
        val body = jobj.toString()
        // The response is passed on unchanged; it is only named orderId inside this lambda.
        VolleyHandleRequest("${url}baskets/create",
            {orderId -> onComplete(VolleyResponseObj(orderId,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,null,headers)
    }

    /**
     * Sends the token as a query parameter written into the URL itself, and passes null for
     * params. "ignoreunavailableproducts" is sent as the string "false".
     */
    fun createBasketFromFavorite(authtoken:String,favoriteId:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("faveid" to favoriteId, "ignoreunavailableproducts" to "false")
        val body = JSONObject(map).toString()
        val params = null
        VolleyHandleRequest("${url}baskets/createfromfave?authtoken=${authtoken}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,params,headers)
    }

    /**
     * Unlike createBasketFromFavorite, the token goes to VolleyHandleRequest through the params
     * map instead of being written into the URL. The body carries the order id, its orderref and
     * the same "false" flag.
     */
    fun createBasketFromRecent(authtoken:String,orderId:String, orderref: String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("id" to orderId,"orderref" to orderref, "ignoreunavailableproducts" to "false")
        val body = JSONObject(map).toString()
        val params = hashMapOf("authtoken" to authtoken)
        VolleyHandleRequest("${url}baskets/createfromorder",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,params,headers)
    }

    /**
     * GETs the basket by id with only the default headers.
     */
    fun retrieveBasket(authToken:String,basketId: String, onComplete: (VolleyResponseObj) -> Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}baskets/${basketId}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * POSTs an empty string body; the basket id in the path is the only input.
     */
    fun validateBasket(basketId:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}baskets/${basketId}/validate",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST("",null,headers)
    }

    /**
     * Submits the basket with multiple payments. The auth-token header is added only when
     * authToken is non-null.
     */
    fun submitSplitOrder(basketId: String, order: Order, authToken: String? , onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("x-olo-auth-token", authToken)}

        // This changes the caller's Order object as well, so its orderref stays equal to basketId
        // after the call returns.
        order.orderref = basketId
        // Gson serializes the Order's fields by name into the request body.
        val body = Gson().toJson(order)

        VolleyHandleRequest("${url}baskets/${basketId}/submit/multiplepayments",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,null,headers)
    }


    /**
     * PUTs {"deliverymode": mode}; mode is sent as given, with no check here.
     */
    fun setDeliveryMode(mode:String,basketId:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("deliverymode" to mode)
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}baskets/${basketId}/deliverymode",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body,null,headers)
    }

    /**
     * PUTs one of two bodies to the basket's dispatchaddress path: a saved address chosen by id,
     * or a full new address built from the other parameters.
     */
    fun setDeliveryAddress(id:String?, address1:String?, address2:String?, city:String?, zip:String?, instructions:String?, phonenumber:String?, basketId:String?,saveAsDefault:Boolean?,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        val map = HashMap<String,String>()
        // If saved address is used
        val body = if (id != null){
            "{\"id\":${id.toInt()}}"
        }else{
            // In the new-address branch every one of these six strings must be non-null, or !!
            // throws NullPointerException here.
            map.put("streetaddress",address1!!)
            map.put("building",address2!!)
            map.put("city",city!!)
            map.put("zipcode",zip!!)
            map.put("phonenumber",phonenumber!!)
            map.put("instructions",instructions!!)
            // A Boolean? becomes its text: true gives "true", false gives "false" and null gives
            // "null".
            map.put("isdefault",saveAsDefault.toString())
            JSONObject(map).toString()
        }
        VolleyHandleRequest("${url}baskets/${basketId}/dispatchaddress",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body,null,headers)
    }

    /**
     * GETs the user's saved delivery addresses; the id of an entry can be passed to
     * setDeliveryAddress or deleteDeliveryAddress.
     */
    fun getDeliveryAddresses(authtoken:String,onComplete:(VolleyResponseObj)->Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/userdeliveryaddresses",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * DELETEs one saved delivery address by id.
     */
    fun deleteDeliveryAddress(authtoken:String,id:String,onComplete: (VolleyResponseObj) -> Unit){
        var headers = HashMap<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/userdeliveryaddresses/${id}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * Sends each date and time part as an unpadded string, so month 3 and minute 5 become "3" and
     * "5". No range check or conversion happens here, so callers must pass values in the form the
     * server expects.
     */
    fun setTimeWanted(year:Int, month:Int, day:Int, hour:Int, minute:Int, basketId:String,onComplete:(VolleyResponseObj)->Unit) {
        var headers = HashMap<String, String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("year" to year.toString(), "month" to month.toString(), "day" to day.toString(), "hour" to hour.toString(), "minute" to minute.toString())
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}baskets/${basketId}/timewanted",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body, null, headers)
    }

    /**
     * The amount goes through Double.toString, so 2.5 becomes "2.5" and 3.0 becomes "3.0".
     */
    fun setBasketTip(basketId: String, amount: Double, onComplete: (VolleyResponseObj) -> Unit) {
        val headers = hashMapOf<String, String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("amount" to amount.toString())
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}baskets/${basketId}/tip",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body, null, headers)
    }

    /**
     * Both the token and the membership id are placed in the query string as given; this code does
     * not URL-encode them.
     */
    fun getRewardsForBasket(bid:String,mid:String,authToken: String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}baskets/${bid}/loyaltyrewards/qualifying?authtoken=${authToken}&membershipid=${mid}",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * Applies a single reward by reference. membershipid must parse as an Int or toInt throws
     * before the request is made.
     */
    fun applyAvailableRewardsForBasket(bid:String,membershipid:String,reference:String,authToken:String?,onComplete:(VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("X-Olo-Auth-Token",authToken)}
        // For membershipid "17" and reference "abc" the body is
        // {"membershipid":17,"references":["abc"]}. Here the id is a JSON number and the reference
        // is the only element of an array.
        val body = JSONObject().put("membershipid", membershipid.toInt()).put("references", JSONArray().put(reference)).toString()


        VolleyHandleRequest("${url}baskets/${bid}/loyaltyrewards/byref",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(body,null,headers)
    }

    /**
     * The token is required here and is sent twice: as the header and as the authtoken query
     * parameter.
     */
    fun eligibleLoyaltySchemesForBasket(bid:String,authToken: String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        headers.put("X-Olo-Auth-Token",authToken)
        VolleyHandleRequest("${url}baskets/${bid}/loyaltyschemes?authtoken=${authToken}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * DELETEs one applied reward from the basket; the token header is optional, as in
     * removeProduct.
     */
    fun removeAppliedReward(bid:String,rewardId:String,authToken: String?,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        if(authToken != null){headers.put("X-Olo-Auth-Token",authToken)}
        VolleyHandleRequest("${url}baskets/${bid}/loyaltyrewards/${rewardId}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * DELETEs the named custom field from the basket; field is placed in the path as given.
     */
    fun removeCustomField(bid:String,field:String,onComplete:(VolleyResponseObj)->Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}baskets/${bid}/customfields/${field}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }
        ).DELETE(null,null,headers)
    }

    /**
     * PUTs the donation id and amount, both as strings; amount is formatted as in setBasketTip.
     */
    fun setDonationAmount(id:String,amount:Double,bid:String, onComplete:(VolleyResponseObj)->Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        val body = hashMapOf("id" to id.toString(),"amount" to amount.toString())
        val jsonBody = JSONObject(body).toString()

        VolleyHandleRequest("${url}baskets/${bid}/donations",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).PUT(jsonBody,null,headers)
    }

    /**
     * GETs the order by id with only the default headers.
     */
    fun getOrderStatusById(id:String, authToken: String, onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}orders/${id}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }

    /**
     * Cancels the order by POSTing an empty string body to its cancel path.
     */
    fun cancelOrderById(id:String, authToken: String, onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}orders/${id}/cancel",
                { onComplete(VolleyResponseObj(it,null)) },
                { onComplete(VolleyResponseObj(null,it.parseError())) }).POST("",null,headers)
    }

    /**
     * Needs no user token; only the email address is sent, in the body.
     */
    fun forgotPassword(emailaddress:String, onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("emailaddress" to emailaddress)
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}users/forgotpassword",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,null,headers)
    }

    /**
     * The orderref argument is sent under the "basketid" key, next to the description.
     */
    fun createUserFavorite(authtoken: String, orderref: String, description: String, onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        val map = hashMapOf("basketid" to orderref, "description" to description)
        val body = JSONObject(map).toString()
        VolleyHandleRequest("${url}users/${authtoken}/faves",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST(body,null,headers)
    }

    /**
     * DELETEs one saved favorite by id under the user's faves path.
     */
    fun deleteUserFavorite(id:String,authtoken:String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/faves/${id}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * Marks a location as a favorite by POSTing an empty body; the location id is carried only in
     * the path.
     */
    fun createUserFavoriteLocation(authtoken: String,id:String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/favelocations/${id}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).POST("",null,headers)
    }

    /**
     * Same path as createUserFavoriteLocation; only the HTTP method differs, so DELETE removes the
     * favorite.
     */
    fun deleteUserFavoriteLocation(authtoken: String,id:String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/favelocations/${id}",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).DELETE(null,null,headers)
    }

    /**
     * GETs the user's favorite locations.
     */
    fun getFavoriteLocations(authtoken:String,onComplete: (VolleyResponseObj) -> Unit){
        val headers = hashMapOf<String,String>()
        headers.putAll(piadaHeaders)
        VolleyHandleRequest("${url}users/${authtoken}/favelocations",
            { onComplete(VolleyResponseObj(it,null)) },
            { onComplete(VolleyResponseObj(null,it.parseError())) }).GET(null,null,headers)
    }
}
