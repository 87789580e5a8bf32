package com.selnonex.piada.ui.ordering.menu.item

internal class TimeRetryHandler(
    private val onComplete: (Boolean?) -> Unit,
    private val retry: Boolean?,
    private val viewModel: BagViewModel
) : (Boolean) -> Unit {
    override fun invoke(p: Boolean) {
        // Success forwards true. On failure, if retry is false or null, onComplete is never
        // invoked.
        if (p) {
            onComplete.invoke(p)
        } else {
            // A failed attempt is tried once more, this time without further retries
            if (retry == true) {
                viewModel.setTimeToNextAvailable(
                    null,
                    false,
                    RetryCompletionCallback(onComplete)
                )
            }
        }
    }
}
