/*
 * Stand-in for me.everything:overscroll-decor-android, which no package registry here serves,
 * with only the members the app calls (ui/ordering/Ordering.kt). The bounce is cosmetic: this
 * stand-in adds no over-scroll effect, so an update listener is kept but never called.
 */
package me.everything.android.ui.overscroll

import android.widget.ScrollView
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter

interface IOverScrollDecor

fun interface IOverScrollUpdateListener {
    fun onOverScrollUpdate(decor: IOverScrollDecor, state: Int, offset: Float)
}

object OverScrollDecoratorHelper {
    @JvmStatic
    fun setUpOverScroll(scrollView: ScrollView): IOverScrollDecor =
        VerticalOverScrollBounceEffectDecorator(ScrollViewOverScrollDecorAdapter(scrollView))
}

class VerticalOverScrollBounceEffectDecorator(val adapter: ScrollViewOverScrollDecorAdapter) : IOverScrollDecor {
    var updateListener: IOverScrollUpdateListener? = null
        private set

    fun setOverScrollUpdateListener(listener: IOverScrollUpdateListener?) {
        updateListener = listener
    }
}
