package com.selnonex.piada.helpers

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/*
* ViewPager whose height wraps the currently selected page
* */
class WrapContentViewPager : ViewPager {
    /**
     * A null context fails immediately at the non-null assertion.
     */
    constructor(context: Context?) : super(context!!) {
        initPageChangeListener()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        initPageChangeListener()
    }

    private fun initPageChangeListener() {
        this.addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // This re-measures the pager so its height follows the newly selected page.
                requestLayout()
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // Children stay in the order they were added, not in page order, so the selected page is
        // the child whose layout position is the current item.
        var child = (0 until this.childCount).map { this.getChildAt(it) }.firstOrNull {
            !(it.layoutParams as LayoutParams).isDecor && pagePosition.getInt(it.layoutParams) == this.currentItem
        }
        if (child != null) {
            // Measuring with UNSPECIFIED height gives the page's natural height, which then
            // becomes an EXACTLY height for the pager.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(child.measuredHeight, MeasureSpec.EXACTLY)
        }
        // With no child at currentItem, the parent's height spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        // ViewPager keeps each page's adapter position in its LayoutParams, with no getter.
        private val pagePosition = LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
    }
}
