/*
 * Click callback that closes the held PurchaseGiftCard dialog, ignoring the clicked view.
 */
package com.selnonex.piada.ui.wallet

import android.view.View

/**
 * Dismisses the dialog.
 */
internal class DismissClickHandler(
    private val dlg: PurchaseGiftCard
) : (View) -> Unit {
    override fun invoke(v: View) {
        dlg.dismiss()
    }
}
