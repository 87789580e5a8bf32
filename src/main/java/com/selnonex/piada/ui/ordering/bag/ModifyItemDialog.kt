/*
 * Shows a dialog for changing the quantity of one bag item and sends the new quantity to the
 * activity-scoped BagViewModel. onCreateDialog copies the item's ids, name and quantity from the
 * fragment arguments into fields. onShow fills the views and takes over both buttons.
 * setQtyListeners wires the plus and minus buttons and a watcher that keeps the quantity a whole
 * number of at least 1. Update reads that number, cancels the dialog and calls updateItemQuantity.
 */
package com.selnonex.piada.ui.ordering.bag

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

class ModifyItemDialog : DialogFragment(), DialogInterface.OnShowListener {
    private lateinit var viewModel: BagViewModel
    /**
     * These lateinit fields are set only when the matching argument is present. If a key is
     * missing, reading the field later in onShow or submitModification throws.
     */
    private lateinit var mItemId: String
    private lateinit var mBasketItemId: String
    private lateinit var mQuantity: String
    private lateinit var mItemName: String
    private var binding: ModifyItemDialog? = null

    companion object {
        const val TAG = "ModifyItem"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val itemId = args?.getString("itemId")
        val basketId = args?.getString("basketItemId")
        val itemName = args?.getString("basketItemName")
        val qty = args?.getString("qty")

        if (itemId != null) {
            mItemId = itemId
        }

        if (basketId != null) {
            mBasketItemId = basketId
        }

        if (qty != null) {
            mQuantity = qty
        }

        if (itemName != null) {
            mItemName = itemName
        }

        val binding = LayoutInflater
            .from(context)
            .inflate(R.layout.partial_modify_item_dialog, null, false)

        // Null click listeners are passed here because AlertDialog's own button handling would
        // close the dialog. The real listeners are attached in onShow, once getButton can return
        // the buttons.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(null)
            .setPositiveButton("Update", null)
            .setNegativeButton("Cancel", null)
            .setView(binding)
            .create()

        dialog.setOnShowListener(this)
        // Only touches outside the dialog are ignored. The Update and Cancel buttons still close
        // it.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onShow(dialog: DialogInterface?) {
        val alertDialog = (dialog as AlertDialog)

        alertDialog.findViewById<TextView>(R.id.alertTitle)?.apply {
            this.setTextAppearance(alertDialog.context, R.style.pHeadlineExtraBold)
        }
        // Replacing the button's click listener after show keeps the dialog open on Update until
        // submitModification cancels it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            setTextAppearance(alertDialog.context, R.style.pDialogBtnText)
            setOnClickListener {
                submitModification(dialog)
            }
        }
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            setTextAppearance(alertDialog.context, R.style.pDialogBtnText)
            setOnClickListener {
                (dialog as AlertDialog).cancel()
            }

        }

        // The name and starting quantity are written before setQtyListeners attaches its watcher,
        // so this initial text is not corrected to 1 by it.
        alertDialog.findViewById<EditText>(R.id.modify_item_quantity).apply {
            val itemNameTxt = alertDialog.findViewById<TextView>(R.id.item_name)
            itemNameTxt.text = this@ModifyItemDialog.mItemName
            this.setText(this@ModifyItemDialog.mQuantity)
        }

        setQtyListeners(alertDialog)
    }

    fun setQtyListeners(view: AlertDialog)
    {
        val minusBtn = view.findViewById<Button>(R.id.qty_minus_btn)
        val plusBtn = view.findViewById<Button>(R.id.qty_plus_btn)
        val quantityField = view.findViewById<EditText>(R.id.modify_item_quantity)

        // Keep the quantity at a valid number of at least 1
        quantityField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val qty = s.toString().toIntOrNull()
                // Any text that is not an Int or is below 1 is replaced. For example, "" or "0"
                // become "1", and "99999999999", which overflows Int, also becomes "1".
                if (qty == null || qty < 1) {
                    // Setting the text re-enters this watcher with "1", which passes the check, so
                    // the reset stops after one step. setSelection(1) puts the cursor after that
                    // single digit.
                    quantityField.setText("1")
                    quantityField.setSelection(1)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        plusBtn.setOnClickListener {
            increaseQty(view)
        }
        minusBtn.setOnClickListener {
            decreaseQty(view)
        }
    }

    fun increaseQty(view: AlertDialog)
    {
        val quantityField = view.findViewById<EditText>(R.id.modify_item_quantity)
        val qtyStr = quantityField.text.toString()
        // toInt is expected to succeed only because the watcher keeps the field parseable and at
        // least 1.
        val qty = qtyStr.toInt()
        
        // At Int.MAX_VALUE, adding 1 wraps to a negative number, which the watcher then resets to
        // "1".
        quantityField.setText((qty + 1).toString())
    }

    fun decreaseQty(view: AlertDialog)
    {
        val quantityField = view.findViewById<EditText>(R.id.modify_item_quantity)
        val qtyStr = quantityField.text.toString()
        val qty = qtyStr.toInt()

        // The minus button stops at 1: from 2 it gives 1, and at 1 it leaves the text unchanged.
        if (qty > 1) {
            quantityField.setText((qty - 1).toString())
        }
    }

    fun submitModification(dialog: DialogInterface) {
        val view: EditText = (dialog as AlertDialog).findViewById(R.id.modify_item_quantity)
        // The quantity is read before cancel() so the field's value is captured while the dialog
        // is still showing.
        val quantity = view.text.toString().toInt()
        (activity as? TabActivity)?.setLoader(view, false)
        dialog.cancel()
        // The callback is empty, so nothing in this dialog reacts when the update finishes.
        viewModel.updateItemQuantity(mItemId, mBasketItemId, quantity) {}
    }
}
