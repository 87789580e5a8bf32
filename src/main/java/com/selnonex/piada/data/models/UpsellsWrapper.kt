/*
 * Holds an optional list of upsell menu items in one object.
 */
package com.selnonex.piada.data.models

data class UpsellsWrapper(val upsells:List<MenuItem>?)
