/*
 * Passes each received order detail, null included, unchanged to the onComplete function.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.OrderDetail

class OrderDetailCallback(
    val onComplete:(OrderDetail?)->Unit):(OrderDetail?)->Unit {
    override fun invoke(it: OrderDetail?) {
        onComplete(it)
    }
}
