package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class ReloadTriggerPreset1ClickHandler(
    private val reloadTriggerAmountField: Ref.ObjectRef<EditText?>,
    private val reloadTriggerAmtBtn: Ref.ObjectRef<Button?>
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Puts the button label minus its first character into the trigger field, e.g. "$10" gives
        // "10"; empty labels throw.
        reloadTriggerAmountField.element!!.setText(
            reloadTriggerAmtBtn.element!!.text.subSequence(
                1,
                reloadTriggerAmtBtn.element!!.text.length
            ).toString()
        )
    }
}
