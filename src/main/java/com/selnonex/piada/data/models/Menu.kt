/*
 * Holds a menu's categories in a var, so the list can be replaced after construction.
 */
package com.selnonex.piada.data.models

data class Menu(
    var categories : List<MenuCategory>
)
