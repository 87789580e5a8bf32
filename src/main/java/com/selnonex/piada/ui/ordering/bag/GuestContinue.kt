/*
 * Collects a guest's first name, last name, email and phone number and hands them to the
 * activity-scoped BagViewModel before moving on to checkout. Each field pushes its whole text into
 * the view model on every change, and each field's error label follows an observed error value
 * from the view model. The view model therefore holds the form state, and this fragment only
 * mirrors it. On continue, four validity values from the view model are checked. If all are true,
 * the fields become a GuestUser; otherwise the current texts are sent to the view model again.
 */
package com.selnonex.piada.ui.ordering.bag

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.GuestUser
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

class GuestContinue : Fragment() {
    private lateinit var viewModel: BagViewModel

    /**
     * The view model comes from the host activity, so any fragment of that activity asking for
     * BagViewModel gets this same instance. With no activity attached, this throws instead of
     * creating a fragment-only model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val thisView = inflater.inflate(R.layout.fragment_ordering_guest_continue, container, false)
        (activity as? TabActivity)?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryRed, true, false, false, false, null, false)

        // This runs before any observer or watcher is attached, so whatever it leaves in the view
        // model is what the error observers first deliver.
        viewModel.resetContinueData()

        thisView.findViewById<Button>(R.id.continue_btn).setOnClickListener {
            submitGuestUser(thisView)
        }

        // Observing with viewLifecycleOwner delivers the latest error once the view is started and
        // drops the observer when this view is destroyed. A rebuilt view therefore never keeps
        // observers pointing at an old layout.
        viewModel.mFirstNameError.observe(viewLifecycleOwner) {
            setFirstNameError(thisView, it)
        }

        thisView.findViewById<EditText>(R.id.guest_first_name).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // This fires on every edit with the full text, so typing "Ann" calls
                    // setFirstName with "A", then "An", then "Ann".
                    viewModel.setFirstName(s.toString())
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }

        viewModel.mLastNameError.observe(viewLifecycleOwner){
            setLastNameError(thisView, it)
        }

        thisView.findViewById<EditText>(R.id.guest_last_name).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    viewModel.setLastName(s.toString())
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }

        viewModel.mEmailError.observe(viewLifecycleOwner) {
            setEmailError(thisView, it)
        }

        thisView.findViewById<EditText>(R.id.emailaddress).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    viewModel.setEmail(s.toString())
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }

        viewModel.mCellPhoneError.observe(viewLifecycleOwner) {
            setCellPhoneError(thisView, it)
        }

        thisView.findViewById<EditText>(R.id.guest_contactnumber).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    viewModel.setCellPhone(s.toString())
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }


        return thisView
    }

    /**
     * Re-applies the same top bar settings used in onCreateView, so they are restored whenever
     * this fragment returns to the foreground and not only when its view is first built.
     */
    override fun onResume() {
        (activity as? TabActivity)?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryRed, true, false, false, false, null, false)
        super.onResume()
    }

    /**
     * A null message hides the label with GONE so it takes no space. Any non-null message, even an
     * empty one, makes it visible.
     */
    fun setFirstNameError(view: View, msg: String?) {
        view.findViewById<TextView>(R.id.first_name_error).apply {
            this.text = msg

            if (msg != null) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    fun setLastNameError(view: View, msg: String?) {
        view.findViewById<TextView>(R.id.last_name_error).apply {
            this.text = msg

            if (msg != null) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    fun setEmailError(view: View, msg: String?) {
        view.findViewById<TextView>(R.id.email_error).apply {
            this.text = msg

            if (msg != null) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    fun setCellPhoneError(view: View, msg: String?) {
        view.findViewById<TextView>(R.id.cell_error).apply {
            this.text = msg

            if (msg != null) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }
    }

    /**
     * Feeds the current text of all four fields back into the view model, including fields the
     * user never touched. Any error shown afterwards comes only through the observers set up in
     * onCreateView.
     */
    fun setAllErrorStates(view: View) {
        viewModel.setFirstName(view.findViewById<EditText>(R.id.guest_first_name).text.toString())
        viewModel.setLastName(view.findViewById<EditText>(R.id.guest_last_name).text.toString())
        viewModel.setEmail(view.findViewById<EditText>(R.id.emailaddress).text.toString())
        viewModel.setCellPhone(view.findViewById<EditText>(R.id.guest_contactnumber).text.toString())
    }

    fun formIsValid(): Boolean {
        // Each of the four validity values must already hold a value, because !! throws on null.
        // The && chain stops at the first false.
        return viewModel.mFirstNameValid.value!!&&viewModel.mLastNameValid.value!!&&viewModel.mEmailValid.value!!&&viewModel.mCellPhoneValid.value!!
    }

    fun submitGuestUser(view: View) {
        if (this.formIsValid()) {
            val email = view.findViewById<EditText>(R.id.emailaddress).text.toString()
            val contactNum = view.findViewById<EditText>(R.id.guest_contactnumber).text.toString()
            val firstName = view.findViewById<EditText>(R.id.guest_first_name).text.toString()
            val lastName = view.findViewById<EditText>(R.id.guest_last_name).text.toString()
            // Arguments go in the order contact number, email, first name, last name.
            val user = GuestUser(contactNum, email, firstName, lastName)

            // Navigation to checkout happens only inside the callback handed to submitGuestUser,
            // not right after the call returns.
            viewModel.submitGuestUser(user) {
                findNavController().navigate(R.id.action_guest_continue_to_checkout)
            }
        } else {
            this.setAllErrorStates(view)
        }
    }
}
