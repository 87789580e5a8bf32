/*
 * String callback that ignores its argument, so invoking it has no effect.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal object BillingSchemeHandler : (String) -> Unit {
    override fun invoke(it: String) {}
}
