/*
 * Shows restaurant locations as pins on a map above a resizable list panel, with an address search
 * box. On view creation it attaches LiveData observers to a view model shared across the activity,
 * then asks that model to load the user, the device location, the restaurants and the saved
 * restaurants; each emission redraws the pins, the list, the predictions or the saved-locations
 * strip. Typing more than three characters sends a Places autocomplete query after a 500 ms pause,
 * and the predictions replace the restaurant list. Dragging the handle resizes the panel between
 * minPanelHeight and a maxPanelHeight worked out from the map's height. A global layout listener,
 * added in onResume and removed in onPause, keeps the panel inside those bounds.
 */
package com.selnonex.piada.ui.ordering.locations

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.model.PlaceTypes
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.AppStrings
import com.selnonex.piada.ui.ordering.menu.categories.RestaurantInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Fragment that owns the map, the search box and the sliding panel. Map pins and list rows are
 * tied together only through restaurant ids kept in locationsMarkers and in the view model.
 */
class Locations : Fragment() {

    /**
     * True while the search icon shows the magnifier and false while it shows the X. setSearchIcon
     * compares against it so the drawable is only swapped when the state changes, and the second
     * icon click listener clears the search only when it is false.
     */
    private var searchIconSearch = true
    /**
     * Reset in onCreateView and set by initializeMapLocation, so pins are added once for each
     * created view.
     */
    private var initializedMapLocations = false
    /**
     * Set once by the favorites observer and never reset here, so only the first non-null
     * favorites emission after locations are loaded redraws the list.
     */
    private var initializedFavorites = false
    /**
     * Created once per fragment instance and attached again to the google_map container in every
     * onCreateView. Every map call goes through getMapAsync on it.
     */
    private var mapFragment: SupportMapFragment? = null

    lateinit var viewModel: LocationsViewModel
    /**
     * Screen density taken in onCreateView and used to turn dp sizes into pixels, e.g. 120 dp at
     * density 2.0 gives 240 px.
     */
    private var pixelDensity = 0f

    private lateinit var placesClient: PlacesClient
    private var placesJob: Job? = null
    private lateinit var resizeListener: ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Pixel bound for the panel. It is 400 until setMinMaxPanelHeights recomputes it from the
     * laid-out map, search card and action bar heights.
     */
    private var maxPanelHeight: Int = 400
    /**
     * Overwritten in onCreateView with 120 dp in pixels.
     */
    private var minPanelHeight = 240
    /**
     * Sum of the y values of all ACTION_MOVE events in the current drag. ACTION_UP uses it for
     * both distance and velocity and then sets it back to 0.
     */
    var runningY = 0f
    /**
     * Copied from the panel's layout params when the drag handling is set up.
     */
    var currentPanelHeight = 0
    /**
     * Y of the most recent ACTION_DOWN, relative to the resize handle.
     */
    private var currentPanelY = 0

