package com.selnonex.piada.ui.wallet

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Dismisses the dialog held in the ref; throws if the ref is still null.
 */
internal class DismissClickHandler(
    private val dlg: Ref.ObjectRef<PurchaseGiftCard?>
) : (View) -> Unit {
    override fun invoke(v: View) {
        dlg.element!!.dismiss()
    }
}
