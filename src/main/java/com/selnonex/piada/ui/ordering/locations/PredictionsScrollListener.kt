/*
 * On the first layout pass where the target is measured with a nonzero size, it unregisters and
 * scrolls the predictions RecyclerView from the ref vertically by scrollY, which is read at that
 * moment.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class PredictionsScrollListener constructor(
    private val target: View,
    private val predictionsRecycler: Ref.ObjectRef<Any?>,
    private val scrollY: Ref.IntRef
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (target.measuredWidth > 0 && target.measuredHeight > 0) {
            target.viewTreeObserver.removeOnGlobalLayoutListener(this)
            (predictionsRecycler.element as RecyclerView).scrollBy(0, scrollY.element)
        }
    }
}
