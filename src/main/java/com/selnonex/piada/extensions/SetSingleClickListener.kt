/*
 * Installs the callback through SingleClickListener, so quick repeat taps on the view are dropped.
 */
package com.selnonex.piada.extensions

import android.view.View

fun View.setSingleClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SingleClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
