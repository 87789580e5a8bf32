/*
 * Holds one way a basket is paid: method, amount, card and address details, tip share, an optional
 * linked BillingAccount and optional billing fields. Helper methods read these fields to tell
 * whether the payment is a credit card, pull out a stored-value card number, and build a short
 * label for display.
 */
package com.selnonex.piada.data.models

data class BasketBillingAccount(
    var billingmethod: String,
    var amount: Double,
    var cardname: String?,
    var cardnumber: String?,
    var expiryyear: Int?,
    var expirymonth: Int?,
    var cvv: String?,
    var streetaddress: String?,
    var streetaddress2: String?,
    var city: String?,
    var state: String?,
    var zip: String?,
    var tipportion: Double?,
    var country: String?,
    var saveonfile: String?,
    var isdefault: String?,
    var billingaccountid: String?,
    var billingschemeid: Int?,
    var billingAccount: BillingAccount?,
    var billingfields: List<BillingField>?
) {
    override fun toString(): String {
        return "method: " + this.billingmethod + ", amount: " + this.amount + ", id: " + this.billingaccountid + " tip: " + this.tipportion
    }

    /**
     * Only a linked billingAccount decides this, so a raw cardnumber with no linked account gives
     * false.
     */
    fun isCreditCard(): Boolean {
        if (this.billingAccount != null) {
            return this.billingAccount!!.accounttype == "creditCard"
        }
        return false
    }

    fun giftCardNumber(): String? {
        if (this.billingmethod == "storedvalue") {
            if (this.billingfields != null) {
                // Returns null unless the method is "storedvalue" and fields are present; first
                // throws NoSuchElementException when no field is named "number".
                return this.billingfields!!.first { it.name == "number" }?.value
            }
        }
        return null
    }

    /**
     * Cases are tried in order: linked account, "refuel", "newGiftCard" with a number,
     * "storedvalue" with fields, any other card number, and finally "Pay in store".
     */
    fun prettyAccountDescription(): String {
        var accountDescription = ""
        if (this.billingAccount != null) {
            return this.billingAccount!!.prettyAccountDescription()
        } else if (this.billingmethod == "refuel") {
            accountDescription = "Refuel"
        } else if (this.billingmethod == "newGiftCard" && this.cardnumber != null) {
            return "Piada Gift Card x-" + this.cardnumber!!.takeLast(4)
        } else if (this.billingmethod == "storedvalue" && this.billingfields != null) {
            val number = this.billingfields!!.first { it.name == "number" }
            return "Piada Gift Card x-" + number.value.takeLast(4)
        } else if (this.cardnumber != null) {
            val lastFour = "x-" + this.cardnumber!!.takeLast(4)
            // The card brand is derived from the leading digit of the card number
            val firstNumber = this.cardnumber!!.take(1)
            // For example "4111111111111111" gives "Visa x-1111", while a leading 7 leaves just
            // "x-1111"; a non-digit first character makes toInt throw.
            accountDescription = if (firstNumber.toInt() == 3) {
                "AMEX $lastFour"
            } else if (firstNumber.toInt() == 4) {
                "Visa $lastFour"
            } else if (firstNumber.toInt() == 5) {
                "MC $lastFour"
            } else if (firstNumber.toInt() == 6) {
                "Discover $lastFour"
            } else {
                lastFour
            }
        } else {
            accountDescription = "Pay in store"
        }

        return accountDescription
    }
}
