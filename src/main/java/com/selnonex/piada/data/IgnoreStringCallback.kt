/*
 * Shared string callback that discards its message, for ignorable errors.
 */
package com.selnonex.piada.data

/**
 * @suppress
 */
internal object IgnoreStringCallback : (String) -> Unit {
    override fun invoke(it: String) {
        //no-op
    }
}
