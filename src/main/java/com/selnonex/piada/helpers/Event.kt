package com.selnonex.piada.helpers

/**
 * Wraps a value sent through LiveData so that it is handled once (a navigation, a dialog, a toast).
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /** Returns the content once, and null after it has been handled. */
    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
