/*
 * Describes an item modifier that may hold further modifiers of its own.
 */
package com.selnonex.piada.data.models

data class OrderDetailItemModifier(
    val description: String,
    val modifiers: List<OrderDetailItemModifier>
){
    override fun toString(): String {
        // Recurses through joinToString, which calls each child's toString with ", " between; e.g.
        // "Sauce" with child "Garlic" gives "Sauce, Garlic".
        return if (modifiers.isNotEmpty()){
            "$description, ${modifiers.joinToString()}"
        }else{
            description
        }
    }
}
