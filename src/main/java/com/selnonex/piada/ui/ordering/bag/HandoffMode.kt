/*
 * Lets the user choose how an order is handed off, either drive thru, pickup, dine in, curbside or
 * delivery, and collects a delivery address or vehicle details when the chosen mode needs one.
 * Everything goes through the activity-scoped BagViewModel. Taps call view model setters, and the
 * LiveData observers registered in onCreateView redraw the radio icons, forms and address table
 * from the new values. The maps modeRows and addressRows link mode strings and address ids to
 * their table rows. They must be filled before listeners are attached or selections are drawn.
 * handleSubmit sends the final choice back to the view model by one of several routes, depending
 * on the mode.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.translateFriendlyHandoffMode
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

class HandoffMode : Fragment() {
    /**
     * Obtained in onCreate from the activity's ViewModelProviders, so any fragment of the same
     * activity that asks for BagViewModel gets this same instance and its basket state.
     */
    private lateinit var viewModel: BagViewModel

    var curbsideFormIsOpen: Boolean = false ;
    /**
     * Read and then inverted by toggleDeliveryForm. Callers set it to the opposite of the state
     * they want before they call that method.
     */
    var deliveryFormIsOpen: Boolean = false ;

    /**
     * Maps the handoff mode strings used by the view model to their rows. Note that "curbside"
     * maps to grab_row and "curbside_real" maps to curbside_row.
     */
    var modeRows: HashMap<String, TableRow> = HashMap()
    /**
     * Maps each saved address id, plus the "p_one_new_address" key for the New Address row, to its
     * rendered row. renderDeliveryAddresses rebuilds it every time the address list changes.
     */
    var addressRows: HashMap<String, TableRow> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no attached activity there is no shared view model, so creation fails at once
        // instead of later on the lateinit access.
        activity?.let { activity->
            viewModel = ViewModelProviders.of(activity).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The top bar config is also reapplied in onResume.
        val view: View = inflater.inflate(R.layout.fragment_ordering_handoff_mode, container, false)
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryOrange, true, false, false, true, null, true)

        // handoff mode options
        val d_row: TableRow = view.findViewById<TableRow>(R.id.drivethru_row)
        val c_row: TableRow = view.findViewById<TableRow>(R.id.curbside_row)
        val c_2_row: TableRow = view.findViewById<TableRow>(R.id.grab_row)
        val i_row: TableRow = view.findViewById<TableRow>(R.id.dine_in_row)
        val p_row: TableRow = view.findViewById<TableRow>(R.id.pickup_row)
        val dp_row: TableRow = view.findViewById<TableRow>(R.id.delivery_row)
        // These rows must be in the map before toggleHandoffModes, setModeListeners or
        // setSelectedMode run, because those methods reach the rows only through it.
        modeRows["drivethru"] = d_row
        modeRows["curbside"] = c_2_row
        modeRows["curbside_real"] = c_row
        modeRows["pickup"] = p_row
        modeRows["dispatch"] = dp_row
        modeRows["dinein"] = i_row

        // reset forms
        resetAddressForm(view)
        // The delivery form is cleared and the vehicle fields are refilled from the view model
        // before any observer runs, so leftover text in the inflated layout is never shown.
        resetCurbsideForm(view)
        var submitBtnz: View = view.findViewById<View>(R.id.checkout_btn)

        // navigate is always true here, so every path handleSubmit takes may move on once the view
        // model finishes.
        submitBtnz.setSingleClickListener {
            handleSubmit(view, true)
        }



            // toggle handoff mode options

        viewModel.mBasket.observe(viewLifecycleOwner, Observer {
                // Whenever the basket already carries a delivery address, that address is marked
                // or copied into the form again.
                basket ->
            basket?.deliveryaddress?.let {
                    da ->
                setDeliveryAddressFromBasket(view, da)
            }
        })


        // This renders modes whenever the view model publishes them, including the result of the
        // fetch started below.
        viewModel.mHandoffModes.observe(viewLifecycleOwner, Observer {
                modes ->
            if (modes != null && modes.size > 0) {
                toggleHandoffModes(view, modes, false)
            }
        })

        // If modes are already loaded they are drawn now. Otherwise getHandoffModes is called and
        // the observer above draws them when they arrive.
        viewModel.mHandoffModes.value.let { modes ->
            if (modes != null && modes.size > 0) {
                toggleHandoffModes(view, modes, false)
            } else {
                viewModel.getHandoffModes()
            }
        }


        // attach liseners to mode elements
        setModeListeners(view)



        // A new mode selection redraws the radio icons and then shows or hides both the address
        // section and the vehicle form, because each of those depends on the selected mode.
        viewModel.mSelectedHandoffMode.observe(viewLifecycleOwner, Observer {
                mode ->
            if (mode != null) {
                setSelectedMode(view, mode)
                toggleDeliveryAddresses(view)
                toggleCurbsideForm(view)
            }
        })

        // Each change of user reloads the saved delivery addresses and decides whether the phone
        // field must be filled in by hand.
        viewModel.mUser.observe(viewLifecycleOwner, Observer {
                user ->
            // toggle delivery addresses
            viewModel.getDeliveryAddresses()
            val phoneWrapper: TextInputLayout = view.findViewById<TextInputLayout>(R.id.phone_number_wrapper)
            val phoneNumber: EditText = view.findViewById<EditText>(R.id.phone_number)
            val defaultWrapper: RelativeLayout = view.findViewById<RelativeLayout>(R.id.save_as_default_wrapper)

            if (user != null) {
                // The save-as-default switch is shown only to a signed-in user.
                defaultWrapper.visibility = View.VISIBLE
            } else {
                defaultWrapper.visibility = View.GONE
            }

            // The cell number is preferred over the contact number. When either one is present, it
            // is copied into the hidden phone field so that submitDeliveryAddress still sends a
            // phone, and resetAddressForm leaves it intact.
            if (user != null && user.cellNumber != null && user.cellNumber != "") {
                phoneWrapper.visibility = View.GONE
                phoneNumber.setText(user.cellNumber)
            } else if (user != null && user.contact_number != null && user.contact_number != "") {
                phoneWrapper.visibility = View.GONE
                phoneNumber.setText(user.contact_number)
            } else {
                phoneWrapper.visibility = View.VISIBLE
            }
        })

        viewModel.mUserDeliveryAddresses.observe(viewLifecycleOwner, Observer {
            addresses ->
            renderDeliveryAddresses(view, addresses, layoutInflater)
        })

        // All address radio icons are cleared first, so that at most one row shows as checked. A
        // null selection leaves every row unchecked.
        viewModel.mSelectedAddress.observe(viewLifecycleOwner, Observer {
            add_js ->
            resetSelectedAddress()
            if (add_js != null) {
                setSelectedAddress(add_js, view)
            }
        })




        // The content is acted on only when getContentIfNotHandled returns non-null. The title
        // falls back to "Error" when no title has been set.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
                event ->
            event.getContentIfNotHandled()?.let { errorResponse ->
                (activity as TabActivity?)?.setLoader(view, true)
                val errorTitle = viewModel.mErrorTitle.value ?: "Error"
                (activity as TabActivity?)?.popErrorDialog(view, errorTitle, errorResponse)
            }
        })

        // Only a "handoffmode" value pops this screen. Other values are left for the screens they
        // are meant for.
        viewModel.navigateToCheckout.observe(viewLifecycleOwner, Observer {
            event ->
            event.getContentIfNotHandled()?.let { navigateVal ->
                if (navigateVal == "handoffmode") {
                    (activity as TabActivity?)?.setLoader(view, true)
                    findNavController().popBackStack()
                }
            }
        })

        return view
    }

    /**
     * Applies the same top bar settings each time the fragment resumes, so a bar changed by
     * another screen is restored.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.black, R.color.colorPrimaryOrange, true, false, false, true, null, true)
        super.onResume()
    }

    /**
     * Every mode row sends its key to the view model. The selection is then drawn by the
     * mSelectedHandoffMode observer, not here.
     */
    fun setModeListeners(view: View) {
        for ((mode, element) in modeRows) {
            element.setSingleClickListener {
                viewModel.setHandoffMode(mode)
                // When the user picks delivery and has a default address, that address is marked
                // and also recorded in the view model, so the user does not have to pick it again.
                if (mode == "dispatch") {
                    val default_address = viewModel.mUserDefaultDeliveryAddress.value
                    val default_address_id = default_address?.id
                    if (default_address != null && default_address_id != null) {
                        setSelectedAddress(default_address_id, view)
                        viewModel.setAddressFromSaved(default_address_id)
                    }
                }

            }
        }
    }

    /**
     * All six rows are hidden first, and then only the modes in the list are shown. The radio icon
     * is restored only if the current selection is still among them. For example, if the list is
     * ["pickup", "dinein"] and the selection is "drivethru", both listed rows appear unchecked.
     * Mode strings the switch does not know are ignored. The submit argument is not read.
     */
    fun toggleHandoffModes(view: View, modes: ArrayList<String>, submit: Boolean) {
        val selectedMode = viewModel.mSelectedHandoffMode.value
        // turn off all handoff modes
        for ((key, element) in modeRows) {
            element.visibility = View.GONE
        }

        resetSelectedMode(view)

        // turn on applicable modes
        for (mode in modes) {
            when (mode) {
                "drivethru" -> {
                    modeRows["drivethru"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "drivethru") {
                        setSelectedMode(view, "drivethru")
                    }
                }
                "curbside" -> {
                    modeRows["curbside"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "curbside") {
                        setSelectedMode(view, "curbside")
                    }
                }
                "curbside_real" -> {
                    modeRows["curbside_real"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "curbside_real") {
                        setSelectedMode(view, "curbside_real")
                    }
                }
                "pickup" -> {
                    modeRows["pickup"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "pickup") {
                        setSelectedMode(view, "pickup")
                    }
                }
                "dispatch" -> {
                    modeRows["dispatch"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "dispatch") {
                        setSelectedMode(view, "dispatch")
                    }
                }
                "dinein" -> {
                    modeRows["dinein"]?.visibility = View.VISIBLE
                    if (selectedMode != null && selectedMode == "dinein") {
                        setSelectedMode(view, "dinein")
                    }
                }
            }
        }
    }

    /**
     * The radio icon is taken to be the last child of the row. mode must be a key of modeRows, or
     * the !! throws.
     */
    fun setSelectedMode(view: View, mode: String) {
        // reset view
        resetSelectedMode(view)
        // recolor icon
        val element = modeRows[mode]!!
        val icon = element.children.last() as ImageView
        icon.setImageResource(R.drawable.ic_radio_checked)
    }

    /**
     * Sets every mode row back to unchecked, including rows that are hidden.
     */
    fun resetSelectedMode(view: View) {
        // reset all icons
        for ((key, element) in modeRows) {
            val icon = element.children.last() as ImageView
            icon.setImageResource(R.drawable.ic_radio_unchecked)
        }
    }

    /**
     * Only "curbside_real" opens the vehicle form. The form becomes visible inside the
     * populateCurbsideVehicle callback, so it appears only after the view model answers. A
     * non-null vehicle first refills the fields from the view model values.
     */
    fun toggleCurbsideForm(view: View) {
        val form_wrapper: LinearLayout = view.findViewById<LinearLayout>(R.id.curbside_wrapper)
        if (viewModel.mSelectedHandoffMode.value == "curbside_real") {
            viewModel.populateCurbsideVehicle {
                vehicle ->
                if (vehicle != null) {
                    resetCurbsideForm(view)
                }
                form_wrapper.visibility = View.VISIBLE
                curbsideFormIsOpen = true
                form_wrapper.visibility = View.VISIBLE
            }
        } else {
            // When the user leaves curbside, the fields are refilled from the view model values
            // and the form is marked closed.
            form_wrapper.visibility = View.GONE
            resetCurbsideForm(view)
            curbsideFormIsOpen = false
        }
    }

    /**
     * Despite its name, this does not blank the fields. It copies the four stored vehicle values
     * from the view model into the fields, so anything typed but not submitted is replaced.
     */
    fun resetCurbsideForm(view: View) {

        val makeEl: EditText = view.findViewById(R.id.curbside_make)
        val modelEl: EditText = view.findViewById(R.id.curbside_model)
        val colorEl: EditText = view.findViewById(R.id.curbside_color)
        val licenseEl: EditText = view.findViewById(R.id.curbside_license)
        val make = viewModel.mCurbsideVehicleMake.value
        val model = viewModel.mCurbsideVehicleModel.value
        val color = viewModel.mCurbsideVehicleColor.value
        val license = viewModel.mCurbsideVehicleLicense.value
        makeEl.setText(make)
        modelEl.setText(model)
        colorEl.setText(color)
        licenseEl.setText(license)
    }

    /**
     * Delivery shows the address section, renames the button and opens the address form. The form
     * may be closed again right away by setSelectedAddress when a saved address is chosen. Any
     * other mode hides the section, closes and clears the form, and restores the "Next" label.
     */
    fun toggleDeliveryAddresses(view: View) {
        val addressWrapper: LinearLayout = view.findViewById<LinearLayout>(R.id.delivery_wrapper)
        val submitBtn: Button = view.findViewById<Button>(R.id.checkout_btn)

        if (viewModel.mSelectedHandoffMode.value == "dispatch") {
            addressWrapper.visibility = View.VISIBLE
            submitBtn.text = "Deliver to Here"
            if (viewModel.mUserDeliveryAddresses.value == null) {
                // Setting the flag to false before toggling makes toggleDeliveryForm show the
                // form.
                deliveryFormIsOpen = false
                toggleDeliveryForm(view)
            } else {
                deliveryFormIsOpen = false
                toggleDeliveryForm(view)
            }


        } else {
            addressWrapper.visibility = View.GONE
            // Setting the flag to true before toggling makes toggleDeliveryForm hide and clear the
            // form.
            deliveryFormIsOpen = true
            toggleDeliveryForm(view)
            resetAddressForm(view)
            submitBtn.text = "Next"
        }
    }

    /**
     * If the flag says open, the form is hidden and cleared. If it says closed, the form is shown.
     * The flag is then inverted, so it matches what is now on screen.
     */
    fun toggleDeliveryForm(view: View) {
        val address_form: LinearLayout = view.findViewById<LinearLayout>(R.id.delivery_address_form)
        var newStatus: Int;


        if (deliveryFormIsOpen) {
            newStatus = View.GONE
            address_form.visibility = newStatus
            resetAddressForm(view)
        } else {
            newStatus = View.VISIBLE
            address_form.visibility = newStatus
        }

        deliveryFormIsOpen = !deliveryFormIsOpen
    }

    /**
     * A basket address with an id is treated as one of the saved rows and marked. One without an
     * id is treated as a new address, and its fields are copied into the form.
     */
    fun setDeliveryAddressFromBasket(view: View, deliveryAddress: DeliveryAddress) {

        val basketDeliveryAddressId: String? = deliveryAddress.id


        if (basketDeliveryAddressId != null) {
            setSelectedAddress(basketDeliveryAddressId, view)
        } else {
            val address_1: EditText = view.findViewById<EditText>(R.id.address_1)
            val address_2: EditText = view.findViewById<EditText>(R.id.address_2)
            val city: EditText = view.findViewById<EditText>(R.id.city)
            val zip: EditText = view.findViewById<EditText>(R.id.zip)
            val phone: EditText = view.findViewById<EditText>(R.id.phone_number)
            val delInstructions: EditText = view.findViewById<EditText>(R.id.delivery_instructions)
            // saveAsDefault is looked up here, but its state is not changed in this branch.
            val saveAsDefault: SwitchCompat = view.findViewById<SwitchCompat>(R.id.save_as_default)

            val st_address: String? = deliveryAddress.streetaddress
            val apt: String? = deliveryAddress.building
            val city_str: String? = deliveryAddress.city
            val zip_str: String? = deliveryAddress.zipcode
            val phone_str: String? = deliveryAddress.phonenumber
            val delInstructions_str: String? = deliveryAddress.specialinstructions


            address_1.setText(st_address)
            address_2.setText(apt)
            city.setText(city_str)
            zip.setText(zip_str)
            phone.setText(phone_str)
            delInstructions.setText(delInstructions_str)
        }
    }

    /**
     * Returns true when the field has text or reset is true, and false when the field is empty. An
     * empty field also makes its message visible. The same pattern holds for the city, zip and
     * phone checks below.
     */
    fun setAddress1Error(view: View, field: EditText, reset: Boolean): Boolean {
        var error: Boolean = false
        val address_error: TextView = view.findViewById<TextView>(R.id.address1_error)

        if ((field.text != null && field.text.toString() != "") || reset) {
            address_error.visibility = View.GONE
            error = true
        } else {
            error = false
            address_error.visibility = View.VISIBLE
        }

        return error
    }

    fun setCityError(view: View, field: EditText, reset: Boolean): Boolean {
        var error: Boolean = false

        val address_error: TextView = view.findViewById<TextView>(R.id.city_error)

        if ((field.text != null && field.text.toString() != "") || reset) {
            address_error.visibility = View.GONE
            error = true
        } else {
            error = false
            address_error.visibility = View.VISIBLE
        }

        return error
    }

    fun setZipError(view: View, field: EditText, reset: Boolean): Boolean {
        var error: Boolean = false

        val address_error: TextView = view.findViewById<TextView>(R.id.zip_error)

        if ((field.text != null && field.text.toString() != "") || reset) {
            address_error.visibility = View.GONE
            error = true
        } else {
            error = false
            address_error.visibility = View.VISIBLE
        }

        return error
    }

    fun setPhoneError(view: View, field: EditText, reset: Boolean): Boolean {
        var error: Boolean = false

        val address_error: TextView = view.findViewById<TextView>(R.id.phone_error)

        if ((field.text != null && field.text.toString() != "") || reset) {
            address_error.visibility = View.GONE
            error = true
        } else {
            error = false
            address_error.visibility = View.VISIBLE
        }

        return error
    }

    /**
     * Passing reset = true hides all four address messages, whatever the fields contain.
     */
    fun resetValidations(view: View) {
        val address_1: EditText = view.findViewById<EditText>(R.id.address_1)
        val city: EditText = view.findViewById<EditText>(R.id.city)
        val zip: EditText = view.findViewById<EditText>(R.id.zip)
        val phone: EditText = view.findViewById<EditText>(R.id.phone_number)

        setAddress1Error(view, address_1, true)
        setCityError(view, city, true)
        setZipError(view, zip, true)
        setPhoneError(view, phone, true)
    }

    /**
     * All four checks are stored before they are combined, so every empty field shows its message
     * at once instead of stopping at the first one. The result is true only when all four fields
     * have text.
     */
    fun validateAddressForm(view: View): Boolean {

        val address_1: EditText = view.findViewById<EditText>(R.id.address_1)
        val city: EditText = view.findViewById<EditText>(R.id.city)
        val zip: EditText = view.findViewById<EditText>(R.id.zip)
        val phone: EditText = view.findViewById<EditText>(R.id.phone_number)


        val address1 = setAddress1Error(view, address_1, false)
        val cityError = setCityError(view, city, false)
        val zipError = setZipError(view, zip, false)
        val phoneError = setPhoneError(view, phone, false)

        return address1 && cityError && zipError && phoneError;
    }

    /**
     * The data is submitted only when all four vehicle fields have text. Otherwise
     * setCurbsideErrors marks each empty field and nothing is sent.
     */
    fun submitCurbside(view: View) {
        val makeEl: EditText = view.findViewById(R.id.curbside_make)
        val modelEl: EditText = view.findViewById(R.id.curbside_model)
        val colorEl: EditText = view.findViewById(R.id.curbside_color)
        val licenseEl: EditText = view.findViewById(R.id.curbside_license)

        val curbsideMake = makeEl.text
        val curbsideModel = modelEl.text
        val curbsideColor = colorEl.text
        val curbsidePlate = licenseEl.text

        if (curbsideMake != null && curbsideMake.toString() != "" && curbsideModel != null && curbsideModel.toString() != "" && curbsideColor != null && curbsideColor.toString() != "" && curbsidePlate != null && curbsidePlate.toString() != "") {
            viewModel.submitCurbside(curbsideMake.toString(), curbsideModel.toString(), curbsideColor.toString(), curbsidePlate.toString())
        } else {
            setCurbsideErrors(view, curbsideMake.toString(), curbsideModel.toString(), curbsideColor.toString(), curbsidePlate.toString())
        }
    }

    /**
     * Each message is shown when its text is null or empty and hidden otherwise. For example, if
     * only the model field is blank, only curbside_model_error becomes visible.
     */
    fun setCurbsideErrors(view: View, curbsideMakeTxt: String?, curbsideModelTxt: String?, curbsideColorTxt: String?, curbsidePlateTxt: String?) {
        (activity as TabActivity?)?.setLoader(view, true)
        val makeEl: TextView = view.findViewById(R.id.curbside_make_error)
        val modelEl: TextView = view.findViewById(R.id.curbside_model_error)
        val colorEl: TextView = view.findViewById(R.id.curbside_color_error)
        val licenseEl: TextView = view.findViewById(R.id.curbside_license_error)

        if (curbsideMakeTxt != null && curbsideMakeTxt.toString() != "") {
            makeEl.visibility = View.GONE
        } else {
            makeEl.visibility = View.VISIBLE
        }


        if (curbsideModelTxt != null && curbsideModelTxt.toString() != "") {
            modelEl.visibility = View.GONE
        } else {
            modelEl.visibility = View.VISIBLE
        }


        if (curbsideColorTxt != null && curbsideColorTxt.toString() != "") {
            colorEl.visibility = View.GONE
        } else {
            colorEl.visibility = View.VISIBLE
        }


        if (curbsidePlateTxt != null && curbsidePlateTxt.toString() != "") {
            licenseEl.visibility = View.GONE
        } else {
            licenseEl.visibility = View.VISIBLE
        }
    }


    /**
     * Sends the form's raw text to the view model without running validateAddressForm. Address 2
     * and the instructions may be empty strings.
     */
    fun submitDeliveryAddress(view: View, navigate: Boolean) {
        val address_1: EditText = view.findViewById<EditText>(R.id.address_1)
        val address_2: EditText = view.findViewById<EditText>(R.id.address_2)
        val city: EditText = view.findViewById<EditText>(R.id.city)
        val zip: EditText = view.findViewById<EditText>(R.id.zip)
        val phone: EditText = view.findViewById<EditText>(R.id.phone_number)
        val delInstructions: EditText = view.findViewById<EditText>(R.id.delivery_instructions)
        val saveAsDefault: SwitchCompat = view.findViewById<SwitchCompat>(R.id.save_as_default)

        viewModel.submitDeliveryAddress(address_1.text.toString(), address_2.text.toString(), city.text.toString(), zip.text.toString(), phone.text.toString(), delInstructions.text.toString(), saveAsDefault.isChecked, navigate)
    }

    /**
     * The table is rebuilt from scratch. Saved addresses come first and the New Address row comes
     * last. The basket's address is then applied again, because the new rows start unchecked. A
     * null or empty list hides the table and leaves addressRows empty, which handleSubmit treats
     * as having no saved addresses.
     */
    fun renderDeliveryAddresses(view: View, savedAddresses: List<DeliveryAddress>?, inflater: LayoutInflater) {
        val table: TableLayout = view.findViewById(R.id.user_addresses_table)
        table.removeAllViews()
        addressRows.clear()

        if (savedAddresses != null && savedAddresses.size > 0) {
            // render addresses to table
            for (address in savedAddresses) {
                addUserAddress(view, inflater, address)
            }

            inflateNewAddressRow(view, inflater)


            viewModel.mBasket.value?.deliveryaddress?.let {
                    da ->
                setDeliveryAddressFromBasket(view, da)
            }
            table.visibility = View.VISIBLE
        } else {
            table.visibility = View.GONE
        }
    }

    /**
     * Unchecks the icon of every address row, including the New Address row.
     */
    fun resetSelectedAddress() {
        for ((key, element) in addressRows) {
            val icon = element.children.last() as ImageView
            icon.setImageResource(R.drawable.ic_radio_unchecked)
        }
    }

    /**
     * The phone field is cleared only while its wrapper is visible. When it is hidden, it holds
     * the signed-in user's number, filled in by the mUser observer, and must survive the reset.
     */
    fun resetAddressForm(view: View) {
        view.findViewById<EditText>(R.id.address_1).setText(null)
        view.findViewById<EditText>(R.id.address_2).setText(null)
        view.findViewById<EditText>(R.id.city).setText(null)
        view.findViewById<EditText>(R.id.zip).setText(null)
        if (view.findViewById<TextInputLayout>(R.id.phone_number_wrapper).visibility != View.GONE) {
            view.findViewById<EditText>(R.id.phone_number).setText(null)
        }
        view.findViewById<EditText>(R.id.delivery_instructions).setText(null)
        view.findViewById<SwitchCompat>(R.id.save_as_default).isChecked = false
        resetValidations(view)
    }

    /**
     * The row's icon is checked only if the id has a rendered row. The form follows the id. The
     * "p_one_new_address" key opens the form, and any other id closes and clears it.
     */
    fun setSelectedAddress(id: String, view: View) {

        val addressRow = addressRows[id]

        // color selected address
        if (addressRow != null) {
            val icon = addressRow.children.last() as ImageView
            icon.setImageResource(R.drawable.ic_radio_checked)
        }

        // handle form view
        if (id == "p_one_new_address") {
            deliveryFormIsOpen = false
            toggleDeliveryForm(view)
        } else {
            deliveryFormIsOpen = true
            toggleDeliveryForm(view)
        }
    }

    /**
     * Tapping the row records the id in the view model, and the mSelectedAddress observer then
     * draws the selection. The remove button asks for confirmation before anything is deleted.
     */
    fun addAddressListener(id: String, addressRow: View, view: View) {
        val remove_address_btn = addressRow.findViewById<ImageButton>(R.id.remove_address_btn)
        addressRow.setSingleClickListener {
            viewModel.setAddressFromSaved(id)
        }
        remove_address_btn.setSingleClickListener {
            promptDeleteMethod(view, id)
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user has to choose Remove or
     * Cancel.
     */
    fun promptDeleteMethod(view: View, id: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)

        builder.setMessage("Are you sure you want to remove this address from your account?")
            .setCancelable(false)
            .setPositiveButton("Remove") {
                    dialog, _ ->
                deleteSavedAddress(dialog, id)
            }
            .setNegativeButton("Cancel") {
                    dialog, _ ->
                cancelDeleteBillingAccount(dialog)
            }

        val alert: AlertDialog = builder.create()
        alert.setTitle("Remove Address?")
        alert.show()

        // The buttons are styled after show(), because AlertDialog creates its button views only
        // when it is shown. The safe calls allow for a button or title that is not found.
        var posBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        posBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)

        var negBtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        negBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)

        val text = alert.findViewById<TextView>(R.id.alertTitle)
        text?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)

    }

    /**
     * The deletion is left to the view model. The dialog closes right away, before any result
     * comes back.
     */
    fun deleteSavedAddress(dialog: DialogInterface, id: String) {
        viewModel.deleteDeliveryAddress(id)
        dialog.cancel()
    }

    fun cancelDeleteBillingAccount(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * An address already present in addressRows is not added twice. renderDeliveryAddresses clears
     * the map first, so this only skips ids that appear twice in one list. The street address is
     * shown as the row text.
     */
    fun addUserAddress(view: View, inflater: LayoutInflater, address: DeliveryAddress?) {
        if (address != null && address.id?.let { addressRows[it] } == null) {
            val row: View = inflateAddressRow(view, inflater, address.streetaddress!!, address.id!!, address)
            addressRows[address.id!!] = row as TableRow
            addAddressListener(address.id!!, row, view)
        }
    }

    /**
     * The row is added to the table here, so callers only need to record it in addressRows. The id
     * and address parameters are not used in this method.
     */
    fun inflateAddressRow(view: View, inflater: LayoutInflater, name: String, id: String, address: DeliveryAddress?): View {
        val container: ViewGroup = view.findViewById(R.id.user_addresses_table)

        val row: View = inflater.inflate(R.layout.partial_address_row, container, false)
        val nameEl: TextView = row.findViewById(R.id.row_text)

        nameEl.text = name

        container.addView(row)
        return row
    }

    /**
     * This row uses the same layout as saved addresses, but its remove button is made INVISIBLE,
     * so the button still takes up space and the text stays aligned. It is stored under the
     * "p_one_new_address" key that setSelectedAddress and handleSubmit look for.
     */
    fun inflateNewAddressRow(view: View, inflater: LayoutInflater) {
        val container: ViewGroup = view.findViewById(R.id.user_addresses_table)

        val row: View = inflater.inflate(R.layout.partial_address_row, container, false)
        val remove_address_btn = row.findViewById<ImageButton>(R.id.remove_address_btn)
        val nameEl: TextView = row.findViewById(R.id.row_text)

        nameEl.text = "New Address"
        remove_address_btn.visibility = View.INVISIBLE

        container.addView(row)
        addressRows["p_one_new_address"] = row as TableRow
        addAddressListener("p_one_new_address", row, view)
    }

    /**
     * error = true gives a red snackbar and false gives a green one. The text is white in both
     * cases and is shown for the long duration.
     */
    fun popErrorMessage(view: View, message: String, error: Boolean) {
        (activity as TabActivity?)?.setLoader(view, true)
        val errBar: com.google.android.material.snackbar.Snackbar = com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
        if (error) {
            errBar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
        } else {
            errBar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }

        errBar.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        errBar.show()
    }

    /**
     * Nothing is sent without a selected mode. A basket with a "refuel" billing account blocks the
     * mode unless validateRefuelFriendlyMode returns true. Otherwise the mode decides the route:
     * delivery uses a saved or new address, "curbside_real" uses the vehicle form, and every other
     * mode is sent as it is.
     */
    fun handleSubmit(view: View, navigate: Boolean) {
        val currentMode = viewModel.mSelectedHandoffMode.value
        if (currentMode != null) {

            val basket = viewModel.mBasket.value
            val billingMethods = viewModel.mBasketBillingAccounts.value
            val currentMode = viewModel.mSelectedHandoffMode.value

            // A null basket gives null here, and that counts as not true.
            val validateFriendlyMode = basket?.validateRefuelFriendlyMode(currentMode)

            val refuelMethods = billingMethods?.filter { bm -> bm.billingmethod == "refuel" }

            if (refuelMethods != null && refuelMethods.size > 0 && validateFriendlyMode != true) {


                (activity as TabActivity?)?.setLoader(view, true)
                val errorTitle: String = "Cannot Use ${translateFriendlyHandoffMode(currentMode)}"
                val errorText: String = "Refuel cards can only be used with Drive Thru, Counter Pickup, and Dine In"
                (activity as TabActivity?)?.popErrorDialog(view, errorTitle, errorText)
            } else {

                if (navigate) {
                    (activity as TabActivity?)?.setLoader(view, false)
                }

                if (viewModel.mSelectedHandoffMode.value == "dispatch") {
                    // For example, a saved id such as "a1" is submitted by id, while
                    // "p_one_new_address" submits the typed form. With nothing selected, the user
                    // is asked to choose only if saved rows exist. When there are no rows, the
                    // form is the only option and is submitted directly.
                    if (viewModel.mSelectedAddress.value != null && viewModel.mSelectedAddress.value != "p_one_new_address") {
                        viewModel.submitSelectedDeliveryAddress(navigate)
                    } else if (viewModel.mSelectedAddress.value == "p_one_new_address") {
                        submitDeliveryAddress(view, navigate)
                    } else {
                        if (addressRows.size != 0) {
                            popErrorMessage(view, "Please select an address.", true)
                        } else {
                            submitDeliveryAddress(view, navigate)
                        }

                    }
                } else if (viewModel.mSelectedHandoffMode.value == "curbside_real") {
                    submitCurbside(view)
                } else {
                    viewModel.submitHandoffMode(navigate)
                }
            }
        } else {
            popErrorMessage(view, "Please select handoff mode.", true)
        }
    }
}
