/*
 * Hosts the app's main screen: a bottom navigation bar with five navigation graphs, a custom
 * toolbar with bag and help buttons, a loading overlay, a notification badge, and snackbar and
 * dialog helpers that fragments call. It also tracks the device location and pushes each fix into
 * TabActivityViewModel, and it builds a loyalty pass to save to Google Pay. onCreate prepares the
 * view model, notification channel, layout, bottom navigation and toolbar, and then asks for
 * location permission through the PermissionsDispatcher-generated
 * subscribeLocationsWithPermissionCheck. A grant, or a coarse-only fallback on Android 12 and
 * later, leads to createLocationRequest and createLocationCallBack. onResume restarts the updates
 * and onPause and onDestroy remove them. Results of the wallet save and of the location settings
 * dialog come back through onActivityResult, matched by the two request codes.
 */
package com.selnonex.piada

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.CreateWalletObjectsRequest
import com.google.android.gms.wallet.LoyaltyWalletObject
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.gms.wallet.WalletObjectsClient
import com.google.android.gms.wallet.wobs.LoyaltyPoints
import com.google.android.gms.wallet.wobs.LoyaltyPointsBalance
import com.google.android.gms.wallet.wobs.TextModuleData
import com.google.android.gms.wallet.wobs.UriData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.selnonex.piada.data.models.User
import com.selnonex.piada.extensions.setSingleClickListener

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import net.danlew.android.joda.JodaTimeAndroid

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.PermissionUtils
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates companion extension functions for this class; the annotated
 * methods below are only reached through those functions, never called directly.
 */
@RuntimePermissions
@Suppress("DEPRECATION_ERROR")
class TabActivity : AppCompatActivity() {
    /**
     * Request code passed to AutoResolveHelper in saveToAndroid and matched in onActivityResult to
     * report the wallet save.
     */
    val SAVE_TO_ANDROID = 888
    val WOB = Scope("https://www.googleapis.com/auth/wallet_object.issuer")
    /**
     * Request code for the location settings resolution dialog; onActivityResult answers it by
     * re-running the permission check.
     */
    val LOCATION_SETTING_REQUEST = 999

    /**
     * LiveData of the selected tab's NavController, set by setupBottomNavigationBar. It is
     * non-null once setup has run, which is what onResume checks before setting up again, and
     * onSupportNavigateUp reads its value.
     */
    private var currentNavController: LiveData<NavController>? = null
    /**
     * Keeps the first-launch redirect to one run per activity instance, even though
     * setupBottomNavigationBar runs again on restore and on each resume.
     */
    private var handledFirstRun = false

    private lateinit var viewModel: TabActivityViewModel

    /**
     * Both location fields are lateinit and are assigned only after a location path has run, so
     * onResume checks isInitialized before using them.
     */
    lateinit var locationRequest:LocationRequest
    lateinit var locationCallback:LocationCallback
    lateinit var settingsClient: SettingsClient
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Assigned on each saveToAndroid call.
     */
    private var walletObjectsClient: WalletObjectsClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val me = this
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        // ViewModelProviders returns the same view model across configuration changes, so the
        // location error flag and coordinates survive rotation.
        viewModel = ViewModelProviders.of(this).get(TabActivityViewModel::class.java)
        if (viewModel == null) {
            throw Exception("Invalid Activity")
        }

        JodaTimeAndroid.init(me)

        // To add 2.0 nagivation edge
        val isEdgeToEdgeEnabled = isEdgeToEdgeEnabled(this)

