/*
 * Click handler for the 20% tip preset. It selects only the 20 button, sends getTipPercent(20) to
 * setTipUpdate and shows the rounded amount in the tip field.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.selnonex.piada.helpers.roundCurrency
import kotlin.jvm.internal.Ref

/**
 * The constructor takes view before tipField, which is the reverse of the 10 and 15 listeners.
 */
internal class CheckoutTip20Listener(
    val btn10: Ref.ObjectRef<Button>, val btn15: Ref.ObjectRef<Button>, val btn20: Ref.ObjectRef<Button>,
    val checkout: Checkout, val view: View, val tipField: Ref.ObjectRef<EditText?>)
    :(View)->Unit{
    override fun invoke(it: View) {
        btn10.element.isSelected = false
        btn15.element.isSelected = false
        btn20.element.isSelected = true

        val tip = checkout.getTipPercent(20)

        // Unlike the 10 and 15 handlers, setTipUpdate runs before the tip watcher is removed.
        checkout.setTipUpdate(view, tip.toString())
        tipField.element!!.removeTextChangedListener(checkout.tipTextWatcher)
        tipField.element!!.setText(roundCurrency(tip).toString())
        tipField.element!!.addTextChangedListener(checkout.tipTextWatcher)
    }
}
