/*
 * Forwards a saved-credit-cards response, with both the completion and error handlers it holds, to
 * DataProviderSingleton's saved-credit-cards handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.data.models.VolleyResponseObj

class GetUserSavedCreditCardsCallback(private val onComplete: (List<SavedCreditCard>?) -> Unit, private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserSavedCreditCardsHandleCallback(onComplete, onError, it)
    }
}