        // Only navigation bar mode value 2 gets the white bar with dark icons. Assigning
        // systemUiVisibility replaces every other visibility flag with this one.
        if (isEdgeToEdgeEnabled == 2) {
            window.navigationBarColor = resources.getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every onCreate; re-creating a channel with an existing id does not reset
            // the user's settings for it.
            val channelId  = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        enableLights (true)
                        lightColor = Color.RED
                        enableVibration(true)
                    }
            )
        }

        // Handle intent extras
        if (intent.extras != null) {
            for (key in intent.extras!!.keySet()) {
                intent.extras?.get(key)
            }
        }

        firebaseAnalytics = Firebase.analytics

        setContentView(R.layout.activity_tab)

        // A recreated activity already has its tab fragments restored by the FragmentManager, so
        // setup is left to onRestoreInstanceState, which runs after onStart.
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        } // Else, need to wait for onRestoreInstanceState

        window.setStatusBarColor(resources.getColor(R.color.darkerGrey));

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Non-null right after setSupportActionBar; the !! throws only if the layout has no
        // toolbar.
        val supportActionBar: ActionBar = this.supportActionBar!!

        // Only the custom view is shown, so the title and home icon that the action bar normally
        // draws are hidden and partial_action_bar replaces them.
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar.setCustomView(R.layout.partial_action_bar);
        supportActionBar.setElevation(.1f);

        // The custom view sits directly in the toolbar, and a zero inset keeps it flush to the
        // start edge when a navigation icon is present.
        val parent = supportActionBar.customView.getParent() as Toolbar
        parent.setContentInsetStartWithNavigation(0)
        this.supportActionBar!!.title.toString()

        toolbar.setBackgroundColor(ContextCompat.getColor(me, R.color.colorPrimaryRed))

        // subscribeLocationsWithPermissionCheck runs last because its callbacks use viewModel and
        // fusedLocationClient, which are assigned above.
        initializeLoader()
        initializeBagButton()
        initializeHelpButton()
        subscribeLocationsWithPermissionCheck()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which calls subscribeLocations,
        // onLocationDenied or subscribeLocationsNeverAskAgain for this request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Runs only when both fine and coarse are granted. On Android 12 a coarse-only grant counts as
     * a denial here and goes through checkAccessCoarseLocation instead. The request must be built
     * before the callback is assigned, because the settings check in createLocationRequest
     * completes asynchronously and uses the callback later.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun subscribeLocations() {
        createLocationRequest("fine")
        createLocationCallBack()
    }

    /**
     * Called when the user denies this time; the false argument makes the fallback show the denial
     * toast on every refusal.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onLocationDenied() {
        checkAccessCoarseLocation(false)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun subscribeLocationsNeverAskAgain() {
        // Last resort. Check for coarse android 12 only
        checkAccessCoarseLocation(true)
    }

    /**
     * If coarse access counts as granted, the same request and callback setup runs as for a full
     * grant. Otherwise a toast is shown: on the never-ask-again path only while the view model's
     * error flag is not yet true, and on the plain denial path every time.
     */
    private fun checkAccessCoarseLocation(shouldShowResolution:Boolean) {
        if (isAccessCoarseLocationGranted()) {
            createLocationRequest("coarse")
            createLocationCallBack()
        } else {
            if (shouldShowResolution) {
                // Only shown once until the error flag is set
                if (viewModel.mUserHasReceivedLocationError.value != true) {
                    Toast.makeText(this, R.string.permission_location_never_ask_again, Toast.LENGTH_LONG).show()
                    viewModel.setUserHasReceivedLocationError()
                }
            } else {
                Toast.makeText(this, R.string.permission_location_denied, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns false below API 31 even when coarse access is granted, so on older releases a denial
     * always ends at the toast.
     */
    fun isAccessCoarseLocationGranted():Boolean {
        return if (!isAndroidS()) false else PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * 31 is the API level of Android S.
     */
    fun isAndroidS():Boolean {
        return Build.VERSION.SDK_INT >= 31
    }

    /**
     * Starts with a single last-known fix, then checks the device location settings before
     * requesting continuous updates. The precision argument is not read here.
     */
    @SuppressLint("MissingPermission")
    fun createLocationRequest(precision:String) {
        viewModel.getUserHasReceivedLocationError()
        // lastLocation can be null when the device has no recent fix; only a non-null result
        // reaches the view model.
        val locationResult:Task<Location> = fusedLocationClient.lastLocation
            locationResult.addOnSuccessListener(OnSuccessListener<Location> { location ->
            if (location != null) {
                viewModel.setLatLong(location)
            }
        })

        // Updates every 30000 ms, and the fastest interval of the same value means fixes from
        // other apps are not delivered any sooner.
        locationRequest = LocationRequest()
        locationRequest.interval = 30000
        locationRequest.fastestInterval = 30000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val locationSettingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)
        // Succeeds when the device settings already satisfy the request. Updates then go to
        // locationCallback on the main looper, so the callback must be assigned before this task
        // completes.
        val task = settingsClient.checkLocationSettings(locationSettingsRequest.build())

        task?.addOnSuccessListener { fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper()) }
        // Only a resolvable RESOLUTION_REQUIRED failure shows the system dialog, and only while
        // the error flag is unset. The flag is set at once, so when onActivityResult re-runs the
        // permission check and a second failure follows, the dialog is not shown again and does
        // not loop.
        task?.addOnFailureListener { e ->
            if (e is ResolvableApiException && e.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    if (viewModel.mUserHasReceivedLocationError.value != true) {
                        e.startResolutionForResult(this, LOCATION_SETTING_REQUEST)
                        viewModel.setUserHasReceivedLocationError()
                    }
                } catch (sie: IntentSender.SendIntentException) {
                    // Resolution unavailable
                }
            }
        }
    }

    /**
     * getIdentifier looks up a platform integer resource by name and returns 0 when the device
     * lacks it, in which case this method also returns 0.
     */
    fun isEdgeToEdgeEnabled(context: Context): Int {
        // Reads the system nav bar interaction mode
        val resources: Resources = context.resources
        val resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        return if (resourceId > 0) resources.getInteger(resourceId) else 0
    }

    fun createLocationCallBack() {
        // Each batch of fixes replaces the view model's coordinates with the batch's most recent
        // location.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                val location = locationResult.getLastLocation()
                viewModel.setLatLong(location)
            }
        }
    }

    fun toggleTopBar(show: Boolean) {
        if (show) {
            this.supportActionBar?.show()
        } else {
            this.supportActionBar?.hide()
        }
    }

    /**
     * Replaces the icon of every ImageButton directly in the toolbar, other than the bag button,
     * with the back arrow and resizes it from dp to px. For example, at density 2.0 the margin
     * becomes 12 px and the height 44 px.
     */
    fun setBackButton() {
        val scale = resources.displayMetrics.density
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (this.supportActionBar != null) {
            for (z in 0 until toolbar.childCount) {
                val v = toolbar.getChildAt(z)
                if (v is ImageButton) {
                    // Clear default margins if back button is shown because that is handled by arrow icon padding
                    if (v.id != R.id.toolbar_bag_btn) {
                        val icon = getDrawable(R.drawable.ic_icon_back_arrow)
                        v.setImageDrawable(icon)
                        val tlp = v.layoutParams as Toolbar.LayoutParams
                        tlp.marginStart = (6 * scale).toInt()
                        tlp.height = (22 * scale).toInt()
                        v.setPadding(0, 0, 0, 0)
                        v.layoutParams = tlp
                    }
                }
            }
        }
    }

    /**
     * bgAttr, textAttr and icoAttr go straight to resources.getColor, so they must be color
     * resource ids. Fragments call this to style the bars for their screen.
     */
    fun topBarConfig(
        bgAttr: Int,
        textAttr: Int,
        icoAttr: Int,
        showBar: Boolean,
        showBag: Boolean,
        showHelp: Boolean,
        showTitle: Boolean,
        customTitle: String?,
        showToolbar: Boolean) {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val bgColorFinal = resources.getColor(bgAttr)
        val icoColorFinal = resources.getColor(icoAttr)
        val textColorFinal = resources.getColor(textAttr)

        supportActionBar?.setBackgroundDrawable(ColorDrawable(bgColorFinal))

        val navHost = findViewById<View>(R.id.nav_host_container)
        val navController = navHost.findNavController()

        val title = findViewById<TextView>(R.id.toolbar_title)
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        val bagBtn = findViewById<RelativeLayout>(R.id.toolbar_bag_wrapper)
        val helpBtn = findViewById<RelativeLayout>(R.id.toolbar_help_wrapper)

        // Runs before the tint loop below, so the color filter is applied to the back arrow
        // drawable that setBackButton just installed.
        setBackButton()

        title.setTextColor(textColorFinal)

        if (customTitle != null) {
            title.text = customTitle
        } else {
            // With no custom title, the current destination's label is used; a destination without
            // a label leaves the title empty.
            title.text = navController.currentDestination?.label
        }

        // If the label is too long, cut it here...
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END

        // The title and bag use INVISIBLE so they keep their space and the toolbar layout does not
        // shift, while the help button uses GONE and gives up its space.
        if (showTitle){
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.INVISIBLE
        }

        if (showBar){
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }

        if (showBag) {
            bagBtn.visibility = View.VISIBLE
        } else {
            bagBtn.visibility = View.INVISIBLE
        }

        if (showHelp) {
            helpBtn.visibility = View.VISIBLE
        } else {
            helpBtn.visibility = View.GONE
        }

        supportActionBar?.setDisplayShowTitleEnabled(showTitle)

        if (this.supportActionBar != null) {
            for (z in 0 until toolbar.childCount) {
                val v = toolbar.getChildAt(z)
                if (v is ImageButton) {
                    // So we don't color filter the bag btn.
                    if (v.id != R.id.toolbar_bag_btn) {
                        val upArrow = v.drawable
                        upArrow.setColorFilter(icoColorFinal, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
        }

        // showToolbar controls the bottom navigation bar, not the top toolbar; showBar controls
        // the top one.
        if (showToolbar) {
            bottomNav.visibility = View.VISIBLE
        } else {
            bottomNav.visibility = View.GONE
        }
    }

    fun initializeBagButton() {
        // Set position and gravity
        val parentLayout = RelativeLayout(this)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
        parentLayout.layoutParams = layoutParams
        parentLayout.setGravity(Gravity.END)
        parentLayout.id = R.id.toolbar_bag_wrapper

        val bagButton = findViewById<ImageButton>(R.id.toolbar_bag_btn)
        val bagCountWrapper = findViewById<RelativeLayout>(R.id.toolbar_bag_count_wrapper)

        // The bag icon and its count badge both navigate with action_to_bag on whichever
        // controller the nav host currently holds, so that action must exist in every tab's graph
        // where the bag is shown.
        bagButton.setSingleClickListener {
            val navHost = findViewById<View>(R.id.nav_host_container)
            val navController = navHost.findNavController()
            navController.navigate(R.id.action_to_bag)
        }
        bagCountWrapper.setSingleClickListener {
            val navHost = findViewById<View>(R.id.nav_host_container)
            val navController = navHost.findNavController()
            navController.navigate(R.id.action_to_bag)
        }
    }

    /**
     * Counts above 99 show as "99+" (150 shows "99+"). Any count of zero or less hides the badge
     * wrapper, although the text is still set.
     */
    fun setBagButtonCount(itemCount:Int) {
        val bagCount = findViewById<TextView>(R.id.toolbar_bag_count)
        val bagCountWrapper = findViewById<RelativeLayout>(R.id.toolbar_bag_count_wrapper)

        if (itemCount > 99) {
            bagCount?.text = "99+"
        } else {
            bagCount?.text = itemCount.toString()
        }

        if (itemCount > 0) {
            bagCountWrapper.visibility = View.VISIBLE
        } else {
            bagCountWrapper.visibility = View.GONE
        }
    }

    fun initializeHelpButton() {
        val helpButton = findViewById<ImageButton>(R.id.toolbar_help_btn)
        helpButton.setSingleClickListener {
            val navHost = findViewById<View>(R.id.nav_host_container)
            // With no basket the id is empty and the URL ends in "basket=". The id is appended
            // without encoding.
            val basketId = if (viewModel.basket != null ) viewModel.getBasketId() else "";

            val intent =  Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://shop.example/help/checkout?app=true&basket=" + basketId));
            startActivity(intent);
        }
    }

    // Modal error popup to fallback dev errors and non critical errors
    fun popErrorDialog(view: View,title: String?, message: String?) {
        val builder = AlertDialog.Builder(view.context)

        builder.setMessage(message)
            .setCancelable(false)
            .setNegativeButton("Ok") { dialog, id ->
                closeDialog(dialog)
            }

        // Create the Dialog and display it
        val alert = builder.create()
        alert.setTitle(title)

        alert.show()
        // The button and title views exist only after show(), so the styling has to come after
        // that call.
        val negButton: Button? = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        negButton?.setTextAppearance(R.style.pDialogBtnText)

        val alertTitle: TextView? = alert.findViewById(androidx.appcompat.R.id.alertTitle)
        alertTitle?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)
    }

    fun closeDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * Raises the overlay above sibling views inflated before it, so it covers the screen when
     * shown.
     */
    fun initializeLoader() {
        val loadingWrapper = findViewById<RelativeLayout>(R.id.parent_loading_spinner_wrapper)
        loadingWrapper.bringToFront()
    }

    /**
     * The view argument is not read. When not loaded, the overlay is raised again because views
     * added since initializeLoader can draw above it.
     */
    fun setLoader(view: View, loaded: Boolean) {
        val loadingWrapper = findViewById<RelativeLayout>(R.id.parent_loading_spinner_wrapper)
        if (loaded) {
            loadingWrapper.visibility = View.GONE
        } else {
            loadingWrapper.visibility = View.VISIBLE
            loadingWrapper.bringToFront()
        }
    }

    /**
     * Selects the account tab, then waits for the nav host's next layout pass before navigating,
     * so the navigation goes to the controller that the tab switch installs. The parameter is not
     * read.
     */
    fun handleUserFirstLaunch(bottomNavigationView: BottomNavigationView) {
        val navWrapper = findViewById<BottomNavigationView>(R.id.bottom_nav)
        navWrapper.selectedItemId = R.id.account
        val navHost = findViewById<View>(R.id.nav_host_container)

        navHost.doOnNextLayout {
            navHost.findNavController().navigate(R.id.account)
        }
    }


    // Root nav can only be used from Account, Ordering, Wallet, Rewards, and PastaPortal nav stacks
    fun rootNavigate(graphId: Int, navFragmentId: Int) {
        val navView = findViewById<BottomNavigationView>(R.id.bottom_nav)
        navView.selectedItemId = graphId;

        // Forces the bottom nav to redraw
        navView.visibility = View.GONE;
        navView.requestLayout();
        navView.visibility = View.VISIBLE;

        val navHost = findViewById<View>(R.id.nav_host_container)
        val scope = MainScope()
        // MainScope dispatches to the main thread after this call returns, so navigation runs
        // after the tab switch and redraw above.
        // The tab switch's fragment transaction may still be queued behind this; the nav host
        // view answers with the selected tab's controller only once it has run.
        scope.launch { supportFragmentManager.executePendingTransactions(); navHost.findNavController().navigate(navFragmentId) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after the FragmentManager has restored the tab fragments, so setup attaches to them
        // instead of adding new ones.
        setupBottomNavigationBar()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // Resumes the location updates that onPause removed, once a location path has run.
        if (::locationRequest.isInitialized && ::locationCallback.isInitialized) {
            try {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            } catch (e: SecurityException) {

            }
        }
        // onCreate already sets this field, so setup also runs again on the first resume after a
        // fresh start.
        if (currentNavController != null) {
            setupBottomNavigationBar()
        }
    }

    override fun onPause() {
        super.onPause()
        if (fusedLocationClient != null) {
            try {
                // The catch also absorbs the exception from reading locationCallback before any
                // location path has assigned it.
                fusedLocationClient.removeLocationUpdates(locationCallback)
            } catch (e: Throwable) {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fusedLocationClient != null) {
            try {
                fusedLocationClient.removeLocationUpdates(locationCallback)
            } catch (e: Throwable) {

            }
        }
    }

    /**
     * Resolved through the nav host view, so the result belongs to the tab that is currently
     * selected.
     */
    fun getActivityNavController():NavController {
        return findNavController(R.id.nav_host_container)
    }

    /**
     * Setting a new graph on the controller drops its back stack and shows the graph's start
     * destination. Here that is the ordering graph starting at orderingScreen.
     */
    fun clearNavStack() {
        val navController = findNavController(R.id.nav_host_container)
        val finalHost = supportFragmentManager.findFragmentById(R.id.nav_host_container)
        val navHost = finalHost as NavHostFragment
        val inflater = navHost.navController.navInflater
        val graph = inflater.inflate(R.navigation.ordering)

        graph.setStartDestination(R.id.orderingScreen)
        // Hardsets nav to default page so options show up correctly
        val navView = findViewById<BottomNavigationView>(R.id.bottom_nav)

        // Hiding and showing the bottom bar around requestLayout makes it redraw.
        navView.visibility = View.GONE
        navView.requestLayout()
        navView.visibility = View.VISIBLE

        navController.graph = graph
    }

    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)

        // One navigation graph per bottom tab; the item ids in the bottom navigation menu must
        // match these graphs.
        val navGraphIds = listOf(
            R.navigation.ordering,
            R.navigation.wallet,
            R.navigation.rewards,
            R.navigation.pasta_portal,
            R.navigation.account
        )

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_container,
            intent = intent
        )

        // Whenever the selected controller changes, setup the action bar.
        controller.observe(this, Observer { navController ->
            setupActionBarWithNavController(navController)
        })
        currentNavController = controller

        // Only an explicit false triggers the redirect; a null value, meaning the flag is not
        // loaded yet, skips it.
        if (viewModel.mUserHasRunAppBefore.value == false && !handledFirstRun) {
            // Redirects user to account page and is first launch
            handledFirstRun = true
            handleUserFirstLaunch(bottomNavigationView)
        }
    }

    /**
     * The badge sits on the pastaPortal tab. For example, unread 3 shows the number 3 with a 9 px
     * vertical offset, while 0 or a negative count hides it.
     */
    fun setNotificationsBadge(unread:Int) {
        val navWrapper = findViewById<BottomNavigationView>(R.id.bottom_nav)
        val badge = navWrapper.getOrCreateBadge(R.id.pastaPortal)
        val badgeDrawable = getColor(R.color.colorPrimaryRed)

        badge.backgroundColor = badgeDrawable

        if (unread > 0) {
            badge.number = unread
            badge.isVisible = true
            badge.verticalOffset = 9
        } else {
            badge.number = unread
            badge.isVisible = false
        }
    }

    /**
     * Returns false when no controller is set or the controller is already at its start
     * destination.
     */
    override fun onSupportNavigateUp(): Boolean {
        return currentNavController?.value?.navigateUp() ?:
        false
    }

    /**
     * The balance is always "500", whatever the user's points. loyalty_id is used for the account
     * id, the barcode value and its alternate text, and as the object id suffix, so "A1" gives
     * "ISSUER_ID.AlohaLoyaltyObject.A1".
     */
    fun generateLoyaltyObject(user: User, loyalty_id:String) : LoyaltyWalletObject  {
        val loyaltyPointsBalance = LoyaltyPointsBalance.newBuilder().setString("500").build()

        val loyaltyPoints =
            LoyaltyPoints
                .newBuilder()
                .setLabel("Points")
                .setType("points")
                .setBalance(loyaltyPointsBalance)
                .build()

        val textModuleData = ArrayList<TextModuleData>()
        textModuleData.add(
            TextModuleData(
                "Trattoria Rewards",
                "Earn points by visiting Trattoria! For every dollar spent, earn 10 points to use towards claiming your favorite rewards!"
            )
        )

        val linkUri = ArrayList<UriData>()
        linkUri.add(UriData(
            "https://shop.example/locations",
            "Nearby Locations")
        )

        val imageUri = ArrayList<UriData>()
        imageUri.add(UriData(
            "https://shop.example/sites/55f0b363e694aa54ff000001/theme/images/rewards/android_info.png",
            "Trattoria")
        )

        return LoyaltyWalletObject.newBuilder()
            .setProgramName("Trattoria Club")
            .setClassId("ISSUER_ID.AlohaLoyaltyClass")
            .setId("ISSUER_ID.AlohaLoyaltyObject.$loyalty_id")
            .setState(1)
            .setAccountId(loyalty_id)
            .setAccountName(user.first_name + " " + user.last_name)
            .setIssuerName("Trattoria Kitchen")
            .setBarcodeType("code128")
            .setBarcodeValue(loyalty_id)
            .setBarcodeAlternateText(loyalty_id)
            .addTextModulesData(textModuleData)
            .addLinksModuleDataUris(linkUri)
            .addImageModuleDataMainImageUris(imageUri)
            .build()
    }

    /**
     * AutoResolveHelper shows any UI the wallet needs and delivers the outcome to onActivityResult
     * with SAVE_TO_ANDROID.
     */
    fun saveToAndroid(user: User, loyalty_id:String) {
        val loyaltyObject = generateLoyaltyObject(user, loyalty_id)

        val request = CreateWalletObjectsRequest
            .newBuilder()
            .setLoyaltyWalletObject(loyaltyObject)
            .build()

        val walletOptions =
            Wallet.WalletOptions
                .Builder()
                .setTheme(WalletConstants.THEME_LIGHT)
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build()

        walletObjectsClient = Wallet.getWalletObjectsClient(this, walletOptions)
        val task = walletObjectsClient!!.createWalletObjects(request)
        AutoResolveHelper.resolveTask(task, this, SAVE_TO_ANDROID)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SAVE_TO_ANDROID) {
            // Every outcome other than RESULT_OK shows the same red failure snackbar.
            when (resultCode) {
                RESULT_OK -> {
                    popSnack("Card has been added to Google Pay.", false)
                }
                RESULT_CANCELED -> {
                    popSnack("Could not add to Google Pay.", true)
                }
                AutoResolveHelper.RESULT_ERROR -> {
                    AutoResolveHelper.getStatusFromIntent(data)
                    popSnack("Could not add to Google Pay.", true)
                }
                else -> {
                    popSnack("Could not add to Google Pay.", true)
                }
            }
        } else if (requestCode == LOCATION_SETTING_REQUEST) {
            // Runs whether the user accepted or declined the settings dialog; the error flag set
            // before the dialog keeps it from appearing again.
            subscribeLocationsWithPermissionCheck()
            Log.d(">>TAB", "LOCATION_SETTING_REQUEST")
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Anchored to the nav host container: red background when danger is true, green otherwise, and
     * white text in both cases.
     */
    fun popSnack(text:String, danger:Boolean) {
        val rootView = findViewById<View>(R.id.nav_host_container)
        val snack = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG)

        if (danger) {
            snack.setBackgroundTint(ContextCompat.getColor(rootView.context, R.color.colorPrimaryRed))
        } else {
            snack.setBackgroundTint(ContextCompat.getColor(rootView.context, R.color.green))
        }

        snack.setTextColor(ContextCompat.getColor(rootView.context, R.color.white));
        snack.show()
    }
}
