/*
 * Ignores any CurbsideVehicle result it receives; as an object, one instance is shared by all
 * callers.
 */
package com.selnonex.piada.ui.ordering.bag

import com.selnonex.piada.data.models.CurbsideVehicle

internal object CheckoutBuildBasketOptionsCallback:(CurbsideVehicle?)->Unit{
    override fun invoke(vehicle: CurbsideVehicle?) {
        //do nothing
    }
}
