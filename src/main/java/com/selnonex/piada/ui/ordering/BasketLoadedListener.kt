/*
 * Callback for a basket load that writes the result into a shared Ref holder, so anyone holding
 * the same ObjectRef sees it, then either leaves for the locations screen or hands the basket to
 * ordering.promptForContinue.
 */
package com.selnonex.piada.ui.ordering

import android.view.View
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Basket
import kotlin.jvm.internal.Ref

internal class BasketLoadedListener(private val basket: Ref.ObjectRef<Basket>, private val ordering: Ordering, private val view: View) : Function1<Basket?, Unit> {
    override fun invoke(itBasket: Basket?) {
        basket.element = itBasket
        if (basket.element == null) {
            (ordering.activity as TabActivity?)?.setLoader(view, false)
            val action = R.id.action_title_to_locations
            ordering.findNavController().navigate(action)
        }else{
            ordering.promptForContinue(view, basket.element, true)
        }

    }

}
