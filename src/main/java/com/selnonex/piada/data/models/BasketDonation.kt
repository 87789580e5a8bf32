/*
 * Holds one basket donation; toString prints its id, amount and description but leaves out note.
 */
package com.selnonex.piada.data.models

data class BasketDonation(
    var id: String,
    var amount: Double,
    var description: String,
    var note: String
) {
    override fun toString(): String {
        return "id: " + this.id + "  " + "amount: " + this.amount + " description: " + this.description
    }
}
