/*
 * Shows an account-edit form for the signed-in user and sends the edits to the activity-scoped
 * WizardViewModel. onCreate gets the view model, and onCreateView observes its error, update and
 * user LiveData before asking for the full user. When a user with an id arrives, setTextFromModel
 * fills the fields and, on the first fill only, initializeListeners wires text watchers that
 * forward each edit to the view model's setters and error observers that show or hide each field's
 * error label. The continue button runs submitUserUpdate, which hands every field to submitUpdate,
 * and an updateComplete event then shows a green success snackbar.
 */
package com.selnonex.piada.ui.account

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.rubyDateToString
import com.selnonex.piada.ui.account.wizard.WizardViewModel
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class AccountEdit : Fragment() {
    /**
     * The dirty flags are set by the text watchers once the user edits a field; of these, only
     * passwordDirty is read, by submitUserUpdate, to decide whether password fields are sent.
     */
    private var fNameDirty: Boolean = false
    private var lNameDirty: Boolean = false
    private var emailDirty: Boolean = false
    private var passwordDirty: Boolean = false
    private var phoneDirty: Boolean = false
    private var birthdayDirty: Boolean = false
    /**
     * Reset in onCreateView because each new view hierarchy needs its own watchers; set true in
     * setTextFromModel so initializeListeners runs once per view.
     */
    private var listenersInitialized: Boolean = false
    /**
     * True only while setTextFromModel writes model values into the fields, so the watchers skip
     * those programmatic changes and neither mark fields dirty nor push them back to the view
     * model.
     */
    private var fillingForm: Boolean = false
    /**
     * Assigned in onCreate from the activity's ViewModel store, so other fragments of the same
     * activity see the same instance and its LiveData.
     */
    private lateinit var viewModel: WizardViewModel

    /**
     * The view model must exist before onCreateView observes it; with no activity attached a plain
     * Exception is thrown instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this.activity
        if (activity != null) {
            viewModel = ViewModelProviders.of(activity).get(WizardViewModel::class.java)
        } else {
            throw Exception("Invalid Activity")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_account_edit, container, false)
        // A recreated view starts without listeners, so the first user fill must wire them again.
        listenersInitialized = false
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, false, null, true)

        // The dialog is shown only when getContentIfNotHandled returns non-null content.
        viewModel.errorResponse.observe(viewLifecycleOwner) {
            it.getContentIfNotHandled()?.let { content ->
                (activity as TabActivity?)?.setLoader(view, true)
                // Falls back to the literal "Error" when no title has been set.
                val title = viewModel.mErrorTitle.value?.toString() ?: "Error"
                (activity as TabActivity?)?.popErrorDialog(view, title, content)
            }
        }

        // On completion, focus is cleared from every field before the green snackbar appears.
        viewModel.updateComplete.observe(viewLifecycleOwner) {
            val content = it.getContentIfNotHandled()
            if (content != null) {
                (activity as TabActivity?)?.setLoader(view, true)
                clearAllFocus(view)
                popMessage(view, "Account has been updated.", false)
            }
        }
        viewModel.getBasket()

        // The form is filled only for a user that has an auth_token and an id; a user with a token
        // but no id triggers getFullUser again, and a user with no token is ignored.
        viewModel.mUser.observe(viewLifecycleOwner) {
            (activity as TabActivity?)?.setLoader(view, true)
                if (it != null && it.auth_token != null) {
                    if (it.id != null) {
                        setTextFromModel(view, it)
                    } else {
                        viewModel.getFullUser()
                    }
                }
            }

        // Asks for the full user on every view creation; the mUser observer above handles the
        // result.
        viewModel.getFullUser()

        view.findViewById<Button>(R.id.continue_btn).setOnClickListener { _ ->
            submitUserUpdate(view)
        }
        return view
    }

    /**
     * Reapplies the same top-bar settings that onCreateView uses each time the fragment resumes.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, false, null, true)
        super.onResume()
    }

    /**
     * Copies the user's fields into the form; a null birthday becomes an empty field, otherwise
     * rubyDateToString formats it.
     */
    private fun setTextFromModel(view: View, user: User) {
        val fNameText = view.findViewById<EditText>(R.id.first_name)
        val lNameText = view.findViewById<EditText>(R.id.last_name)
        val emailText = view.findViewById<EditText>(R.id.emailaddress)
        val phoneText = view.findViewById<EditText>(R.id.contactnumber)
        val birthDayText = view.findViewById<EditText>(R.id.birthday)
        // Raised before any setText so the watchers ignore these writes; lowered right after the
        // last one.
        fillingForm = true
        fNameText.setText(user.first_name)
        lNameText.setText(user.last_name)
        emailText.setText(user.email)
        phoneText.setText(user.contact_number)
        birthDayText.setText(
            user.birthday?.let { rubyDateToString(it) } ?: ""
        )
        fillingForm = false
        // Later mUser updates only refresh the text; listeners are added the first time only.
        if (!listenersInitialized) {
            listenersInitialized = true
            initializeListeners(view)
        }
    }

    /**
     * Clears focus from all seven fields, the current-password field included.
     */
    private fun clearAllFocus(view: View) {
        view.findViewById<EditText>(R.id.first_name).clearFocus()
        view.findViewById<EditText>(R.id.last_name).clearFocus()
        view.findViewById<EditText>(R.id.new_password).clearFocus()
        view.findViewById<EditText>(R.id.current_password).clearFocus()
        view.findViewById<EditText>(R.id.emailaddress).clearFocus()
        view.findViewById<EditText>(R.id.contactnumber).clearFocus()
        view.findViewById<EditText>(R.id.birthday).clearFocus()
    }

    /**
     * Every field is wired the same way: an observer maps the view model's error LiveData onto the
     * field's error label, and a text watcher marks the field dirty and passes the new text to the
     * matching setter.
     */
    private fun initializeListeners(view: View) {
        view.findViewById<EditText>(R.id.birthday)
            .setOnClickListener {
                val fm = requireFragmentManager()
                pickDateTime(view, fm)
            }

        viewModel.errorResponse.observe(viewLifecycleOwner) {
            it.getContentIfNotHandled()?.let { content ->
                (activity as TabActivity?)?.setLoader(view, true)
                val title = viewModel.mErrorTitle.value?.toString() ?: "Error"
                (activity as TabActivity?)?.popErrorDialog(view, title, content)
            }
        }

        // Navigates to checkout only when the view model's current user holds an auth_token;
        // without one, the event is consumed and nothing happens.
        viewModel.navigateToAccount.observe(viewLifecycleOwner) {
            val content = it.getContentIfNotHandled()
            if (content != null) {
                (activity as TabActivity?)?.setLoader(view, true)
                val user = viewModel.mUser.value
                if (user != null && user.auth_token != null) {
                    findNavController().navigate(R.id.action_register_continue_to_checkout)
                }
            }
        }

        viewModel.mFirstNameError.observe(viewLifecycleOwner) {
            setFirstNameError(view, it)
        }

        view.findViewById<EditText>(R.id.first_name)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Skips writes made by setTextFromModel.
                    if (fillingForm) return
                    fNameDirty = true
                    viewModel.setFirstName(s.toString())
                }
            })

        viewModel.mLastNameError.observe(viewLifecycleOwner) {
            setLastNameError(view, it)
        }
        view.findViewById<EditText>(R.id.last_name)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged( s: CharSequence, start: Int, before: Int, count: Int) {
                    if (fillingForm) return
                    lNameDirty = true
                    viewModel.setLastName(s.toString())
                }
            })

        viewModel.mEmailError.observe(viewLifecycleOwner) {
            setEmailError(view, it)
        }

        view.findViewById<EditText>(R.id.emailaddress)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (fillingForm) return
                    emailDirty = true
                    viewModel.setEmail(s.toString())
                }
            })

        viewModel.mCellPhoneError.observe(viewLifecycleOwner) {
            setCellPhoneError(view, it)
        }
        view.findViewById<EditText>(R.id.contactnumber)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged( s: CharSequence, start: Int, before: Int, count: Int) {
                    if (fillingForm) return
                    phoneDirty = true
                    viewModel.setCellPhone(s.toString())
                }
            })
        viewModel.mPasswordError.observe(viewLifecycleOwner) {
            setPasswordError(view, it)
        }
        view.findViewById<EditText>(R.id.new_password)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // No fillingForm check here; setTextFromModel never writes the password field.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    passwordDirty = true
                    viewModel.setPassword(s.toString())
                }
            })

        view.findViewById<EditText>(R.id.birthday)
            .setOnClickListener {
                val fm = requireFragmentManager()
                pickDateTime(view, fm)
            }

        viewModel.mBirthdayError.observe(viewLifecycleOwner) {
            setBirthdayError(view, it)
        }
        // Date-picker selections reach this watcher through setText, so they also set
        // birthdayDirty and go to setBirthday.
        view.findViewById<EditText>(R.id.birthday)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged( s: CharSequence, start: Int, before: Int, count: Int) {
                    if (fillingForm) return
                    birthdayDirty = true
                    viewModel.setBirthday(s.toString())
                }
            })
    }

    /**
     * A non-null error shows its text; null hides the label with GONE, so it takes no layout
     * space. The other five error setters below follow the same rule.
     */
    fun setFirstNameError(view: View, error: String?) {
        val firstNameError = view.findViewById<TextView>(R.id.first_name_error)
        firstNameError.text = error
        if (error != null) {
            firstNameError.visibility = VISIBLE
        } else {
            firstNameError.visibility = GONE
        }

    }

    fun setLastNameError(view: View, error: String?) {
        val lastNameError = view.findViewById<TextView>(R.id.last_name_error)
        lastNameError.text = error
        if (error != null) {
            lastNameError.visibility = VISIBLE
        } else {
            lastNameError.visibility = GONE
        }
    }

    fun setEmailError(view: View, error: String?) {
        val emailError = view.findViewById<TextView>(R.id.email_error)
        emailError.text = error
        if (error != null) {
            emailError.visibility = VISIBLE
        } else {
            emailError.visibility = GONE
        }
    }

    fun setPasswordError(view: View, error: String?) {
        val passwordError = view.findViewById<TextView>(R.id.password_error)
        passwordError.text = error
        if (error != null) {
            passwordError.visibility = VISIBLE
        } else {
            passwordError.visibility = GONE
        }
    }

    fun setCellPhoneError(view: View, error: String?) {
        val cellError = view.findViewById<TextView>(R.id.cell_error)
        cellError.text = error
        if (error != null) {
            cellError.visibility = VISIBLE
        } else {
            cellError.visibility = GONE
        }
    }

    fun setBirthdayError(view: View, error: String?) {
        val birthdayError = view.findViewById<TextView>(R.id.birthday_error)
        birthdayError.text = error
        if (error != null) {
            birthdayError.visibility = VISIBLE
        } else {
            birthdayError.visibility = GONE
        }
    }

    /**
     * Shows a long snackbar with white text on red when error is true and on green otherwise.
     */
    fun popMessage(view: View, message: String, error: Boolean) {
        val mySnackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (error) {
            mySnackbar.setBackgroundTint(
                ContextCompat.getColor(
                    view.context,
                    R.color.colorPrimaryRed
                )
            )
        } else {
            mySnackbar.setBackgroundTint(
                ContextCompat.getColor(
                    view.context,
                    R.color.green
                )
            )
        }
        mySnackbar.setTextColor(ContextCompat.getColor(view.context,R.color.white))
        mySnackbar.show()
    }

    /**
     * Opens the system notification settings for this app; from API 26 the package goes in the
     * platform extra, and below that in app_package and app_uid extras.
     */
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            //for Android 8 and above
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName);
        }
        else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            //for low versions
            intent.putExtra("app_package", context.packageName);
            intent.putExtra("app_uid", context.applicationInfo.uid);
        }

        context.startActivity(intent);
    }

    /**
     * Pushes the current text of all six fields through the view model setters, so each validity
     * and error value is computed from what is on screen, not only from fields the user typed in.
     */
    fun setAllErrorStates(view: View) {
        viewModel.setFirstName(view.findViewById<EditText>(R.id.first_name).text.toString())
        viewModel.setLastName(view.findViewById<EditText>(R.id.last_name).text.toString())
        viewModel.setEmail(view.findViewById<EditText>(R.id.emailaddress).text.toString())
        viewModel.setPassword(view.findViewById<EditText>(R.id.new_password).text.toString())
        viewModel.setCellPhone(view.findViewById<EditText>(R.id.contactnumber).text.toString())
        viewModel.setBirthday(view.findViewById<EditText>(R.id.birthday).text.toString())
    }

    /**
     * True only when all six valid flags are true; it checks them in order and stops at the first
     * false one. Each flag must already hold a value, because a null one throws
     * NullPointerException through !!.
     */
    fun formIsValid(): Boolean {
        if (viewModel.mFirstNameValid.value!!) {
            if (viewModel.mLastNameValid.value!!) {
                if (viewModel.mEmailValid.value!!) {
                    if (viewModel.mCellPhoneValid.value!!) {
                        if (viewModel.mPasswordValid.value!!) {
                            if (viewModel.mBirthdayValid.value!!) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }


    /**
     * Collects every field and calls submitUpdate. Password and current password are read only if
     * the new-password field was edited; otherwise both go as null. For example, a user who
     * changes only the email sends the new email with both password values null.
     */
    fun submitUserUpdate(view: View) {
        // Hides the keyboard before setLoader(view, false) and before any field is read.
        hideKeyboard(view)
        (activity as TabActivity?)?.setLoader(view,false)
        val email = view.findViewById<EditText>(R.id.emailaddress).text.toString()
        val first = view.findViewById<EditText>(R.id.first_name).text.toString()
        val last = view.findViewById<EditText>(R.id.last_name).text.toString()
        var password: String? = null
        var currentPassword: String? = null
        if (passwordDirty) {
            password = view.findViewById<EditText>(R.id.new_password).text.toString()
            currentPassword = view.findViewById<EditText>(R.id.current_password).text.toString()
        }
        val phone = view.findViewById<EditText>(R.id.contactnumber).text.toString()
        val birthday = view.findViewById<EditText>(R.id.birthday).text.toString()
        viewModel.submitUpdate(first, last, email, password, currentPassword, phone, birthday)
    }

    /**
     * Opens a date picker preset to today's month and day, 20 years before the current year. If
     * the current month index is 2 and the day is 15, the dialog opens at March 15 of that earlier
     * year.
     */
    private fun pickDateTime(view: View, parentFragmentManager: FragmentManager) {
        val now: Calendar = Calendar.getInstance()
        val currentYear: Int = now.get(Calendar.YEAR)
        val minAgeYear = currentYear - 20
        val month: Int = now.get(Calendar.MONTH) // Note: zero based!
        val day: Int = now.get(Calendar.DAY_OF_MONTH)
        val dateText = view.findViewById<EditText>(R.id.birthday)
        val dpd = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                dateText.setText("" + (monthOfYear + 1) + "/" + dayOfMonth  + "/" + year)
            },
            minAgeYear,
            month,
            day
        )
        // The year list appears first, so the user can move away from the preset year before
        // choosing a day.
        dpd.showYearPickerFirst(true)
        dpd.setAccentColor(view.context.getColor(R.color.colorPrimaryRed))
        // Shown through the fragment manager passed in, under the tag "Datepickerdialog".
        dpd.show(parentFragmentManager, "Datepickerdialog")
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; flags 0 means no extra
     * hide conditions.
     */
    fun hideKeyboard(view: View) {
        val imm: InputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


}
