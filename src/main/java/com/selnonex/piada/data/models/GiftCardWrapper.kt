package com.selnonex.piada.data.models

/**
 * Wrapper holding a list of gift cards.
 * @param gift_cards a list of GiftCard objects
 */
data class GiftCardWrapper(val gift_cards: List<GiftCard>)
