/*
 * Function object that forwards a VolleyResponseObj to the companion's
 * getFeatureImageHandleCallback, together with a lambda for a ContentImageWrapper and an error
 * lambda taking a String.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getFeatureImageHandleCallback
import com.selnonex.piada.data.models.ContentImageWrapper
import com.selnonex.piada.data.models.VolleyResponseObj

internal class FeatureImageCallback(
    private val onComplete: (ContentImageWrapper) -> Unit,
    private val onError: (String) -> Unit,
) : (VolleyResponseObj) -> Unit {
    /**
     * The handler gets the success lambda first and the error lambda second, matching its
     * parameter order.
     */
    override fun invoke(it: VolleyResponseObj) {
        getFeatureImageHandleCallback(
            onComplete,
            onError,
            it
        )
    }
}
