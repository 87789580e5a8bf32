/*
 * Chooses how to finish a reward removal from a validation result: "timeUpdated" revalidates
 * silently and then persists, while anything else persists at once.
 */
package com.selnonex.piada.ui.ordering.menu.item

import kotlin.jvm.internal.Ref

internal class RewardRemovedCallback(
    private val viewModel: BagViewModel,
    private val popStack: Ref.BooleanRef
) : (String?) -> Unit {
    override fun invoke(p: String?) {
        // Null or any string other than "timeUpdated" takes the else branch.
        if (p != null && p == "timeUpdated") {
            viewModel.validateBasketWithCallback(
                silently = true,
                internalValidations = false,
                requireTimeUpdate = false,
                onComplete = RewardRemovedRevalidated(viewModel, popStack)
            )
        } else {
            // The popStack Ref itself is passed on, not its value, so the final event shows
            // whatever the flag holds when persisting ends.
            viewModel.dataProviderS.persistBasket(
                onComplete = RewardRemovedPersisted(
                    viewModel,
                    popStack
                )
            )
        }
    }
}
