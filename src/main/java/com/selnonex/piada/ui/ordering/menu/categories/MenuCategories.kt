/*
 * Shows the menu categories for the selected restaurant, driven by a CategoriesViewModel shared
 * across the activity. onCreate gets that view model and passes it the forceQuery navigation
 * argument before any view exists. onCreateView shows placeholders, observes location, categories,
 * bag count, errors, hero content and store messages, and only then starts the basket, menu and
 * restaurant loads. Each update redraws its own part of the layout. Tapping a category navigates
 * to it, and the info button or label opens a RestaurantInfo dialog for the current location.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.ContentImage
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.extensions.setSingleClickListener
import com.squareup.picasso.Picasso

class MenuCategories : Fragment() {

    private lateinit var viewModel: CategoriesViewModel

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Request code given to setTargetFragment so the info dialog's result can be matched to this
     * fragment.
     */
    var DISMISS_DIALOG_CODE = 4578

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // CONFIGURING VIEWMODEL
        (activity?.let { ViewModelProviders.of(it).get(CategoriesViewModel::class.java) }
            ?: throw Exception("Invalid Activity")).also { viewModel = it }

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // With no arguments bundle, setForceQuery is not called and the view model keeps whatever
        // value it already holds.
        arguments?.let {
            val safeArgs = MenuCategoriesArgs.fromBundle(it)
            viewModel.setForceQuery(safeArgs.forceQuery)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ordering_menu_categories, container, false)
        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey,
            R.color.white,
            R.color.white,
            true,
            false,
            false,
            true,
            null,
            true
        )
        // The empty list installs a layout manager and an empty adapter but skips the visibility
        // switch in renderCategories, so renderPlaceholder leaves the placeholders showing until
        // data arrives.
        renderCategories(view, emptyList())
        renderPlaceholder(view)
        
        // Observers use viewLifecycleOwner, so they detach when the view is destroyed. Because the
        // view model is scoped to the activity, a value it already holds is delivered again to a
        // recreated view.
        viewModel.mLocation.observe(viewLifecycleOwner, Observer { 
            if(it != null) {
                initializeLocation(view, it)
            } 
        })

        // A null or empty list keeps the placeholders. The flag passed to setLoader is true only
        // for a non-empty list; for example, 3 categories renders the list and passes true.
        viewModel.mCategoriesLiveData.observe(viewLifecycleOwner, Observer {
            if(it != null && it.size > 0) {
                renderCategories(view, it)
            } else {
                renderPlaceholder(view)

            }

            // CLOSING LOADER
            (activity as TabActivity?)?.setLoader(view, it != null && it.size > 0)
        })

        viewModel.bagQuantity.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setBagButtonCount(it)
        })

        // The dialog appears only when getContentIfNotHandled yields a value.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer{
            it.getContentIfNotHandled()?.let { error ->
                (activity as TabActivity?)?.setLoader(view, true)
                (activity as TabActivity?)?.popErrorDialog(view, "Could not load menu", error)
            }
        })

        viewModel.mHeroContent.observe(viewLifecycleOwner, Observer {
            setHeroContent(view, it)
        })

        viewModel.mStoreMessages.observe(viewLifecycleOwner, Observer {
            setStoreMessages(view, inflater, it)
        })

        // The loads are requested after every observer is attached, so their results reach the
        // layout.
        viewModel.getBasketCount()

        viewModel.createMenu()

        viewModel.getUserRestaurants()


        // RESTAURANT INFORMATION DIALOG
        view.findViewById<ImageView>(R.id.restaurant_info_btn).setSingleClickListener() {
            // Uses the location's current value, so a tap before any location has loaded does
            // nothing.
            viewModel.mLocation.value?.let{ restaurantObject ->
                renderRestaurantInformation(view, inflater, parentFragmentManager, restaurantObject.id)
            }
        }

        // The text label opens the same dialog as the info button but uses a plain click listener.
        view.findViewById<TextView>(R.id.restaurant_info).setOnClickListener() {
            viewModel.mLocation.value?.let{ restaurantObject ->
                renderRestaurantInformation(view, inflater, parentFragmentManager, restaurantObject.id)
            }
        }

        return view
    }


    /**
     * On every resume, sets the top bar with colours and flags that differ from those in
     * onCreateView, then logs a screen-view event.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.darkGrey, R.color.white, R.color.colorPrimaryOrange, true, true, false, true, null, true)

        val bundle =
        Bundle().apply {
            putString(
                FirebaseAnalytics.Param.ITEM_NAME,
                "MenuCategories"
            )
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        super.onResume()
    }

    /**
     * Rebuilds the message list from scratch: one partial_store_message row per string, so two
     * messages give two rows. A null or empty array hides the wrapper.
     */
    private fun setStoreMessages(view: View, inflater: LayoutInflater, storeMessages: Array<String>?) {
        val storeMessagesWrapper = view.findViewById<View>(R.id.storeMessagesWrapper)
        // Clearing first keeps repeated emissions from stacking duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.storeMessagesWrapper).removeAllViews()

        if ( !storeMessages.isNullOrEmpty() && storeMessages.size > 0) {
            // Show it
            requireView().findViewById<LinearLayout>(R.id.storeMessagesWrapper).visibility = View.VISIBLE

            for(item in storeMessages) {
                // Inflates without attaching so the row gets the wrapper's layout params; addView
                // then attaches it.
                val child = inflater.inflate(
                    R.layout.partial_store_message,
                    storeMessagesWrapper as ViewGroup?,
                    false
                )

                child.findViewById<TextView>(R.id.storeMessageBody)?.text = item
                (storeMessagesWrapper as LinearLayout).addView(child)
            }
        } else {
            // Hide it
            (storeMessagesWrapper as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * With null content, falls back to the bundled hero drawable. Otherwise the headline is hidden
     * when its text is null or empty.
     */
    private fun setHeroContent(view: View, contentImage: ContentImage?) {
        val categoryHeroImage = view.findViewById<ImageView>(R.id.categories_hero)
        val categoryHeroHeadline = view.findViewById<TextView>(R.id.categories_headline)
        if(contentImage != null){
            // A null image_url leaves whatever image is already shown.
            contentImage.image_url?.let{
                Picasso.get().load(it).into(categoryHeroImage)
            }
            if(contentImage.text != null && contentImage.text != "") {
                categoryHeroHeadline.visibility = View.VISIBLE
                categoryHeroHeadline.text = contentImage.text
            } else {
                categoryHeroHeadline.visibility = View.GONE
            }
        } else {
            // In the fallback case the headline is made visible but keeps its previous text.
            categoryHeroHeadline.visibility = View.VISIBLE
            categoryHeroImage.setImageDrawable(requireContext().getDrawable(R.drawable.ordering_hero_))
        }

    }

    /**
     * Sets the location title to "Piada " followed by the restaurant's name.
     */
    fun initializeLocation(view: View, it: Restaurant) {

        view.findViewById<TextView>(R.id.restaurant_info)

        // TITLE
        requireView().findViewById<TextView>(R.id.locationTitle).text = "Piada ${it.name}"
    }

    fun renderPlaceholder(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_categories)
        val placeholders = view.findViewById<LinearLayout>(R.id.list_placeholders)

        // DISPLAY PLACEHOLDERS
        placeholders.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    /**
     * An empty list leaves visibility unchanged. Each call replaces both the layout manager and
     * the adapter.
     */
    fun renderCategories(view: View, categories: List<MenuCategory>) {
        // ASSIGN REFERENCES
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_categories)
        val placeholders = view.findViewById<LinearLayout>(R.id.list_placeholders)

        // STOP DISPLAY OF PLACEHOLDERS
        if(categories.isNotEmpty() && categories.size > 0) {
            placeholders.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        // CONFIGURE RECYCLER VIEW LIST
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,false)

        // ATTACH ADAPTER TO RECYCLER VIEW
        recyclerView.apply {
            adapter = CategoryListAdapter(categories) {
                // A tap on a row navigates to that category, using the fragment's root view to
                // find the NavController.
                selectMenuCategory(view, it)
            }
        }
    }

    /**
     * Passes the category's id and name as the destination's arguments.
     */
    fun selectMenuCategory(view: View, category: MenuCategory) {
        val direction = MenuCategoriesDirections.actionCategoriesToCategory(category.id, category.name)
        Navigation.findNavController(view).navigate(direction)
    }

    /**
     * The dialog receives the restaurant id as "rid" and "categories" as "originScreen". It is
     * shown through the parent fragment manager, with this fragment as its target.
     */
    fun renderRestaurantInformation(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager, rid: String) {

        // SET OPTIONS FOR THE RESTAURANT INFO DIALOG
        val infoDialog = RestaurantInfo();
        var options: Bundle?
        options = Bundle();
        options.putString("rid", rid)
        options.putString("originScreen", "categories")

        infoDialog.arguments = options

        // SET THE TARGET FRAGMENT SO THAT WE CAN USE FRAGMENT MANAGER FOR NESTED DIALOGS
        infoDialog.setTargetFragment(this, DISMISS_DIALOG_CODE)

        // SHOW THE DIALOG
        infoDialog.show(parentFragmentManager, "Info")
    }
}
