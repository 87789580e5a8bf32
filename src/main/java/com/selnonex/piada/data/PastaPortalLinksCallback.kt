/*
 * Function object that forwards a VolleyResponseObj to the companion's
 * getPastaPortalLinksHandleCallback, together with a lambda taking a nullable list of
 * PastaPortalLink and an error lambda.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getPastaPortalLinksHandleCallback
import com.selnonex.piada.data.models.PastaPortalLink
import com.selnonex.piada.data.models.VolleyResponseObj

internal class PastaPortalLinksCallback(
    private val onComplete: (List<PastaPortalLink>?) -> Unit,
    private val onError: (String) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        // The handler receives the success lambda first, then the error lambda, then the response,
        // matching its parameter order.
        getPastaPortalLinksHandleCallback(
            onComplete,
            onError,
            it
        )
    }
}
