package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.EditText

internal class AmountPreset50ClickHandler(private val amountField: EditText) :
    (View) -> Unit {
    override fun invoke(clickedView: View) {
        // Fills the amount field with the 50 preset.
        amountField.setText("50")
    }
}
