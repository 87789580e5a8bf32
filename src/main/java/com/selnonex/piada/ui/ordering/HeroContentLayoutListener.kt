/*
 * One-shot layout listener that scrolls the ScrollView back to the top after the next layout pass,
 * then unregisters itself from view's tree observer.
 */
package com.selnonex.piada.ui.ordering

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

class HeroContentLayoutListener(private val scroller: ScrollView, private val view: View) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        scroller.scrollTo(0, 0)
        view.viewTreeObserver
            .removeOnGlobalLayoutListener(this)
    }

}
