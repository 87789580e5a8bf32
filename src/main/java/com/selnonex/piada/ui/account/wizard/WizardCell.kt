/*
 * Handles the cell phone step of the account wizard, using the activity-scoped WizardViewModel
 * shared with the other pages. Each edit to the field goes to setCellPhone. The view model
 * publishes any error through mCellPhoneError, which this fragment observes to show or hide the
 * error label. Prev returns to the password screen. Next submits the text again and moves to the
 * birthday screen only when mCellPhoneValid is true.
 */
package com.selnonex.piada.ui.account.wizard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R

class WizardCell : Fragment() {
    private lateinit var viewModel: WizardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(WizardViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate and return the layout
        val mView = inflater.inflate(R.layout.partial_wizard_cell, container, false)

        mView.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.PASSWORD_SCREEN_POSITION)
        }

        // Next button - validate phone number
        mView.findViewById<Button>(R.id.next_btn).setOnClickListener {
            val phoneNumber = mView.findViewById<EditText>(R.id.wizard_cell).text
            viewModel.setCellPhone(phoneNumber.toString())

            // This reads the validity after setCellPhone has run. A null value throws through !!,
            // and false leaves the step unchanged.
            if (viewModel.mCellPhoneValid.value!!) {
                viewModel.setStep(WizardFragmentsAdapter.BIRTHDAY_SCREEN_POSITION)
            }
        }

        // Tying the observer to viewLifecycleOwner stops error updates once this view is
        // destroyed, so mView is not touched afterwards.
        viewModel.mCellPhoneError.observe(viewLifecycleOwner, Observer { error ->
            setCellPhoneError(mView, error)
        })

        mView.findViewById<EditText>(R.id.wizard_cell).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // nothing
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // nothing
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setCellPhone(s.toString())
            }

        })

        return mView
    }

    /**
     * Null hides the label with GONE, so it takes no space; any non-null string, even an empty
     * one, makes it visible.
     */
    fun setCellPhoneError(view: View, str: String?) {
        val mCellPhoneError= view.findViewById<TextView>(R.id.cell_error)
        mCellPhoneError.setText(str)

        if (str != null) {
            // make field visible
            mCellPhoneError.visibility = View.VISIBLE
        } else {
            // hide field
            mCellPhoneError.visibility = View.GONE
        }
    }
}
