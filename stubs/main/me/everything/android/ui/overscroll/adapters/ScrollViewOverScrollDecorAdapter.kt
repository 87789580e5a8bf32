/*
 * Stand-in for me.everything:overscroll-decor-android, which no package registry here serves,
 * with only the members the app calls (ui/ordering/Ordering.kt). The bounce is cosmetic: this
 * stand-in adds no over-scroll effect, so an update listener is kept but never called.
 */
package me.everything.android.ui.overscroll.adapters

import android.widget.ScrollView

class ScrollViewOverScrollDecorAdapter(val view: ScrollView)
