/*
 * Wraps a list of recent orders in one object whose list can be replaced.
 */
package com.selnonex.piada.data.models

data class RecentOrdersWrapper(
    var orders: List<RecentOrder>,
)
