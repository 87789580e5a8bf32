/*
 * Forwards a headers string into handlePurchaseGiftCardCallback, along with three Ref holders and
 * the completion callback, and passes null for the body and error slots.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.handlePurchaseGiftCardCallback
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import kotlin.jvm.internal.Ref

internal class PurchaseGiftCardHeaders (
    private val responseRef: Ref.ObjectRef<String>,
    private val errorRef: Ref.ObjectRef<ErrorResponse>,
    private val headersRef: Ref.ObjectRef<String>,
    private val onComplete: (VolleyResponseObj) -> Unit
) : (String) -> Unit {
    /**
     * The trailing arguments go in the order body, error, headers, so the headers string fills the
     * last slot.
     */
    override fun invoke(headers: String) {
        handlePurchaseGiftCardCallback(
            responseRef, errorRef, headersRef,
            onComplete, null, null, headers
        )
    }
}
