/*
 * Pairs a payment row view with either a billing account or a gift card and reports the balance of
 * whichever one is set.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.GiftCard

data class PaymentMethodReference (var id: String, var name: String, var row: View, var billingAccount: BillingAccount?, var giftCard: GiftCard?) {

    fun amount(): Double? {
        // A set billing account always wins, even when its nested balance is null, so the gift
        // card balance is only read when no billing account is present.
        if (billingAccount !== null) {
            return billingAccount?.balance?.balance
        }
        return giftCard?.balance
    }
}
