/*
 * Handles the birthday step of the account wizard. It shares the host activity's WizardViewModel
 * with the other wizard pages, so the value entered here and the current step are seen by every
 * page, and calling setStep moves the pager. Tapping the field opens a date picker, which writes
 * an M/D/YYYY string into the field. The text watcher then passes that text, or any typed text, to
 * setBirthday. Prev goes back to the phone screen, and next stores the text before it may advance
 * to the notifications screen.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class WizardBirthday : Fragment() {
    private lateinit var viewModel: WizardViewModel

    /**
     * The view model comes from the activity, not the fragment, so every wizard page gets the same
     * instance; an unattached fragment throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(WizardViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate and return the layout
        val mView = inflater.inflate(R.layout.partial_wizard_birthday, container, false)

        mView.findViewById<ImageButton>(R.id.prev_btn).setOnClickListener {
            viewModel.setStep(WizardFragmentsAdapter.CELL_SCREEN_POSITION)
        }

        mView.findViewById<Button>(R.id.next_btn).setOnClickListener {
            val birthday = mView.findViewById<EditText>(R.id.wizard_birthday).text
            viewModel.setBirthday(birthday.toString())

            if (viewModel.mCellPhoneValid.value!!) {
                viewModel.setStep(WizardFragmentsAdapter.NOTIFICATIONS_SCREEN_POSITION)
            }
        }

        mView.findViewById<EditText>(R.id.wizard_birthday).setOnClickListener {
            pickDateTime(mView, requireFragmentManager())
        }

        mView.findViewById<EditText>(R.id.wizard_birthday).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                //  Nothing
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Nothing
            }

            // Each edit, including setText from the picker, reaches setBirthday, so the view model
            // follows the field without pressing next.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setBirthday(s.toString())
            }

        })

        return mView
    }

    /**
     * The dialog opens on today's month and day twenty years back, so a current year of 2024 opens
     * on 2004.
     */
    private fun pickDateTime(view: View, fragmentManager: FragmentManager) {
        val calendar = Calendar.getInstance()
        val year =  calendar.get(Calendar.YEAR) - 20
        // Calendar.MONTH is zero-based and is passed unchanged; only the listener's result gets 1
        // added for display.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val editText: EditText = view.findViewById(R.id.wizard_birthday)

        val datePickerDialog:DatePickerDialog = DatePickerDialog.newInstance(
            DatePickerDialog.OnDateSetListener { datePickerView, year, monthOfYear, dayOfMonth ->
                var month = monthOfYear + 1
                // For example, monthOfYear 2, dayOfMonth 9 and year 2004 give "3/9/2004", with no
                // zero padding.
                val date = "$month/$dayOfMonth/$year"
                editText.setText(date)
            },
            year, month, day
        )

        // The year list comes first, so the user can jump straight away from the default year.
        datePickerDialog.showYearPickerFirst(true)
        datePickerDialog.setAccentColor(view.context.getColor(R.color.colorPrimaryRed))

        // Show the dialog
        datePickerDialog.show(fragmentManager,"Datepickerdialog")
    }
}