    /**
     * Maps each restaurant marker to its restaurant id and is filled by setRestaurantPin. The
     * user's own pin is never added, so lookups for it return null, which the marker click
     * listener treats as a separate case.
     */
    private val locationsMarkers: HashMap<Marker, String> = HashMap<Marker, String>()
    /**
     * Restaurant id to row index in the list most recently given to setLocationList. Entries are
     * overwritten on each call but never removed.
     */
    private val locationListPosition: HashMap<String, Int> = HashMap<String, Int>()
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Request code given to RestaurantInfo through setTargetFragment. onActivityResult matches on
     * it to reload saved restaurants.
     */
    var DISMISS_DIALOG_CODE =  4578

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so its data outlives this fragment's view and
        // is shared with other fragments of the same activity. Having no activity is treated as
        // fatal.
        this.activity?.let{ activity ->
            viewModel = ViewModelProviders.of(activity).get(LocationsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The top bar is set up here and again in onResume, so returning to this screen restores
        // its title and colours.
        val view = inflater.inflate(R.layout.fragment_ordering_locations, container, false)
        val app = activity as TabActivity?
        app?.topBarConfig(R.color.darkGrey, R.color.white,R.color.white,true, false, false, true, "Select a Location", true)

        pixelDensity = view.context.resources.displayMetrics.density
        // The lower bound is fixed in dp, e.g. density 3.0 gives 360 px. The upper bound waits
        // until layout heights are known.
        minPanelHeight = (120 * pixelDensity).toInt()

        // Both resets make the next non-empty locations emission place fresh pins on this view's
        // map instead of referring to markers from an earlier view.
        initializedMapLocations = false
        locationsMarkers.clear()
        // Places must be set up before the search field can send queries, and the map before any
        // pin is placed, because setRestaurantPin goes through mapFragment.
        initializeGooglePlaces(view)
        initializeMap(view, inflater)
        initializeResizablePanel(view)

        // Shows the full restaurant list. It needs mLocationsLiveData to already hold a list,
        // since the !! throws on null.
        view.findViewById<ImageView>(R.id.search_icon).setSingleClickListener {
            setLocationList(view, viewModel.mLocationsLiveData.value!!)
        }

        viewModel.mLocationsLiveData.observe(viewLifecycleOwner, { locations ->
            if (locations != null) {
                // Pins are placed only once per view, from the first non-empty list. Later emissions only
                // refresh the list, so markers are not added twice.
                if (!initializedMapLocations && locations!!.size > 0) {
                    initializeMapLocation(locations!!)
                }
                setLocationList(view, locations!!)
            }
        })

        // Emissions of null or an empty list hide the saved-locations strip.
        viewModel.mUserRestaurants.observe(viewLifecycleOwner, { userRestaurants ->
            renderUserSavedLocations(view,userRestaurants)
        })

        viewModel.mUserLocation.observe(viewLifecycleOwner, { userLocation ->
            if(userLocation != null){
                setUserPin(userLocation)
            }
        })

        viewModel.mFavoriteLocationsLiveData.observe(viewLifecycleOwner, { favoriteLocations ->
            if (favoriteLocations != null) {
                // The identity check on a Boolean behaves like ==, so this branch runs at most
                // once per fragment instance.
                if(viewModel.mLocationsLiveData.value != null && initializedFavorites === false) {
                    setLocationList(view, viewModel.mLocationsLiveData.value!!)
                    initializedFavorites = true
                }
            }
        })

        viewModel.mBagQuantity.observe(viewLifecycleOwner, { bagQuantity ->
            val app = activity as TabActivity?
            app?.setBagButtonCount(bagQuantity)
        })

        viewModel.mPlacesPredictions.observe(viewLifecycleOwner, { predictions ->
            setPredictionsList(view, predictions)
        })

        viewModel.mSelectedPrediction.observe(viewLifecycleOwner, { prediction ->
            if(prediction != null){
                predictionSelected(view, prediction)
            }
        })

        viewModel.mSelectedPin.observe(viewLifecycleOwner,  { pin ->
            pinSelected(view, pin)
        })

        // Each error is shown once because getContentIfNotHandled returns null after the first
        // read, even when a recreated view observes the same event again.
        viewModel.getErrorResponse().observe(viewLifecycleOwner, androidx.lifecycle.Observer { res ->
            res.getContentIfNotHandled()?.let {
                var app =  activity as TabActivity?
                app?.setLoader(view, true)

                // The title falls back to "Error" unless the view model has set one. It is reset
                // after showing so the next error starts from the default again.
                var title = "Error"
                if(viewModel.mErrorTitle.value != null){
                    title = viewModel.mErrorTitle.value.toString()
                }
                app =  activity as TabActivity?
                app?.popErrorDialog(view, title, it)
                viewModel.resetErrorTitle()
            }
        })

        // Second click handler on the same icon. While the icon shows the X, a tap empties the
        // search and returns the icon to the magnifier state.
        view.findViewById<ImageView>(R.id.search_icon).setSingleClickListener {
            if(!searchIconSearch){
                clearSearch(view)
                searchIconSearch = true
            }
        }

        // Observers are attached above before any load starts, so every result reaches them.
        // resetData runs first so stale values from the shared view model are cleared before new
        // ones arrive.
        viewModel.resetData()
        viewModel.getCurrentUser()
        viewModel.getCurrentLocation()
        viewModel.getRestaurants()
        viewModel.getUserRestaurants()

        // Created here but only registered in onResume and removed in onPause. Each layout pass
        // then clamps the panel to the current bounds.
        this.resizeListener = ViewTreeObserver.OnGlobalLayoutListener {
            setMinMax(view)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises this fragment's view above sibling views in drawing order.
        ViewCompat.setTranslationZ(requireView(), 100f)
    }

    override fun onPause() {
        // Removing the listener here pairs with the add in onResume, so repeated pause and resume
        // cycles do not stack listeners.
        this.view?.let {
            val observer = it.viewTreeObserver
            if (observer != null) {
                it.viewTreeObserver.removeOnGlobalLayoutListener(resizeListener)
            }
        }

        // Leaving the screen drops focus, hides the keyboard and runs clearSearch, which also
        // cancels any pending Places job.
        this.view?.let {
            it.findViewById<EditText>(R.id.searchFieldText).clearFocus()
            this.hideKeyboard(requireView())
            this.clearSearch(requireView())
        }
        super.onPause()
    }

    override fun onResume() {
        val app = activity as TabActivity?
        app?.topBarConfig(R.color.darkGrey, R.color.white,R.color.white,true, false, false, true, "Select a Location", true)

        // Logs a screen view each time the fragment resumes, not only on first creation.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Locations")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)

        this.view?.let { v ->
            if (ViewCompat.isLaidOut(v) && !v.isLayoutRequested()){
                requireView().viewTreeObserver.addOnGlobalLayoutListener(resizeListener)
            } else {
                v.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?, left: Int, top: Int,
                        right: Int, bottom: Int, oldLeft: Int,
                        oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        view?.removeOnLayoutChangeListener(this)
                        requireView().viewTreeObserver.addOnGlobalLayoutListener(resizeListener)
                    }
                })
            }
        }
        super.onResume()
    }

    /**
     * Reads the API key, starts the Places SDK and creates placesClient. If the key or context is
     * missing it returns before placesClient is set, and the later search code reads that lateinit
     * field.
     */
    fun initializeGooglePlaces(view: View) {
        val apiKey = AppStrings.get(R.string.GOOGLE_MAPS_API_KEY)
        val app = activity as TabActivity?
        val applicationContext = app!!.getApplicationContext()

        if (apiKey == null || applicationContext == null) { return }

        Places.initializeWithNewPlacesApiEnabled(applicationContext, apiKey)

        placesClient = Places.createClient(view.context)

        val searchField = view.findViewById<EditText>(R.id.searchFieldText)
        val searchIcon = view.findViewById<ImageView>(R.id.search_icon)

        // Focusing the search field expands the panel to maxPanelHeight so results have room.
        searchField.setOnFocusChangeListener { v, hasFocus ->
            if(hasFocus){
                animateToFullHeight(view)
            }
        }

        searchField.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count:Int, after: Int) {
            }

            // The icon follows emptiness and the query follows length. For example, "ab" shows the
            // X without a query, "abcd" (4 characters) starts a debounced query, and "" brings
            // back the magnifier.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val searchText = s.toString()
                if(searchText.length > 0){
                    setSearchIcon(view,searchIcon, false)
                } else {
                    setSearchIcon(view,searchIcon, true)
                }
                if(searchText.length > 3){
                    debounceSearchQuery(view, searchText)
                }
            }
        })
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Changes the drawable only when the requested state differs from searchIconSearch, so
     * repeated keystrokes with the same state do nothing.
     */
    fun setSearchIcon(view: View, searchIcon: ImageView, search: Boolean) {
        if(searchIconSearch != search) {
            if(search){
                searchIcon.setImageDrawable(view.context.getDrawable(R.drawable.ic_icon_search))
            } else {
                searchIcon.setImageDrawable(view.context.getDrawable(R.drawable.ic_icon_x))
            }
            searchIconSearch = search
        }
    }

    fun debounceSearchQuery(view: View, query: String) {
        // Cancelling the previous job restarts the 500 ms wait on every keystroke. If "abcd" and
        // "abcde" are typed 200 ms apart, only "abcde" survives the delay and is sent.
        placesJob?.let {
            if (it.isActive) { it.cancel() }
        }

        // Before the wait the saved strip is hidden and the spinner shown; setLoader(false) also
        // hides both lists and expands the panel.
        toggleUserSavedLocations(view,true)
        setLoader(view, false)

        placesJob = lifecycleScope.launch(Dispatchers.Default) {
            delay(500)
            // createAutoCompleteRequest both builds and sends the query and registers its result
            // listeners. The returned request is then sent again through placesClient.
            val autoCompleteRequest = createAutoCompleteRequest(view, query)
            placesClient.findAutocompletePredictions(autoCompleteRequest)
        }
    }

    fun clearSearch(view: View) {
        // Cancelling first stops a delayed query from repopulating predictions after the field is
        // cleared.
        placesJob?.cancel()
        val searchField = view.findViewById<EditText>(R.id.searchFieldText)
        // Setting empty text fires onTextChanged with length 0, which switches the icon back to
        // the magnifier and sends no query.
        searchField.setText("")
        searchField.clearFocus()
        hideKeyboard(view)
        toggleUserSavedLocations(view, false)
        viewModel.clearSearch()
    }

    fun createAutoCompleteRequest(view: View, query: String): FindAutocompletePredictionsRequest {
        // A new session token is made for every query, so keystrokes are not grouped into one
        // autocomplete session.
        val token = AutocompleteSessionToken.newInstance()

        // Fixed rectangle passed as the location bias. Results outside it can still appear because
        // setCountries and setTypesFilter are the only hard filters.
        val bounds = RectangularBounds.newInstance(
            LatLng(22.217323, -140.337143),
            LatLng(49.2660205, -61.454256)
        )

        // Without a user location, default to a lat long in Columbus, Ohio.
        var lat =  39.9831302
        var long = -83.1309113
        viewModel.mUserLocation.value?.let { userLocation ->
            lat = userLocation.latitude
            long = userLocation.longitude
        }

        // The origin is the user location when known, so the returned predictions carry distances
        // from that point; the result list is restricted to US regions.
        val request = FindAutocompletePredictionsRequest.builder()
            .setLocationBias(bounds)
            .setOrigin(LatLng(lat, long))
            .setCountries("US")
            .setTypesFilter(listOf(PlaceTypes.REGIONS))
            .setSessionToken(token)
            .setQuery(query)
            .build()

        // On success the predictions go to the view model, whose observer calls
        // setPredictionsList; the spinner is then hidden.
        val response =
            placesClient.findAutocompletePredictions(request).addOnSuccessListener { response ->
                viewModel.setPredictionList(response.autocompletePredictions)
                setLoader(view, true)
            }.addOnFailureListener { exception: Exception? ->
                // Offline or without Places the search ends here: the list comes back and the
                // user is told, instead of the spinner staying up.
                setPredictionsList(view, null)
                (activity as TabActivity?)?.popErrorDialog(view, "Search unavailable", "Addresses could not be searched right now. Please choose a restaurant from the list.")
            }

        return request
    }

    /**
     * Switches the panel between predictions and restaurants. A non-empty list shows predictions.
     * Null or empty brings back the restaurant list and the saved strip if saved restaurants
     * exist.
     */
    fun setPredictionsList(view: View, predictions: List<AutocompletePrediction>?) {
        val recyclerPredictions =  view.findViewById<RecyclerView>(R.id.recycler_predictions)
        val recyclerLocations =  view.findViewById<RecyclerView>(R.id.recycler_locations)
        toggleUserSavedLocations(view,true)
        setLoader(view, true)

        if(predictions != null && predictions.size > 0) {
            recyclerPredictions.visibility = View.VISIBLE
            recyclerLocations.visibility = View.GONE
            // The scroll offset is read before the adapter is replaced and reapplied after the
            // next layout, so replacing the adapter keeps the user near the same scroll position.
            val scrollOffset = recyclerPredictions.computeVerticalScrollOffset()

            recyclerPredictions.afterMeasured {
                recyclerPredictions.scrollBy(0, scrollOffset)
            }

            recyclerPredictions.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // Choosing a prediction hides the keyboard and hands it to the view model. The
            // mSelectedPrediction observer then calls predictionSelected.
            recyclerPredictions.adapter = PredictionsListAdapter(predictions, { prediction ->
                hideKeyboard(view)
               viewModel.setSelectedPrediction(prediction)
            })
        } else {
            toggleUserSavedLocations(view,false)
            recyclerPredictions.visibility = View.GONE
            recyclerLocations.visibility = View.VISIBLE
        }
    }

    /**
     * Requests only the location field for the chosen place. The empty holder and this fragment
     * are given to PredictionSelectedHandler, which receives the success response.
     */
    fun predictionSelected(view: View, prediction: AutocompletePrediction){
        val fields = listOf(Place.Field.LOCATION)
        val request = FetchPlaceRequest.builder(prediction.placeId, fields)
            .build()

        val place = Ref.ObjectRef<Place?>()
        placesClient.fetchPlace(request)
            .addOnSuccessListener(PredictionSelectedHandler(place, this))
    }

    fun initializeMap(view: View, inflater: LayoutInflater) {
        // The map fragment and its first camera position, zoom 7.1 on a fixed point, are set up
        // only once per fragment instance. Later views reuse the same map fragment.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            mapFragment?.getMapAsync { googleMap ->
                var cl = LatLng(39.9831302,-83.1309115)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cl, 7.1f))
            }
        }

        // replace puts the map fragment into this view's container each time the view is created.
        mapFragment?.also {
            childFragmentManager.beginTransaction()
                .replace(R.id.google_map, it)
                .commit()
        }

        // Listeners are set again on each new view so their closures capture the current view;
        // each setter replaces the map's previous listener.
        mapFragment?.getMapAsync { googleMap ->
            val app = activity as TabActivity?
            app?.setLoader(view, true)

            googleMap.setOnMapClickListener { unused ->
                viewModel.setSelectedPin(null)
                toggleUserSavedLocations(view,false)
            }

            // Every camera stop clears the selected pin, including the one after setMapLocation's
            // animation, so the list returns to all restaurants once the map settles.
            googleMap.setOnCameraIdleListener {
                viewModel.setSelectedPin(null)
                toggleUserSavedLocations(view,false)
            }

            // Tapping a restaurant's info window opens its details dialog. The user pin has no id
            // and is ignored.
            googleMap.setOnInfoWindowClickListener { m ->
                var id = locationsMarkers[m]
                if(id != null) {
                    renderRestaurantInformation(view,inflater,parentFragmentManager, id )
                }
            }

            // Restaurant markers toggle selection. With nothing selected, or a different
            // restaurant selected, the marker is shown and selected; tapping the selected one
            // again hides it and clears selection. Markers without an id, such as the user pin,
            // clear selection and toggle their own info window.
            googleMap.setOnMarkerClickListener { m ->
                var id = locationsMarkers[m]
                if(id != null) {
                    if(viewModel.mSelectedPin.value == null) {
                        m.showInfoWindow()
                        viewModel.setSelectedPin(id)
                    } else if(viewModel.mSelectedPin.value != null && viewModel.mSelectedPin.value!!.id != id.toString()){
                        m.showInfoWindow()
                        viewModel.setSelectedPin(id)
                    } else {
                        m.hideInfoWindow()
                        viewModel.setSelectedPin(null)
                    }
                } else {
                    viewModel.setSelectedPin(null)
                    if(m.isInfoWindowShown) {
                        m.hideInfoWindow()
                    } else {
                        m.showInfoWindow()
                    }
                }
                // Returning true consumes the click, so the map does not run its default marker
                // behaviour of moving the camera and opening the window itself.
                true
            }
        }

    }

    /**
     * A selected pin narrows the list to that one restaurant. Clearing it brings back the full
     * list, with the saved strip kept hidden.
     */
    fun pinSelected(view: View, pin: Restaurant?) {
        if(pin != null) {
            var locations = arrayOf(pin)
            view.findViewById<View>(R.id.user_saved_locations).visibility = View.GONE
            setLocationList(view, locations.toList())
        } else {
            toggleUserSavedLocations(view,true)

            viewModel.mLocationsLiveData.value?.let{ locations ->
                setLocationList(view, locations)
            }
        }
    }

    /**
     * Snaps the panel after a drag ends. The offset is always finalY times -0.2×|velocity|, e.g.
     * max 1000, min 240, height 700, runningY -400 over 200 ms gives velocity -2 and +160, so 860
     * > 750 snaps to 1000. The same drag downward gives 540, which snaps to 600 (60% of max).
     */
    fun animateFlingHeight(
        panel: View,
        finalY: Float,
        velocity: Float,
        time: Long
    ) {
        val layoutParams = panel.layoutParams
        val deltaHeight =  finalY * (if(velocity > 0.0f) -(velocity * 0.2) else (velocity * 0.2))
        var newMeasure = (panel.measuredHeight + deltaHeight).toInt()

        if(newMeasure > (maxPanelHeight * 0.75)){
            newMeasure = maxPanelHeight
        } else if (newMeasure < minPanelHeight){
            newMeasure = minPanelHeight
        } else {
            newMeasure = (maxPanelHeight * 0.6).toInt()
        }

        // Half the gesture duration, capped at 150 ms. A 200 ms drag animates for 100 ms and a 400
        // ms drag for 150 ms.
        var animationTime = (0.50 * time)
        if(animationTime < 150f){ animationTime = animationTime }else{ animationTime = 150.0 }

        val resizeAnimator =
            ValueAnimator.ofInt(panel.measuredHeight, newMeasure).setDuration(animationTime.toFloat().toLong())

        // Each frame writes the animated height into the layout params and requests layout,
        // because changing the params alone does not relayout the panel.
        resizeAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            panel.layoutParams.height = animation.animatedValue as Int
            panel.requestLayout()
        })

        val resizeAnimatorSet = AnimatorSet()

        resizeAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        resizeAnimatorSet.play(resizeAnimator)
        resizeAnimatorSet.start()
    }

    /**
     * Expands the panel from its measured height to maxPanelHeight over 150 ms. It is used when
     * the search field gains focus and when the spinner is shown.
     */
    fun animateToFullHeight(view: View){
        val panel = view.findViewById(R.id.locationsWrapper) as CardView
        val layoutParams = panel.layoutParams

        val resizeAnimator =
            ValueAnimator.ofInt(panel.measuredHeight, maxPanelHeight).setDuration(150)

        resizeAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            panel.layoutParams.height = animation.animatedValue as Int
            panel.requestLayout()
        })

        val resizeAnimatorSet = AnimatorSet()
        resizeAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        resizeAnimatorSet.play(resizeAnimator)
        resizeAnimatorSet.start()
    }

    /**
     * The upper bound is the map height minus the action bar, the search card's layout height and
     * a 70 dp gap. For example, at density 3 with a 2000 px map, a 168 px bar and a 150 px card:
     * 2000−168−150−210 = 1472 px.
     */
    fun setMinMaxPanelHeights(view: View, theme: Resources.Theme) {
        val mapWrapper = view.findViewById(R.id.google_map) as FrameLayout
        val searchCard = view.findViewById(R.id.search_card) as CardView
        val heightMapWrapper = mapWrapper.height
        val heightSearchCard = searchCard.layoutParams.height
        // Fallback of 54 dp used when the theme has no actionBarSize or conversion fails.
        var actionBarHeight = (54 * pixelDensity).toInt()

        var styledAttributes = TypedValue()
        if (theme.resolveAttribute(android.R.attr.actionBarSize, styledAttributes, true)) {
            try{
                actionBarHeight = TypedValue.complexToDimensionPixelSize(styledAttributes.data, resources.displayMetrics);
            }catch (et: Throwable) {
            }
        }

        maxPanelHeight = (heightMapWrapper - actionBarHeight - heightSearchCard - (70 * pixelDensity)).toInt()
    }

    /**
     * The touch handler recomputes maxPanelHeight on every event, so the bound follows layout
     * changes during a drag.
     */
    fun initializeResizablePanel(view: View) {
        val resizeWrapper = view.findViewById(R.id.resizeWrapper) as FrameLayout
        val panel = view.findViewById(R.id.locationsWrapper) as CardView
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

        currentPanelHeight = panel.layoutParams.height

        resizeWrapper.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                val theme = view.context.theme
                setMinMaxPanelHeights(view, theme)

                if(event != null){
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Recorded on touch down; the MOVE and UP branches below work only
                            // from event.y and runningY.
                            currentPanelY = event.y.toInt()
                        }
                        MotionEvent.ACTION_UP -> {
                            // Gesture duration in ms from the first touch down. Velocity is
                            // runningY per millisecond.
                            val time = event.eventTime - event.downTime
                            val velocity = runningY / time
                            animateFlingHeight(panel,runningY,velocity, time)
                            runningY = 0F
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // event.y is relative to the handle, so a finger above the handle
                            // gives a negative y. resizePanel turns that into growth, e.g. y = -30
                            // makes the panel 30 px taller.
                            runningY += event!!.y
                            var y = 0f + event!!.y
                            resizePanel(view,panel,  y)
                        }
                    }
                }
                // Consuming every event, including ACTION_DOWN, is needed for the handle to keep
                // receiving the MOVE and UP events of the gesture.
                return true
            }
        })
    }

    /**
     * Runs on each global layout. Layout params are written only when the measured height is out
     * of range, so a panel already within bounds causes no further layout request.
     */
    fun setMinMax(view: View) {
        val panel = view.findViewById(R.id.locationsWrapper) as CardView
        var screenHeight = view.height
        val theme = view.context.theme
        setMinMaxPanelHeights(view, theme)
        val panelHeight = panel.measuredHeight
        if(panelHeight > maxPanelHeight){
            panel.layoutParams.height = maxPanelHeight
            panel.requestLayout()
        } else if(panelHeight < minPanelHeight) {
            panel.layoutParams.height = minPanelHeight
            panel.requestLayout()
        }
    }

    /**
     * Applies a drag step and clamps it, e.g. height 500 and max 480 gives 480. Assigning
     * layoutParams back requests layout.
     */
    fun resizePanel(view: View, panel: CardView, sizeChange: Float) {
        val deltaHeight = sizeChange * -1
        var newMeasure = panel.measuredHeight + deltaHeight.toInt()
        val layoutParams = panel.layoutParams

        if(newMeasure > maxPanelHeight) {
            newMeasure = maxPanelHeight
        } else if(newMeasure < minPanelHeight){
            newMeasure = minPanelHeight
        }

        layoutParams.height = newMeasure
        panel.layoutParams = layoutParams
    }

    /**
     * Registers f to run from a global layout callback via AfterMeasuredListener, so it sees the
     * view after its next layout pass.
     */
    inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredListener(this) { f() })
    }

    /**
     * forceHide always wins. Otherwise the strip is visible only when the view model holds at
     * least one saved restaurant.
     */
    fun toggleUserSavedLocations(view: View, forceHide: Boolean){
        val userSavedLocations = view.findViewById<View>(R.id.user_saved_locations)
        val userRestaurants = viewModel.mUserRestaurants.value

        if(forceHide){
            userSavedLocations.visibility = View.GONE
        }else if(userRestaurants != null && userRestaurants.size > 0){
            userSavedLocations.visibility = View.VISIBLE
        } else {
            userSavedLocations.visibility = View.GONE
        }
    }

    /**
     * Saved restaurants appear in a horizontal strip. Tapping one asks the view model to resolve
     * it to a Restaurant and then selects it directly, without the distance prompt used by the
     * main list.
     */
    fun renderUserSavedLocations(view: View, userRestaurants: List<UserRestaurant>?){
        val userSavedLocations = view.findViewById<View>(R.id.user_saved_locations)
        val savedLocationsRecycler = view.findViewById<RecyclerView>(R.id.recycler_user_restaurants)
        if(userRestaurants != null && userRestaurants.size >0) {
            userSavedLocations.visibility = View.VISIBLE

            savedLocationsRecycler.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            savedLocationsRecycler.adapter = UserRestaurantListAdapter(userRestaurants,
            { userRestaurant ->
               viewModel.getLocationFromUserRestaurant(userRestaurant, { restaurant ->
                   setRestaurant(view, restaurant, null)
               })
            });
        } else {
            userSavedLocations.visibility = View.GONE
        }
    }

    fun setLocationList(view: View, restaurants: List<Restaurant>){
        val recyclerPredictions =  view.findViewById<RecyclerView>(R.id.recycler_predictions)
        val recyclerLocations =  view.findViewById<RecyclerView>(R.id.recycler_locations)
        // The adapter is only told whether a current user exists.
        var user = viewModel.mCurrentUser.value != null
        recyclerLocations.visibility = View.VISIBLE
        recyclerPredictions.visibility = View.GONE
        var scrollOffset = recyclerLocations.computeVerticalScrollOffset()

        // Rebuilds the id-to-row index for the list being shown, including when it holds a single
        // selected pin.
        for ((index, restaurant) in restaurants.withIndex()) {
            locationListPosition[restaurant.id] = index!!
        }

        recyclerLocations.afterMeasured {
            recyclerLocations.scrollBy(0, scrollOffset)
        }
        recyclerLocations.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerLocations.adapter = LocationsListAdapter(restaurants, user,
            { restaurant ->
                if (restaurant.milesaway != null && restaurant.milesaway!! > 5f) {
                    promptDistant(view,restaurant)
                } else {
                    setRestaurant(view, restaurant, null)
                }
            }, { restaurant ->
                popDirectionsModal(view, restaurant)
            }, { restaurant ->
                toggleFavorite(view, restaurant)
            }, { restaurant ->
                setMapLocation(LatLng(restaurant.latitude, restaurant.longitude))

                // Collects the markers for this restaurant and opens the info window of the first
                // one. locationsMarkers is a HashMap, so if an id has several markers, which one
                // is first is not fixed.
                val pins = LinkedHashMap<Marker, String>()
                for((k, v) in locationsMarkers){
                    if(v == restaurant.id){
                        pins[k] = v
                    }
                }
                if(pins.size > 0) {
                    pins.entries.iterator().next().key.showInfoWindow()
                }
            }
        )
    }

    /**
     * Centres on the user when a location is already known, otherwise on a fixed point. It then
     * adds one pin per restaurant and marks pins as placed.
     */
    fun initializeMapLocation(restaurants: List<Restaurant>){
        var lat = 39.9831302
        var long = -83.1309115
        viewModel.mUserLocation.value?.let{ location ->
            lat = location.latitude
            long = location.longitude
        }
        setMapLocation(LatLng(lat, long))

        for (restaurant in restaurants) {
            restaurant?.let{ nR ->
                setRestaurantPin(nR)
            }
        }
        initializedMapLocations = true
    }

    /**
     * Animates the camera to zoom 9.1. Once it stops, the camera-idle listener clears the selected
     * pin.
     */
    fun setMapLocation(coord: LatLng){
        mapFragment?.getMapAsync { googleMap ->
                val location = LatLng(coord.latitude, coord.longitude)
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom((location), 9.1f))
        }
    }

    fun setUserPin(location: Location){
        mapFragment?.getMapAsync { googleMap ->
            val coord = LatLng(location.latitude, location.longitude)

            // The user pin is drawn as a 54 dp square bitmap, e.g. 108 px at density 2. The !!
            // expects the drawable to exist.
            val height = (54 * pixelDensity).toInt()
            val usrPin = requireContext().let {
                AppCompatResources.getDrawable(it, R.drawable.ic_icon_user_pin)?.toBitmap()
            }

            val usrPinResize = Bitmap.createScaledBitmap(usrPin!!, height, height, false)
            val markerOptions = MarkerOptions().position(coord).title("You")
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(usrPinResize))
            googleMap.addMarker(markerOptions)
        }
    }

    fun setRestaurantPin(restaurant: Restaurant) {
        mapFragment?.getMapAsync { googleMap ->
            val coord = LatLng(restaurant.latitude, restaurant.longitude)
            // Restaurant pins are 50 dp squares. Each marker is stored with its restaurant id so
            // clicks can be mapped back.
            val height = (50 * pixelDensity).toInt()
            val icon = requireContext().let {
                AppCompatResources.getDrawable(it, R.drawable.ic_icon_map_location_black)?.toBitmap()
            }

            val resizedIcon = Bitmap.createScaledBitmap(icon!!, height, height, false)
            val markerOptions = MarkerOptions().position(coord).title(restaurant.name)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizedIcon))
            var marker = googleMap.addMarker(markerOptions)
            locationsMarkers[marker] = restaurant.id
        }
    }

    /**
     * Stores the choice in the shared view model, closes the confirmation dialog when one is
     * given, and navigates to the menu.
     */
    fun setRestaurant(view: View, restaurant: Restaurant, dialog: DialogInterface?){
       viewModel.setRestaurant(restaurant)
       dialog?.cancel()
       val dir = LocationsDirections.actionLocationToMenu(true)
       Navigation.findNavController(view).navigate(dir)
    }

    fun promptDistant(view: View, restaurant: Restaurant){
        // Confirmation for distant restaurants. Continue selects the restaurant through
        // setRestaurant, which also closes the dialog; Cancel just closes it.
        val builder: AlertDialog.Builder = AlertDialog.Builder(view!!.context)
        builder.setMessage("Are you sure you want to order from Brightbowl "+restaurant.name +"?")
            .setCancelable(true)
            .setPositiveButton("Continue",  DialogInterface.OnClickListener { dialog, id ->
                setRestaurant(view, restaurant, dialog)
            })
            .setNegativeButton("Cancel",  DialogInterface.OnClickListener { dialog, id ->
                cancelDialog(dialog)
            })
        val alert: AlertDialog = builder.create()
        alert.setTitle("Hey, this location is kind of far from you.")
        alert.show()

        // Buttons only exist once the dialog has been shown, so styling comes after show(); the
        // null-safe calls cover their absence.
        val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)

        negativeButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
        // Styles the dialog's title view, found by its alertTitle id.
        var messageText =  alert.findViewById<TextView>(R.id.alertTitle)
        messageText?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Asks before leaving the app for directions. Continue hands off to openDirections.
     */
    fun popDirectionsModal(view: View, restaurant: Restaurant){
        val builder: AlertDialog.Builder = AlertDialog.Builder(view!!.context)
        builder.setMessage("Get directions to "+restaurant.name +" Brightbowl?")
            .setCancelable(true)
            .setPositiveButton("Continue",  DialogInterface.OnClickListener { dialog, id ->
                openDirections(dialog, view, restaurant)
            })
            .setNegativeButton("Cancel",  DialogInterface.OnClickListener { dialog, id ->
                cancelDialog(dialog)
            })
        val alert: AlertDialog = builder.create()
        alert.setTitle("Directions")
        alert.show()

        val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)

        negativeButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
        var messageText =  alert.findViewById<TextView>(R.id.alertTitle)
        messageText?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun cancelDialog(dialog: DialogInterface){
        dialog.cancel()
    }

    /**
     * The map URI comes from the view model. An ACTION_VIEW intent is sent to whichever app
     * handles that URI, and with no handler startActivity throws ActivityNotFoundException.
     */
    fun openDirections(dialog: DialogInterface, view: View, restaurant: Restaurant){
        val mapURI = viewModel.getRestaurantAddressURI(restaurant)
        dialog.cancel();

        startActivity( Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(mapURI)))
    }

    fun renderRestaurantInformation(
        view: View,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager,
        rid: String
    ) {
        // Open DialogFragment...
        var restaurantInfo = RestaurantInfo()
        // The details dialog gets the restaurant id and this screen as its origin, and targets
        // this fragment with DISMISS_DIALOG_CODE so its result comes back to onActivityResult.
        var params = Bundle()
        params.putString("rid",rid)
        params.putString("originScreen", "locations")
        restaurantInfo.setArguments(params);
        restaurantInfo.setTargetFragment(this, DISMISS_DIALOG_CODE)

        restaurantInfo.show(parentFragmentManager, "Info")
    }

    /**
     * Passing false hides both lists, shows the spinner and expands the panel. Passing true only
     * hides the spinner; callers restore whichever list should be visible.
     */
    fun setLoader(view: View, loaded: Boolean){
        val predictions = view.findViewById<RecyclerView>(R.id.recycler_predictions)
        val locations = view.findViewById<RecyclerView>(R.id.recycler_locations)
        val loader = view.findViewById<View>(R.id.loading_spinner_wrapper)

        if(loaded) {
            loader.visibility = View.GONE
        }else {
            predictions.visibility = View.GONE
            locations.visibility = View.GONE
            loader.visibility = View.VISIBLE
            animateToFullHeight(view)
        }
    }

    /**
     * Reloads saved restaurants so the strip reflects any change made while the details dialog was
     * open.
     */
    fun onDismissedDialog(){
        viewModel.getUserRestaurants()
    }

    /**
     * Only DISMISS_DIALOG_CODE is handled, and the reload runs for it whatever the result code or
     * data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            DISMISS_DIALOG_CODE -> {
                this.onDismissedDialog()
            }
        }
    }

    fun toggleFavorite(view: View, restaurant: Restaurant) {

    }
}
