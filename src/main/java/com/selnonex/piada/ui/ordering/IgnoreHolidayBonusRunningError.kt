/*
 * Error callback that discards its message string and changes no state.
 */
package com.selnonex.piada.ui.ordering

object IgnoreHolidayBonusRunningError : (String) -> Unit {
    override fun invoke(error: String) {
        // errors are ignored
    }
}
