/*
 * Shows one restaurant's details in a full-screen dialog: name, address, available ordering
 * methods, a collapsible weekly hours table, store messages, a map with a pin, and actions to
 * call, get directions, save as a favorite or start an order. onCreate clears an activity-scoped
 * RestaurantInfoViewModel and passes it the "rid" and "originScreen" arguments. onCreateView then
 * waits for the view model's mLocation to emit a non-null restaurant before building the window.
 * LiveData observers keep the favorite button label and the store messages current. hoursHeight
 * and hoursOpen are shared between the initial collapse of the hours table and each later expand
 * or collapse animation.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.locations.LocationsDirections

class RestaurantInfo : DialogFragment() {

    /**
     * Created on the first initializeMap call that has a location and reused after that, so later
     * calls place the same map instance back into map_frame.
     */
    private var mapFragment: SupportMapFragment? = null
    /**
     * Scoped to the activity rather than this fragment, so its data is shared with anything else
     * in the activity that uses the same view model.
     */
    private lateinit var viewModel: RestaurantInfoViewModel

    // track hours status
    private var hoursHeight: Int = 0
    /**
     * hoursHeight holds the table's full unconstrained height in pixels, which is the target when
     * expanding. hoursOpen flips only when an animation ends.
     */
    private var hoursOpen: Boolean = false

    /**
     * The view model is needed by every later step, so a missing activity throws here instead of
     * failing later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mActivity = activity
        if (mActivity != null){
            viewModel = ViewModelProviders.of(mActivity)[RestaurantInfoViewModel::class.java]
            // Runs before the new id is applied, so whatever resetData clears cannot overwrite
            // this restaurant's data.
            viewModel.resetData()

            val restaurantID = arguments?.getString("rid")
            val originScreen = arguments?.getString("originScreen")

            // set the restaurant which house the selected menu item
            if (restaurantID !=null){
                viewModel.setLocationById(restaurantID)
                viewModel.getUserRestaurant(restaurantID)
            }
            originScreen?.let{
                viewModel.setOriginScreen(it)
            }
        }else throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val infoView =   inflater.inflate(R.layout.fragment_restaurant_info, container, false)

        // Window tweaks happen here, before the content is attached. requestFeature must be called
        // before that, and ColorDrawable(0) is a fully transparent colour.
        setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
        dialog?.window?.apply{
            val dialogPadding = 0
            setBackgroundDrawable(ColorDrawable(dialogPadding))
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        // initializeWindow runs again on each non-null emission, adding its listeners and
        // observers again each time.
        viewModel.mLocation.observe(viewLifecycleOwner,  Observer{ restaurant ->
            if (restaurant != null){
                initializeWindow(infoView)
            }
        })
        return infoView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Applied in onResume, once the dialog window exists, so the dialog fills the whole screen
        // instead of wrapping its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun initializeWindow(infoView: View){
        val hoursTable = infoView.findViewById<TableLayout>(R.id.hours_table)
        val hoursDropdown = infoView.findViewById<FrameLayout>(R.id.hours_wrapper)

        // determine the size of the hours table view
        hoursTable.measure(0,0)
        // measure(0,0) passes UNSPECIFIED for both dimensions, so measuredHeight is the table's
        // natural full height even though its wrapper is about to be shrunk.
        hoursHeight = infoView.findViewById<TableLayout>(R.id.hours_table).measuredHeight

        val dropdownParams = hoursDropdown.layoutParams
        // The wrapper starts at height 0, so the hours are collapsed until the first tap on
        // btn_hours.
        dropdownParams.height = 0
        hoursDropdown.layoutParams = dropdownParams
        hoursDropdown.requestLayout()

        setInformationListeners(infoView)
        setRestaurantInfo(infoView)

        val favoriteLocationBtn = infoView.findViewById<Button>(R.id.save_location_btn)
        // Acts as a toggle. If the view model holds a saved restaurant it is removed; otherwise
        // the naming dialog opens before anything is saved.
        favoriteLocationBtn.setOnClickListener{
            if (viewModel.mSavedRestaurant.value != null){
                viewModel.removeSavedRestaurant()
            }else{
                popSaveRestaurantDialog(this.requireView())
            }

        }
        initializeMap(infoView)
    }

    fun setRestaurantInfo(infoView: View){
        viewModel.mLocation.value?.let{ restaurant ->
            val restaurantName = infoView.findViewById<TextView>(R.id.restaurant_name)
            val restaurantAddress = infoView.findViewById<TextView>(R.id.restaurant_addr1)

            val saveLocationBtn = infoView.findViewById<View>(R.id.save_location_btn)

            // Sets the label from the current saved-restaurant value: non-null shows "Remove from
            // Favorites", null shows "Add to Favorites".
            viewModel.mSavedRestaurant.observe(viewLifecycleOwner, Observer{ favRestaurant ->
                favRestaurant?.let{
                   (saveLocationBtn as Button).text = "Remove from Favorites"
                }?:run{
                    (saveLocationBtn as Button).text = "Add to Favorites"
                }
            })

            // Also updates the label after save or remove events. The label changes only when
            // getContentIfNotHandled returns a value.
            viewModel.restaurantSaved.observe(viewLifecycleOwner, Observer { event ->
               event.getContentIfNotHandled()?.let{
                   when(it){
                       false -> {
                           (saveLocationBtn as Button).text = "Add to Favorites"
                       }
                       true -> {
                           (saveLocationBtn as Button).text = "Remove from Favorites"
                       }
                   }
               }
            })

            viewModel.mStoreMessages.observe(viewLifecycleOwner, Observer { storeMessages ->
                setStoreMessages(infoView, storeMessages)
            })

            restaurantName.text = restaurant.name
            restaurantAddress.text = restaurant.streetaddress

            // find method texts
            val methodCurbside =  infoView.findViewById<LinearLayout>(R.id.method_curbside)
            // The method rows below are only ever made visible here, so any method that is
            // unavailable keeps the visibility set in the layout.
            if (restaurant.curbside){
                methodCurbside.visibility = View.VISIBLE
            }

            val methodDelivery =  infoView.findViewById<LinearLayout>(R.id.method_delivery)
            if (restaurant.dispatchEnabled()){
                methodDelivery.visibility = View.VISIBLE
            }

            val methodDineIn =  infoView.findViewById<LinearLayout>(R.id.method_dine_in)
            if (restaurant.dineInEnabled()){
                methodDineIn.visibility = View.VISIBLE
            }

            val methodGrab =  infoView.findViewById<LinearLayout>(R.id.method_grab)
            if (restaurant.grabAndGoEnabled()){
                methodGrab.visibility = View.VISIBLE
            }

            val methodWindow =  infoView.findViewById<LinearLayout>(R.id.method_window)
            if (restaurant.driveThruEnabled()){
                methodWindow.visibility = View.VISIBLE
            }

            // established hours text
           val hoursMon = restaurant.getHoursForDay("Mon", null)
            infoView.findViewById<TextView>(R.id.hours_monday).text = hoursMon ?: "Closed"

           val hoursTue = restaurant.getHoursForDay("Tue", null)
            infoView.findViewById<TextView>(R.id.hours_tuesday).text = hoursTue ?: "Closed"

            val hoursWed = restaurant.getHoursForDay("Wed", null)
            infoView.findViewById<TextView>(R.id.hours_wednesday).text = hoursWed ?: "Closed"

            val hoursThur = restaurant.getHoursForDay("Thu", null)
            infoView.findViewById<TextView>(R.id.hours_thursday).text = hoursThur ?: "Closed"

            val hoursFri = restaurant.getHoursForDay("Fri", null)
            infoView.findViewById<TextView>(R.id.hours_friday).text = hoursFri ?: "Closed"

            val hoursSat = restaurant.getHoursForDay("Sat", null)
            infoView.findViewById<TextView>(R.id.hours_saturday).text = hoursSat ?: "Closed"

            val hoursSun = restaurant.getHoursForDay("Sun", null)
            infoView.findViewById<TextView>(R.id.hours_sunday).text = hoursSun ?: "Closed"
        }

    }

    /**
     * Rebuilds the message list from scratch. Existing children are removed first, so a new
     * emission replaces the old messages instead of adding to them. Given ["A", "B"], the wrapper
     * is shown with two inflated rows. A null or empty array hides the wrapper.
     */
    private fun setStoreMessages(view:View, storeMessages:Array<String>?){
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var layout = view.findViewById<View>(R.id.storeMessagesWrapper)

        this.view?.findViewById<LinearLayout>(R.id.storeMessagesWrapper)?.removeAllViews()

        if(storeMessages != null && storeMessages.isNotEmpty()){
            this.view?.findViewById<LinearLayout>(R.id.storeMessagesWrapper)?.visibility = View.VISIBLE

            for(message:String in storeMessages){
                // attachToRoot is false, so the row gets layout params from the wrapper but is
                // added only by the explicit addView call below.
                val messageView = inflater.inflate(R.layout.partial_store_message, layout as ViewGroup?, false)
                messageView.findViewById<TextView>(R.id.storeMessageBody)?.text = message

                (layout as LinearLayout).addView(messageView)

            }
        }else{
            layout.visibility = View.GONE
        }

    }

    fun setInformationListeners(infoView: View) {
            val closeInfoButton = infoView.findViewById<ImageButton>(R.id.btn_close)

        val hoursButton =
                   infoView.findViewById<RelativeLayout>(R.id.btn_hours)
        val callButton =
            infoView.findViewById<ImageButton>(R.id.btn_phone)
        val directionButton =
            infoView.findViewById<ImageButton>(R.id.btn_directions)
        val orderFromLocationBtn =  infoView.findViewById<Button>(R.id.order_from_location)

            hoursButton.setSingleClickListener {
                animateHoursWrapper(infoView)
            }

            closeInfoButton.setSingleClickListener {
                dismiss()
            }

            callButton.setSingleClickListener {
                callRestaurant()
            }

            directionButton.setSingleClickListener {
                getDirections()
            }

        // The "order from this location" button is available only when the dialog was opened from
        // the locations screen. In every other case it is hidden.
        if (viewModel.mOriginScreen.value == "locations"){
            orderFromLocationBtn.visibility = View.VISIBLE
            orderFromLocationBtn.setSingleClickListener {
                // Navigation goes through the parent fragment's view. If there is no parent
                // fragment, parent view or location, the tap does nothing.
                val parentFrag = this.parentFragment
                val parentView = parentFrag?.view
                viewModel.mLocation.value?.let{ restaurant ->
                    parentView?.run{
                        this@RestaurantInfo.setRestaurant(this, restaurant)
                    }
                }

            }
        }else{
            orderFromLocationBtn.visibility = View.GONE
        }
    }

    /**
     * Dismisses first, which runs onDismiss and its result callback. It then stores the restaurant
     * in the view model and navigates from locations to the menu with the flag set to true.
     */
    fun setRestaurant(parentView: View, restaurant: Restaurant){

        // dismiss this current dialogfragment
        this.dismiss()

        viewModel.setRestaurant(restaurant)

        val action = LocationsDirections.actionLocationToMenu(true)
        Navigation.findNavController(parentView).navigate(action)
    }

    /**
     * Runs before hoursOpen flips. A closed table (false) rotates the icon to 180° as it opens,
     * and an open table rotates it back to 0°.
     */
    fun setHoursIcon(infoView: View){
        val hoursWrapper = infoView.findViewById<ImageView>(R.id.hours_icon)
        if (hoursOpen){
            hoursWrapper.animate().rotation(0f).start()
        }else{
            hoursWrapper.animate().rotation(180f).start()
        }
    }

    /**
     * Animates the wrapper height over 300 ms, setting layoutParams.height on every frame. If
     * hoursHeight is 420 px and the table is closed, the height runs from the wrapper's current
     * measured height (0 after initializeWindow) to 420. If it is open, it runs from 420 to 0.
     */
    fun animateHoursWrapper(infoView: View){
        val hoursWrapper = infoView.findViewById<FrameLayout>(R.id.hours_wrapper)
        val hoursTable = infoView.findViewById<TableLayout>(R.id.hours_table)

        val wrapperHeight = hoursWrapper.measuredHeight

        var startDp: Int = wrapperHeight
        var endDp: Int = hoursHeight
        if (hoursOpen){
           startDp = hoursHeight
           endDp = 0
        }

        setHoursIcon(infoView)

        val anim = ValueAnimator.ofInt(startDp, endDp).setDuration(300)
        anim.addUpdateListener{
                valueAnimator ->
                val animatedValue = valueAnimator.animatedValue as Int

                val layoutParams = hoursWrapper.layoutParams
                layoutParams.height = animatedValue

                hoursWrapper.requestLayout()
        }

        val animationSet = AnimatorSet()
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.play(anim)
        animationSet.start()

        animationSet.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The state flips only here, so a run started before this one ends still uses the
                // old hoursOpen to choose its start and end heights.
                hoursOpen = !hoursOpen
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    /**
     * When a location is present, this creates the map fragment once, centred on the restaurant at
     * zoom 14.1, and swaps it into map_frame through the child fragment manager. Nothing happens
     * when the location is null.
     */
    fun initializeMap(infoView: View){
        val mLocation = viewModel.mLocation.value
        val mapWrapper = infoView.findViewById<FrameLayout>(R.id.map_wrapper)

        mLocation?.let{ l ->
                if (mapFragment == null) {
                    mapFragment = SupportMapFragment.newInstance()
                    mapFragment?.getMapAsync { googleMap ->

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                LatLng(l.latitude, l.longitude), 14.1f))
                    }
                }
                // Replace the map
                mapFragment?.let{
                    val fm = childFragmentManager
                    fm.beginTransaction().replace(R.id.map_frame, it).commit()
                }

                // Set pin
                mapFragment?.getMapAsync { googleMap ->

                    val newHeightInPx = (180 * requireContext().resources.displayMetrics.density).toInt()
                    val mapLayout = mapFragment!!.requireView()
                    val params = mapLayout.layoutParams
                    params.height = newHeightInPx
                    mapLayout.layoutParams = params
                    mapLayout.requestLayout()

                    setRestaurantPin(l)
                }
        }
    }

    /**
     * Adds a marker titled with the restaurant name, using the location icon drawn as a 50 dp
     * square. At density 3.0 the bitmap is scaled to 150 × 150 px without filtering.
     */
    fun setRestaurantPin(restaurant: Restaurant){

        mapFragment?.getMapAsync { googleMap ->
            val location = LatLng(restaurant.latitude, restaurant.longitude)
            val dp = 50
            val px = (dp * requireContext().resources.displayMetrics.density).toInt()
            val icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_icon_map_location_black)
            var bitmap = icon?.toBitmap()
            bitmap = Bitmap.createScaledBitmap(bitmap!!, px, px, false)

            googleMap.addMarker(MarkerOptions()
                    .position(location)
                    .title(restaurant.name)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
        }
    }

    /**
     * Prefers telephone and falls back to phone when telephone is null. The chosen value is
     * trimmed and URI-encoded, so " 555 0100 " becomes "tel:555%200100". ACTION_DIAL only opens
     * the dialer with the number filled in; it does not place the call.
     */
    fun callRestaurant() {
        viewModel.mLocation.value?.let{
            val phone = it.telephone.toString().trim()
            val uri = Uri.parse("tel:${Uri.encode(if (it.telephone != null) phone else it.phone.toString().trim())}")
            val intent = Intent(Intent.ACTION_DIAL, uri)
            startActivity(intent)
        }
    }

    /**
     * Opens whatever app handles the address URI built by the view model.
     */
    fun getDirections(){
        val uri: String? = viewModel.getRestaurantAddressURI()
        val addressIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        startActivity(addressIntent)
    }

    fun cancelSaveRestaurantDialog(dialog: DialogInterface){
        dialog.cancel()
    }

    /**
     * Closes the naming dialog, then saves under whatever text was typed, including an empty
     * string.
     */
    fun saveRestaurant(dialog: DialogInterface, view: View, nickName:String){
        dialog.cancel()
        viewModel.saveLocation(nickName)
    }

    /**
     * Asks for a nickname before saving the favorite. "Save" passes the EditText's text to
     * saveRestaurant, and "Cancel" or a tap outside just closes the dialog.
     */
    fun popSaveRestaurantDialog(view: View){
        val dialogBuilder = AlertDialog.Builder(view.context)
        val inflater = this.layoutInflater
        dialogBuilder.apply{
            setTitle("Add Favorite")

            val dialogLayout = inflater.inflate(R.layout.partial_favorite_location_dialog, null)
            val locationName = dialogLayout.findViewById<EditText>(R.id.location_name)
            setView(dialogLayout)
            setCancelable(true)
                .setPositiveButton("Save", DialogInterface.OnClickListener { dialog, which ->
                    this@RestaurantInfo.saveRestaurant(dialog, view, locationName.text.toString())
                })
                .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                    this@RestaurantInfo.cancelSaveRestaurantDialog(dialog)
                })
        }
        // The text appearances below are applied after show(), because AlertDialog only creates
        // its buttons and title views when it is shown. Before that, getButton returns null.
        val alert = dialogBuilder.create()
        alert.show()

        // Alert Typography
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    companion object {
        const val TAG = "RestaurantInfo"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * Stores title and subTitle under KEY_TITLE and KEY_SUBTITLE as the fragment's arguments.
         */
        fun newInstance(title: String, subTitle: String): RestaurantInfo {
            val fragment = RestaurantInfo()
            Bundle().let {
                it.putString(KEY_TITLE, title)
                it.putString(KEY_SUBTITLE, subTitle)
                fragment.arguments = it
            }
            return fragment
        }
    }

    /*
      Controls return from dialogfragment
    */
    override fun onDismiss(dialog:DialogInterface){
        // Sends RESULT_OK with request code 4578 and an empty intent to the target fragment, if
        // one is set. This happens whenever the dialog is dismissed, including through the close
        // button and setRestaurant.
        val intent = Intent()
        targetFragment?.onActivityResult(4578, Activity.RESULT_OK, intent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }
}
