package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class ReloadTargetPreset3ClickHandler(
    private val reloadTargetAmountField: Ref.ObjectRef<EditText?>,
    private val reloadTargetAmtBtn: Ref.ObjectRef<Button?>
) : (View) -> Unit {
    override fun invoke(v: View) {
        // Puts the button label minus its first character into the target field, e.g. "$50" gives
        // "50"; an empty label throws.
        reloadTargetAmountField.element!!.setText(
            reloadTargetAmtBtn.element!!.text.subSequence(1,
                                                          reloadTargetAmtBtn.element!!.text.length)
                                          .toString())
    }
}
