package com.selnonex.piada.ui.wallet

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlin.jvm.internal.Ref

class PurchaseGiftCard : DialogFragment() {

    // Error-label handlers for the credit card form fields: show the error text and,
    // when there is an error, grow the form wrapper to fit it.
    private fun onCreateViewLambda26(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_name_error).apply {
            fragment.setErrorLabel(this, s, false)
            // The label is updated even for a null message, but the wrapper height only changes
            // when there is a message.
            if (s != null) {
                // The wrapper is read from ccFormWrapper.element when the error arrives, not when
                // the handler is built, so it must already hold a View; a null or non-View element
                // makes this cast throw.
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    private fun onCreateViewLambda27(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_number_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    private fun onCreateViewLambda28(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_expiration_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    private fun onCreateViewLambda29(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_cvv_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    private fun onCreateViewLambda30(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_zip_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    private fun onCreateViewLambda31(view: View, fragment: PurchaseGiftCard, ccFormWrapper: Ref.ObjectRef<Any?>, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_save_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper.element as View, this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The size is set on every resume so the dialog window always fills the screen; when there
        // is no dialog, the safe calls skip this.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
