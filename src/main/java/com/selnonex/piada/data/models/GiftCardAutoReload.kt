/*
 * Holds mutable auto-reload settings: target and trigger amounts and an optional saved credit
 * card.
 */
package com.selnonex.piada.data.models

data class GiftCardAutoReload(var target_amount: Double?,
                              var trigger_amount: Double?,
                              var saved_credit_card: SavedCreditCard?)  {
    override fun toString(): String {
        return ("$target_amount $trigger_amount $saved_credit_card")
    }
}
