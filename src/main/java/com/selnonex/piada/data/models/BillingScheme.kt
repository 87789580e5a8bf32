/*
 * Describes one payment method type with its capability flags, its input fields and its saved
 * accounts. The is-methods test the type string against fixed lowercase values.
 */
package com.selnonex.piada.data.models

data class BillingScheme (
    val id: Int,
    val name: String,
    val type: String,
    val cancheckbalance: Boolean,
    val supportsfulladdresscollection: Boolean,
    val supportssaveonfile: Boolean,
    val fields: List<BillingSchemeField>,
    val accounts: List<BillingAccount>
) {

    override fun toString(): String {
        // trimMargin removes each line's indentation up to the pipe; accounts is not included in
        // this text.
        return """id: ${id} 
            |name: ${name} 
            |type: ${type} 
            |cancheckbalance: ${cancheckbalance} 
            |supportsfulladdresscollection: ${supportsfulladdresscollection} 
            |supportssaveonfile: ${supportssaveonfile} 
            |fields: ${fields}}""".trimMargin()
    }

    /**
     * Each type check is an exact, case-sensitive match against a different literal, so at most
     * one of them returns true.
     */
    fun isPayInStore() : Boolean {
	    return type == "payinstore"
    }
    fun isCreditCard() : Boolean {
	    return type == "creditcard"
    }

    fun isGiftCard() : Boolean {
	    return type == "giftcard"
    }

    fun isRefuel() : Boolean {
	    return type == "refuel"
    }
}
