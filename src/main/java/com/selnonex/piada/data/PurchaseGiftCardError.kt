/*
 * Forwards an ErrorResponse into handlePurchaseGiftCardCallback, along with three Ref holders and
 * the completion callback, and passes null for the body and headers slots.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.handlePurchaseGiftCardCallback
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import kotlin.jvm.internal.Ref

internal class PurchaseGiftCardError (
    private val responseRef: Ref.ObjectRef<String>,
    private val errorRef: Ref.ObjectRef<ErrorResponse>,
    private val headersRef: Ref.ObjectRef<String>,
    private val onComplete: (VolleyResponseObj) -> Unit
) : (ErrorResponse) -> Unit {
    /**
     * Only the error argument is non-null. The refs and onComplete are handed on as the same
     * instances this object holds.
     */
    override fun invoke(error: ErrorResponse) {
        handlePurchaseGiftCardCallback(
            responseRef, errorRef, headersRef,
            onComplete, null, error, null
        )
    }
}
