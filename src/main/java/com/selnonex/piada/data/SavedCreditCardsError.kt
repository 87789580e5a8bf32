/*
 * Turns an ErrorResponse callback into a call of the caller's completion callback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

internal class SavedCreditCardsError(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (ErrorResponse) -> Unit {
    /**
     * Wraps the error in a VolleyResponseObj whose body slot is null.
     */
    override fun invoke(error: ErrorResponse) {
        onComplete.invoke(VolleyResponseObj(null, error))
    }
}
