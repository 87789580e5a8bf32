package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlin.jvm.internal.Ref

// given the user's opt-in status, fires the event that tells whether the opt-in prompt should display
internal class PromptOptInCallback(private val user: User, private val userNotOptedIn: Ref.BooleanRef, private val viewModel: OrderingViewModel) : (Boolean) -> Unit {

    override fun invoke(optedIn: Boolean) {
        // Post true only when the user's flag is exactly true, they haven't opted in, and the
        // shared ref is still false.
        if (user.prompt_piada_gives_opt_in == true && !optedIn && !userNotOptedIn.element) {
            viewModel.mPromptForOptIn.postValue(Event(true))
        } else {
            viewModel.mPromptForOptIn.postValue(Event(false))
        }
    }
}
