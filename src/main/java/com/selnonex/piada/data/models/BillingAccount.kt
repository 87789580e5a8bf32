/*
 * Holds one saved payment account and derives display text and expiration parts from its raw
 * string fields. The type checks compare the accounttype text. balance() unwraps the nullable
 * nested balance. The expiration helpers split the string on "-" or "/", reading the month first
 * and the year second.
 */
package com.selnonex.piada.data.models

data class BillingAccount(
    var description: String,
    var accountid: String,
    var accounttype: String,
    var cardsuffix: String,
    var cardtype: String,
    var expiration: String,
    var isdefault: Boolean,
    var removable: Boolean,
    var balance: BillingAccountBalance?,
) {
    override fun toString(): String {
        return "id: $accountid, $description, $accounttype, $cardtype"
    }

    fun isCreditCard() : Boolean {
	    // Matches only these two exact spellings; any other casing returns false.
	    return accounttype == "creditCard" || accounttype == "creditcard"
    }
    fun isGiftCard() : Boolean {
	    // Substring match, so any accounttype text containing this phrase counts as a gift card.
	    return accounttype.contains("Piada Gift Card")
    }

    fun balance(): Double {
        // Returns 0.0 when either the nested object or its amount is null, so a missing balance
        // looks the same as a zero balance.
        return if (balance == null || balance?.balance == null) 0.0 else balance!!.balance!!
    }

    fun prettyAccountDescription() : String {
        var desc = if (description != null && description != "") description else ""
        // Removes these fixed phrases to shorten the label; the spaces left behind are not
        // trimmed.
        desc = desc.replace("(excludes cards purchased at grocery stores)", "")
        desc = desc.replace("Credit Card", "")
        if (this.isCreditCard()) {
            expiration?.let {
                val expirationFormatted = if (expiration.contains("-")) {
                    val parts = expiration.split("-")
                    val month = parts[0].toInt()
                    // Years above 2000 shrink to two digits, so "03-2027" gives "3/27" because
                    // toInt also drops the month's leading zero; "12/25" stays "12/25".
                    val year = parts[1].toInt().let { y-> if (y>2000) y-2000 else y }
                    "$month/$year"
                } else if (expiration.contains("/")) {
                    val parts = expiration.split("/")
                    val month = parts[0].toInt()
                    val year = parts[1].toInt().let { y-> if (y>2000) y-2000 else y }
                    "$month/$year"
                } else {
                    // An expiration with neither separator is appended unchanged.
                    expiration
                }

                desc = "$desc ($expirationFormatted)"
            }
        }
        return desc
    }

    fun getExpirationMonth() : Int? {
        return if (this.expiration.contains("-")) {
            this.expiration.split("-")[0].toInt()
        } else if (this.expiration.contains("/")) {
            this.expiration.split("/")[0].toInt()
        } else {
            // Returns null when neither separator is present.
            null
        }
    }
    fun getExpirationYear() : Int? {
        return if (this.expiration.contains("-")) {
            val year = this.expiration.split("-")[1].toInt()
            // Two-digit years are widened, so "07/27" gives 2027, while "07/2027" returns 2027 as
            // is.
            if (year<2000) year+2000 else year
        } else if (this.expiration.contains("/")) {
            val year = this.expiration.split("/")[1].toInt()
            if (year<2000) year+2000 else year
        } else {
            null
        }
    }
}
