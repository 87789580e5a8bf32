package com.selnonex.piada.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter position of the first visible row of a RecyclerView laid out by a
 * LinearLayoutManager (with a start snap helper, the row snapped into place); -1 when empty.
 */
fun RecyclerView.getCurrentPosition(): Int {
    return (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
}
