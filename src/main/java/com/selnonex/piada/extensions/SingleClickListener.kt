/*
 * Click listener that passes a click on only when at least defaultInterval milliseconds have gone
 * by since the last click it passed on.
 */
package com.selnonex.piada.extensions

import android.os.SystemClock
import android.view.View

class SingleClickListener(private var defaultInterval: Int = 1500, private val onSafeCLick: (View) -> Unit) :
    View.OnClickListener {
    private var lastTimeClicked: Long = 0

    override fun onClick(v: View) {
        // Clicks at 10000 and 11000 ms: the second is dropped because 1000 < 1500, and a dropped
        // click leaves lastTimeClicked unchanged.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(v)
    }
}
