/*
 * Builds one T lazily from the argument of the first getInstance call. It uses double-checked
 * locking on a volatile field, and later arguments are ignored.
 */
package com.selnonex.piada.helpers

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // Clearing creator releases the lambda and everything it captured.
                creator = null
            }
        }
    }
}
