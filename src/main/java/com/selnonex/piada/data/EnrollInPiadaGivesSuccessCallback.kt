package com.selnonex.piada.data

import com.selnonex.piada.data.models.User

/**
 * After a successful enrollment, marks the enrollment prompt as dismissed and reports true; the
 * returned user is not used.
 */
class EnrollInPiadaGivesSuccessCallback(
    private val singleton: DataProviderSingleton,
    private val onComplete: (Boolean) -> Unit,
) : (User) -> Unit {
    override fun invoke(user: User) {
        singleton.setUserDismissedPiadaGivesPrompt()
        onComplete(true)
    }
}
