/*
 * Passes rewards error messages unchanged to onError; used for qualifying rewards lookups.
 */
package com.selnonex.piada.data

/**
 * Forward error message (rewards).
 */
internal class ForwardRewardsErrorCallback(private val onError: (String) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onError(it)
    }
}
