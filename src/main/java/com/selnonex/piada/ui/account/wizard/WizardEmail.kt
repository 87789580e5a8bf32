/*
 * Collects the email address for the shared WizardViewModel as the second wizard step. Every
 * keystroke is pushed to the view model through setEmail, and the view model's mEmailError
 * LiveData drives an error label beneath the field. The next button pushes the field text once
 * more and advances to the password step only when mEmailValid is true. The back button returns to
 * the name step.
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

class WizardEmail : Fragment() {
    private lateinit var viewModel: WizardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope gives this step the same view model instance as the other wizard steps,
        // including the summary screen that later reads the email. This throws if the fragment has
        // no activity yet.
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(
            WizardViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.partial_wizard_email,
            container, false)

        view.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.NAME_SCREEN_POSITION)
        }

        view.findViewById<Button>(R.id.next_btn).setOnClickListener {
            viewModel.setEmail(view.findViewById<EditText>(R.id.wizard_email).text.toString())
            // The !! throws if mEmailValid has no value. When it is false, the user stays on this
            // step.
            if (viewModel.mEmailValid.value!!) {
                viewModel.setStep(WizardFragmentsAdapter.PASSWORD_SCREEN_POSITION)
            }
        }

        viewModel.mEmailError.observe(viewLifecycleOwner, Observer {
            setEmailError(view, it)
        })

        view.findViewById<EditText>(R.id.wizard_email).addTextChangedListener(object : TextWatcher {
            // onTextChanged receives the full current text, not just the changed part, so setEmail
            // always sees the whole address.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setEmail(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        return view;
    }

    /**
     * A null error hides the label with GONE, which also frees its layout space. Any non-null
     * string, even an empty one, makes it visible.
     */
    fun setEmailError(view: View, error: String?) {
        val emailErr = view.findViewById<TextView>(R.id.email_error)
        emailErr.text = error
        if (error != null) {
            emailErr.visibility = View.VISIBLE
        } else {
            emailErr.visibility = View.GONE
        }
    }
}
