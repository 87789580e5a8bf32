/*
 * Basket callback that rebuilds the chosen time wanted from the captured date parts, then
 * publishes the basket, caches that time and clears the time-wanted wait flag.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import org.joda.time.format.DateTimeFormat

internal class TimeWantedSubmitCallback(
    private val year: Int,
    private val month: Int,
    private val day: Int,
    private val hour: Int,
    private val minute: Int,
    private val viewModel: BagViewModel
) : (Basket) -> Unit {
    override fun invoke(p: Basket) {
        // The parts are joined without zero padding, so minute 5 becomes "5". If parsing throws,
        // it does so before any field is posted.
        val timeWanted = DateTimeFormat
            .forPattern("yyyy-MM-dd HH:m")
            .parseDateTime("$year-$month-$day $hour:$minute")

        viewModel.mBasket.postValue(p)
        viewModel.mCachedTimeWanted.postValue(timeWanted)
        viewModel.mWaitingOnTimeWanted.postValue(false)
    }
}
