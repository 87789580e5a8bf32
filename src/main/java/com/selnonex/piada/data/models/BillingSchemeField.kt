/*
 * Holds one field's name, type, label, minimum and maximum length and mandatory flag, which
 * toString prints space-separated.
 */
package com.selnonex.piada.data.models

data class BillingSchemeField(
    val name: String,
    val type: String,
    val label: String,
    val minlength: Int,
    val maxlength: Int,
    val isMandatory: Boolean
) {
    override fun toString(): String {
        return "$name $type $label $minlength $maxlength $isMandatory"
    }
}
