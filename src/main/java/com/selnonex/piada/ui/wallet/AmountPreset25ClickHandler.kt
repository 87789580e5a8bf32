package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class AmountPreset25ClickHandler(private val amountField: Ref.ObjectRef<EditText?>) :
    (View) -> Unit {
    override fun invoke(clickedView: View) {
        // Fills the amount field with the 25 preset; throws if unset.
        amountField.element!!.setText("25")
    }
}
