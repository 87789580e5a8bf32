package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket
import kotlin.jvm.internal.Ref

// Stores the received basket (possibly null) in the caller's reference.
class GetBasketCallback(
    private val basket: Ref.ObjectRef<Basket?>
) : (Basket?) -> Unit {
    override fun invoke(basketResp: Basket?) {
        // Overwrites any earlier value, so a null response clears what the reference held.
        basket.element = basketResp
    }
}
