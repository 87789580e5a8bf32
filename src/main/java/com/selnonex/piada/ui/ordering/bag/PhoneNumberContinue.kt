/*
 * Collects a phone number before checkout and sends it to the BagViewModel shared across the
 * activity. Each edit is pushed to the view model, which drives the inline error text and the
 * validity flag that submit checks. A valid submit calls updatePhone. Moving on happens only when
 * the view model emits navigateToCheckout, and error events open a dialog instead. The view model
 * must be fetched in onCreate before onCreateView registers its observers.
 */
package com.selnonex.piada.ui.ordering.bag

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

class PhoneNumberContinue : Fragment() {

    private lateinit var viewModel: BagViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so this screen sees the same bag state as the
        // other ordering screens; with no activity attached it throws instead.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_ordering_phone_number_continue, container, false)
        val navController = findNavController()

        (activity as TabActivity?)?.topBarConfig(
            bgAttr = R.color.white,
            textAttr = R.color.black,
            icoAttr = R.color.colorPrimaryRed,
            showBar = true,
            showBag = false,
            showHelp = false,
            showTitle = false,
            customTitle = null,
            showToolbar = false
        )

        // Watches for errors
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            // Acts only when getContentIfNotHandled yields content, and that content becomes the
            // dialog message.
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true)

                // Falls back to the literal "Error" header when the view model holds no error
                // title.
                var header = "Error"
                if (viewModel.mErrorTitle.value != null) {
                    header = viewModel.mErrorTitle.value.toString()
                }
                (activity as TabActivity?)?.popErrorDialog(view, header, it)
            }
        })

        viewModel.navigateToCheckout.observe(viewLifecycleOwner, Observer {
            if (it.getContentIfNotHandled() != null) {
                (activity as TabActivity?)?.setLoader(view, true)
                // Reached only after a successful updatePhone leads the view model to emit a
                // navigateToCheckout event, not directly from the button.
                navController.navigate(R.id.action_phone_number_continue_to_checkout)
            }
        })

        val submit = view.findViewById<View>(R.id.continue_btn)
        submit.setSingleClickListener {
            submitPhoneUpdate(view)
        }

        // Phone
        viewModel.mCellPhoneError.observe(viewLifecycleOwner, Observer { message ->
            setCellPhoneError(view, message)
        })

        view.findViewById<EditText>(R.id.contactnumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke sends the full current text, so the view model always validates
                // the whole number rather than a partial change.
                viewModel.setCellPhone(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })

        // Requests the full user each time the view is created.
        viewModel.getFullUser()

        return view
    }

    /**
     * Reapplies the same top bar settings as onCreateView, so returning to this screen from
     * another one restores its bar.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
            bgAttr = R.color.white,
            textAttr = R.color.black,
            icoAttr = R.color.colorPrimaryRed,
            showBar = true,
            showBag = false,
            showHelp = false,
            showTitle = false,
            customTitle = null,
            showToolbar = false
        )
        super.onResume()
    }

    /**
     * A null message hides the error line; any non-null message, even an empty one, shows it.
     */
    fun setCellPhoneError(v: View, message: String?) {
        val errorView = v.findViewById<TextView>(R.id.cell_error)
        errorView.text = message
        if (message != null) {
            errorView.visibility = View.VISIBLE
        } else {
            errorView.visibility = View.GONE
        }
    }

    /**
     * Resends the field's text so validation and the error line update even if the user never
     * typed before tapping continue.
     */
    fun setAllErrorStates(v: View) {
        val cellPhone = v.findViewById<EditText>(R.id.contactnumber)
        viewModel.setCellPhone(cellPhone.text.toString())
    }

    fun formIsValid(): Boolean {
        // Requires mCellPhoneValid to already hold a value; a null there throws.
        return viewModel.mCellPhoneValid.value!!
    }

    fun submitPhoneUpdate(v: View) {
        if (formIsValid()) {
            (activity as TabActivity?)?.setLoader(v, false)
            val phoneNumber = v.findViewById<EditText>(R.id.contactnumber)
            viewModel.updatePhone(phoneNumber.text.toString())
        } else {
            setAllErrorStates(v)
        }
    }
}
