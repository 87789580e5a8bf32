/*
 * Parses the captured date parts into the cached time wanted, publishes the returned basket and
 * clears the time-wanted wait flag, then reports success to onComplete.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket
import org.joda.time.format.DateTimeFormat

internal class TimeWantedSubmitWithCallback(
    private val year: Int,
    private val month: Int,
    private val day: Int,
    private val hour: Int,
    private val minute: Int,
    private val viewModel: BagViewModel,
    private val onComplete: (Boolean?) -> Unit
) : (Basket) -> Unit {
    override fun invoke(p: Basket) {
        // The parts are joined without zero padding, so minute 7 appears as "7".
        val timeWanted = DateTimeFormat
            .forPattern("yyyy-MM-dd HH:m")
            .parseDateTime("$year-$month-$day $hour:$minute")

        viewModel.mBasket.postValue(p)
        viewModel.mCachedTimeWanted.postValue(timeWanted)
        viewModel.mWaitingOnTimeWanted.postValue(false)
        // onComplete runs only after the three posts are queued, and it is never reached if
        // parsing throws.
        onComplete.invoke(true)
    }
}
