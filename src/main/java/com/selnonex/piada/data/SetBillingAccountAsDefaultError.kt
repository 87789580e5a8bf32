/*
 * Adapts an ErrorResponse callback to onComplete by wrapping the error in a VolleyResponseObj
 * whose first argument is null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

internal class SetBillingAccountAsDefaultError(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (ErrorResponse) -> Unit {

    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }

}
