/*
 * Walks a non-null, non-empty billing account list and checks each isdefault flag; it changes no
 * model state, and null or empty input returns at once.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.BillingAccount

internal object BillingAccountsHandler : (List<BillingAccount>?) -> Unit {
    override fun invoke(it: List<BillingAccount>?) {
        it?.let { items ->
            if (items.size > 0) {
                items.forEach { billing ->
                    if (billing.isdefault) {
                    }
                }
            }
        }
    }
}
