/*
 * Click handler for the 10% tip preset. It selects only the 10 button, gets the tip from
 * getTipPercent(10), passes it to setTipUpdate and writes the rounded amount into the tip field.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.selnonex.piada.helpers.roundCurrency
import kotlin.jvm.internal.Ref

internal class CheckoutTip10Listener(val btn10: Ref.ObjectRef<Button>, val btn15: Ref.ObjectRef<Button>, val btn20: Ref.ObjectRef<Button>,
                                     val checkout: Checkout, val tipField: Ref.ObjectRef<EditText?>,
                                     val view: View
): (View) -> Unit {
    override fun invoke(it: View) {
        btn10.element.isSelected = true
        btn15.element.isSelected = false
        btn20.element.isSelected = false

        val tip = checkout.getTipPercent(10)

        // The watcher is removed around setText so the value written by the code is not handled as
        // a typed tip. tipField must be set before any click, or the !! throws.
        tipField.element!!.removeTextChangedListener(checkout.tipTextWatcher)
        // setTipUpdate gets the unrounded value, while the field shows roundCurrency's result.
        checkout.setTipUpdate(view, tip.toString())
        tipField.element!!.setText(roundCurrency(tip).toString())
        tipField.element!!.addTextChangedListener(checkout.tipTextWatcher)
    }
}
