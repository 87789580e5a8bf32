/*
 * Wraps the list of saved cards; the list itself is non-null.
 */
package com.selnonex.piada.data.models

data class SavedCreditCardWrapper(
    val saved_credit_cards: List<SavedCreditCard>
)
