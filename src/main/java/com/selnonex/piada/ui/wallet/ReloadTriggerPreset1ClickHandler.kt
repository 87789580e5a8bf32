/*
 * Click callback that copies a preset button's label, minus its first character, into the reload
 * trigger field.
 */
package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.Button
import android.widget.EditText

internal class ReloadTriggerPreset1ClickHandler(
    private val reloadTriggerAmountField: EditText,
    private val reloadTriggerAmtBtn: Button
) : (View) -> Unit {
    override fun invoke(v: View) {
        // For example, a label "$10" fills "10"; an empty label throws.
        reloadTriggerAmountField.setText(
            reloadTriggerAmtBtn.text.subSequence(
                1,
                reloadTriggerAmtBtn.text.length
            ).toString()
        )
    }
}
