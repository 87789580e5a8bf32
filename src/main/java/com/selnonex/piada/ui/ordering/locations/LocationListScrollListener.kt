/*
 * On the first layout pass where the target has a nonzero size, it unregisters and scrolls the
 * RecyclerView held in the ref by scrollY pixels; both refs are read then, so later assignments
 * count.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class LocationListScrollListener constructor(
    private val target: View,
    private val locationsRecycler: Ref.ObjectRef<Any?>,
    private val scrollY: Ref.IntRef
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (target.measuredWidth > 0 && target.measuredHeight > 0) {
            target.viewTreeObserver.removeOnGlobalLayoutListener(this)
            (locationsRecycler.element as RecyclerView).scrollBy(0, scrollY.element)
        }
    }
}
