/*
 * Turns a response into a loyalty-scheme list by parsing its data with Gson, or into an error
 * message when there is no data.
 */
package com.selnonex.piada.data

import com.google.gson.Gson
import com.selnonex.piada.data.models.LoyaltyScheme
import com.selnonex.piada.data.models.LoyaltySchemeWrapper
import com.selnonex.piada.data.models.VolleyResponseObj

class EligibleLoyaltySchemesCallback(
    private val onComplete: (List<LoyaltyScheme>) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(respObj: VolleyResponseObj) {
        // Data is checked first, so when data is present, any error on the response is ignored.
        if (respObj.data != null) {
            val wrapper = Gson().fromJson(respObj.data, LoyaltySchemeWrapper::class.java)
            onComplete(wrapper.schemes)
        } else if (respObj.error != null && respObj.error.message != null) {
            onError(respObj.error.message!!)
        } else {
            // Reached when there is no data and no error message, for example an error object
            // whose message is null.
            onError("An error occurred.")
        }
    }
}
