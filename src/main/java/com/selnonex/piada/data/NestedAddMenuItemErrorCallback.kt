package com.selnonex.piada.data

/**
 * Callback for failure when adding a menu item.
 */
internal class NestedAddMenuItemErrorCallback(private val onError: (String) -> Unit) : (String) -> Unit {
    /**
     * Passes the error message straight to onError, unchanged.
     */
    override fun invoke(it: String) {
        onError(it)
    }
}
