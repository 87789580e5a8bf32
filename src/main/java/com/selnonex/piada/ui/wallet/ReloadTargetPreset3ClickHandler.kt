/*
 * Click callback that copies a preset button's label, minus its first character, into the reload
 * target amount field.
 */
package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.Button
import android.widget.EditText

internal class ReloadTargetPreset3ClickHandler(
    private val reloadTargetAmountField: EditText,
    private val reloadTargetAmtBtn: Button
) : (View) -> Unit {
    override fun invoke(v: View) {
        // For example, a label "$25" fills "25"; an empty label makes subSequence throw.
        reloadTargetAmountField.setText(
            reloadTargetAmtBtn.text.subSequence(1,
                                                          reloadTargetAmtBtn.text.length)
                                          .toString())
    }
}
