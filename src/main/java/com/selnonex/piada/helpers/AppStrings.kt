/*
 * Formats string resources through the application instance, so it can only be called after
 * PiadaOneApp.onCreate has run.
 */
package com.selnonex.piada.helpers

object AppStrings {
    fun get(stringRes: Int, vararg formatArgs : Any) : String {
        return PiadaOneApp.instance.getString(stringRes, *formatArgs)
    }
}
