/*
 * Reacts to a basket validation error by updating LiveData on BagViewModel. When requireTimeUpdate
 * is set and the error has code 206 or a message about the ready time or the earliest delivery
 * time, it works out a target time. It then passes that time to setTimeToNextAvailable, with a
 * ValidationResultCallback that wraps onComplete. Every other path posts false to mCanCheckout,
 * mbasketIsValid and mWaitingOnValidation, sets mStoreOffline to whether num is 219, and calls
 * onComplete(null). Paths that are not silent also post an error title and a message Event.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.network.ErrorResponse
import com.selnonex.piada.helpers.Event
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Implementing Function1 lets an instance be passed wherever an (ErrorResponse) -> Unit lambda is
 * expected.
 */
internal class ValidateBasketCallback(
    private val requireTimeUpdate: Boolean,
    private val viewModel: BagViewModel,
    private val silently: Boolean,
    private val onComplete: (msg: String?) -> Unit
) : Function1<ErrorResponse, Unit> {

    override fun invoke(it: ErrorResponse) {
        if (requireTimeUpdate) {
            /**
             * The error message contains a time value, so we parse it to
             * get the time we need to requery for.
             */
            if (it.code == 206 || it.message?.contains("specify the time you\'d like this order to be ready") == true || it.message?.contains(
                    "order cannot be available for delivery before"
                ) == true
            ) {
                // The delivery-time message must have at least twelve space-separated words,
                // because words 10 and 11 are read as the day and the time.
                val trimmedAllResponse = (it.message ?: "").split(" ")
                var timeholder: DateTime? = null
                if (it.message?.contains("order cannot be available for delivery before") == true) {
                    // A day word such as "15" selects "dd", and "5" selects "d".
                    val patData =
                        if (trimmedAllResponse[10].length > 1) "yyyy MMM dd" else "yyyy MMM d"
                    // A time word such as "10:30" selects "KK:mm", and "9:30" selects "K:mm". The
                    // length of the resulting pattern sets the slice below.
                    val patTime =
                        if (trimmedAllResponse[11].length > 4) "$patData KK:mm aa" else "$patData K:mm aa"
                    val fmt = DateTimeFormat.forPattern(patTime)
                    val splitAllResponse = DateTime.now().toString("yyyy")

                    // This takes patTime.length - 4 characters starting at index 56, which leaves
                    // room for the four-character year added next. For "yyyy MMM dd KK:mm aa" (20
                    // characters), it takes indices 56 through 71, 16 characters that must begin
                    // with the space before the month.
                    val trimmed = it.message!!.slice(IntRange(56, 56 + patTime.length - 5))
                    // The year comes from the current clock, not from the message.
                    val fin = DateTime.now().toString("yyyy") + trimmed
                    timeholder = fmt.parseDateTime(fin)
                }
                if (it.message?.contains("order cannot be ready by") == true) {

                }
                // A cached wanted time replaces timeholder only when it is later than today's
                // 23:59:59.999 and not earlier than the parsed time. For example, a cached time of
                // tomorrow at noon wins over a parsed time of today at 18:00. A cached time for
                // today leaves timeholder unchanged.
                if (viewModel.mCachedTimeWanted.value != null && (timeholder == null ||
                            viewModel.mCachedTimeWanted.value!! >= timeholder)
                ) {
                    if (viewModel.mCachedTimeWanted.value!! >
                        DateTime.now().withTime(23, 59, 59, 999)
                    ) {
                        timeholder = viewModel.mCachedTimeWanted.value!!
                    }
                }
                // This branch does not call onComplete itself. It hands it to
                // ValidationResultCallback, and timeholder may still be null.
                viewModel.setTimeToNextAvailable(timeholder, true,
                    ValidationResultCallback(viewModel, onComplete)
                )
            } else {
                // The silent path updates only the state flags and posts no title or message, so
                // nothing is shown to the user.
                if (silently) {
                    viewModel.mCanCheckout.postValue(false)
                    viewModel.mbasketIsValid.postValue(false)
                    viewModel.mWaitingOnValidation.postValue(false)
                    if (it?.num == 219) {
                        viewModel.mStoreOffline.postValue(true)
                    } else {
                        viewModel.mStoreOffline.postValue(false)
                    }
                } else {
                    viewModel.mCanCheckout.postValue(false)
                    viewModel.mbasketIsValid.postValue(false)
                    viewModel.mWaitingOnValidation.postValue(false)
                    viewModel.mErrorTitle.postValue("Error")
                    if (it?.num == 219) {
                        viewModel.mStoreOffline.postValue(true)
                    } else {
                        if (it.message != null) {
                            viewModel.mStoreOffline.postValue(false)
                            // The generic unknown-error text is swapped for a prompt about order
                            // options, while any other message is passed on unchanged.
                            if (it.message!! == "An unknown error occurred.") {
                                viewModel.mErrorResponse.postValue(
                                    Event(
                                        "Please confirm that options have been set for your order."
                                    )
                                )
                            } else {
                                viewModel.mErrorResponse.postValue(
                                    Event(it.message!!)
                                )
                            }
                        } else {
                            // With no message at all, the generic unknown-error text is posted.
                            viewModel.mStoreOffline.postValue(false)
                            viewModel.mErrorResponse.postValue(
                                Event(
                                    "An unknown error occurred."
                                )
                            )
                        }
                    }
                }
                // Called only after all the postValue calls above, so observers may still receive
                // those values after onComplete has run.
                onComplete(null)
            }
        } else {
            // Without requireTimeUpdate, every error takes this path with the same silent and
            // non-silent handling as the branch above, and it never tries to reschedule.
            if (silently) {
                viewModel.mCanCheckout.postValue(false)
                viewModel.mbasketIsValid.postValue(false)
                viewModel.mWaitingOnValidation.postValue(false)
                if (it?.num == 219) {
                    viewModel.mStoreOffline.postValue(true)
                } else {
                    viewModel.mStoreOffline.postValue(false)
                }
                onComplete(null)
            } else {
                viewModel.mCanCheckout.postValue(false)
                viewModel.mbasketIsValid.postValue(false)
                viewModel.mWaitingOnValidation.postValue(false)
                viewModel.mErrorTitle.postValue("Error")
                if (it?.num == 219) {
                    viewModel.mStoreOffline.postValue(true)
                } else {
                    if (it.message != null) {
                        viewModel.mStoreOffline.postValue(false)
                        if (it.message!! == "An unknown error occurred.") {
                            viewModel.mErrorResponse.postValue(
                                Event(
                                    "Please confirm that options have been set for your order."
                                )
                            )
                        } else {
                            viewModel.mErrorResponse.postValue(
                                Event(it.message!!)
                            )
                        }
                    } else {
                        viewModel.mStoreOffline.postValue(false)
                        viewModel.mErrorResponse.postValue(
                            Event(
                                "An unknown error occurred."
                            )
                        )
                    }
                }
                onComplete(null)
            }
        }
    }
}
