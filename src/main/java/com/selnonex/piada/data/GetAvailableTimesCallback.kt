/*
 * Hands the available-times response and both handlers to DataProviderSingleton, which turns it
 * into a non-null list of available times or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.AvailableTime
import com.selnonex.piada.data.models.VolleyResponseObj

class GetAvailableTimesCallback(
    private val onComplete: (List<AvailableTime>) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(availableTimesObj: VolleyResponseObj) {
        DataProviderSingleton.getAvailableTimesHandleCallback(
            onComplete,
            onError,
            availableTimesObj
        )
    }
}
