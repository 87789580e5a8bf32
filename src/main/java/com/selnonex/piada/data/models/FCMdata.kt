/*
 * Mutable title and message pair; toString labels both, printing null when absent.
 */
package com.selnonex.piada.data.models

data class FCMdata(var title: String?, var message: String?) {
    override fun toString(): String {
        return "title: $title, message: $message"
    }
}
