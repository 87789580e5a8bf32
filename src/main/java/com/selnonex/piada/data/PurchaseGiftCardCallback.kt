/*
 * Forwards a gift-card purchase response to DataProviderSingleton's purchase handler along with
 * three handlers: one for response headers, one for the card and one for error text.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

import java.util.HashMap

class PurchaseGiftCardCallback(private val onHeaders: (HashMap<Any, Any>?) -> Unit, private val onComplete: (GiftCard?) -> Unit, private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        return DataProviderSingleton.purchaseGiftCardHandleCallback(onHeaders, onComplete, onError, it)
    }
}
