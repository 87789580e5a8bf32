/*
 * Calls f once, on the first layout pass where the target has nonzero width and height, then
 * unregisters so later passes skip it.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.View
import android.view.ViewTreeObserver

class AfterMeasuredListener constructor(
    private val target: View,
    private val f: (View) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (target.measuredWidth > 0 && target.measuredHeight > 0) {
            target.viewTreeObserver.removeOnGlobalLayoutListener(this)
            f(target)
        }
    }
}
