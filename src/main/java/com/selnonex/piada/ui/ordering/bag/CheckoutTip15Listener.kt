/*
 * Click handler for the 15% tip preset, following the same steps as the 10% handler. It selects
 * only the 15 button, sends getTipPercent(15) to setTipUpdate and puts the rounded amount in the
 * tip field.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.selnonex.piada.helpers.roundCurrency
import kotlin.jvm.internal.Ref

internal class CheckoutTip15Listener(val btn10: Ref.ObjectRef<Button>, val btn15: Ref.ObjectRef<Button>,
                                    val btn20: Ref.ObjectRef<Button>, val checkout: Checkout,
                                    val tipField: Ref.ObjectRef<EditText?>,
                                    val view: View)
    :(View)->Unit{
    override fun invoke(it: View) {
        btn10.element.isSelected = false
        btn15.element.isSelected = true
        btn20.element.isSelected = false

        val tip = checkout.getTipPercent(15)

        // The watcher is removed while the field is set so this update is not treated as a typed
        // tip, and it is added again afterward.
        tipField.element!!.removeTextChangedListener(checkout.tipTextWatcher)
        checkout.setTipUpdate(view, tip.toString())
        tipField.element!!.setText(roundCurrency(tip).toString())
        tipField.element!!.addTextChangedListener(checkout.tipTextWatcher)
    }
}
