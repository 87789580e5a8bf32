/*
 * Collects the password on the wizard page between the email and cell steps, using the
 * activity-scoped WizardViewModel shared with the other wizard pages. The back button returns to
 * the email step with no check. Next stores the current text and moves to the cell step only when
 * mPasswordValid is true. Each edit also pushes the text to the view model, and an observer on
 * mPasswordError shows or hides the error label.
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
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R

/**
 * Fragment for screen: User Signup (password page in wizard)
 */
class WizardPassword : Fragment() {

    private lateinit var viewModel:WizardViewModel

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Activity scope gives this page the same view model instance the name and email pages
        // write to.
        val a = activity?.let { ViewModelProviders.of(it).get(WizardViewModel::class.java) }
        if (a != null) {
            viewModel = a
        }
        else {
            throw Exception("Invalid Activity")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        val v = inflater.inflate(R.layout.partial_wizard_password, container, false)

        // Going back skips validation, so an invalid password does not block returning to the
        // email step.
        v.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.EMAIL_SCREEN_POSITION)
        }

        v.findViewById<Button>(R.id.next_btn).setOnClickListener {
            val password = v.findViewById<EditText>(R.id.wizard_password).text
            viewModel.setPassword(password.toString())
            // `!!` throws if mPasswordValid has no value after setPassword. When it is false, the
            // page stays and the error observer shows the message.
            if (viewModel.mPasswordValid.value!!) {
                viewModel.setStep(WizardFragmentsAdapter.CELL_SCREEN_POSITION)
            }
        }

        // Bound to viewLifecycleOwner so the observer is dropped with this view and not duplicated
        // when it is recreated.
        viewModel.mPasswordError.observe(viewLifecycleOwner, {
            setPasswordError(v, it)
        })
        v.findViewById<EditText>(R.id.wizard_password).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Pushes the whole field text on every change, keeping the error label current
                // while typing.
                viewModel.setPassword(s.toString())
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        return v
    }

    /**
     * Null hides the label with GONE. Any non-null string, including an empty one, makes it
     * visible.
     */
    fun setPasswordError(v: View, str: String?) {
        val tv = v.findViewById<TextView>(R.id.password_error)
        tv.text = str
        if (str != null) {
            tv.visibility = View.VISIBLE
        }
        else {
            tv.visibility = View.GONE
        }
    }

}
