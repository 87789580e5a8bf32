/*
 * Forwards a response body into handlePurchaseGiftCardCallback, along with three Ref holders and
 * the completion callback, and leaves the error and headers slots null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.handlePurchaseGiftCardCallback
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import kotlin.jvm.internal.Ref

internal class PurchaseGiftCardResponse(
    private val responseRef: Ref.ObjectRef<String>,
    private val errorRef: Ref.ObjectRef<ErrorResponse>,
    private val headersRef: Ref.ObjectRef<String>,
    private val onComplete: (VolleyResponseObj) -> Unit
) : (String) -> Unit {
    /**
     * The body fills the first of the three trailing slots. The refs are passed as references, so
     * the callee works on the same holders.
     */
    override fun invoke(responseBody: String) {
        handlePurchaseGiftCardCallback(
            responseRef, errorRef, headersRef,
            onComplete, responseBody, null, null
        )
    }
}
