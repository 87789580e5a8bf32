/*
 * Shows one menu category from navigation arguments, rendering its items, optional app
 * instructions and the bag count through observers on a view model that is shared at activity
 * level. Because that view model outlives the fragment, its LiveData can still hold the previous
 * category when a new view is created. A category is loaded by id, its arrival in mCategory
 * triggers getItems, and each posted list builds a new adapter. An add tap switches the loader and
 * calls addItemToCart, whose itemAdded or errorResponse event switches it back and shows a
 * snackbar or an error dialog. onResume reapplies the top bar, logs a screen view and refreshes
 * the bag count.
 */
package com.selnonex.piada.ui.ordering.menu.category

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.MenuItem

class MenuCategory : Fragment() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var categoryName: String? = null

    private lateinit var viewModel: CategoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is taken from the activity, not the fragment, so every fragment of that
        // activity asking for CategoryViewModel gets the same instance; with no activity the
        // fragment fails at creation.
        activity?.also { act ->
            viewModel = ViewModelProviders.of(act!!).get(CategoryViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ordering_menu_category, container, false)

        val args = arguments?.let { MenuCategoryArgs.fromBundle(it) }
        categoryName = args?.categoryName

        // Only an id triggers a fetch; with no id the screen relies on a category already held by
        // the shared view model, for example one set through setCategoryFromArg.
        args?.categoryId?.let {
            viewModel.getCategoryFromId(it)
        }

        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey,
            R.color.white,
            R.color.colorPrimaryOrange,
            true,
            true,
            false,
            true,
            categoryName,
            true
        )

        // Every new category value, whether posted after a fetch or set directly, rebuilds the
        // filtered item list.
        viewModel.mCategory.observe(viewLifecycleOwner, Observer {
            viewModel.getItems()
        })
        viewModel.mCategoryAppInstructions.observe(viewLifecycleOwner, Observer {
            initializeAppInstr(view, it)
        })
        viewModel.mItemsLiveData.observe(viewLifecycleOwner, Observer {
            it?.let { items ->
                initializeItemsList(view, items)
            }
        })
        viewModel.bagQuantity.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setBagButtonCount(it)
        })
        // The success path calls setLoader only for an unhandled event, while the error observer
        // below calls setLoader on every emission, including the last value LiveData hands to a
        // newly attached observer; only its dialog waits on getContentIfNotHandled.
        viewModel.itemAdded.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let { _ ->
                (activity as TabActivity?)?.setLoader(view, true)
                popItemAdded(view)
            }
        })

        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            (activity as TabActivity?)?.setLoader(view, true)
            event.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.popErrorDialog(view, "Could not add item", it)
            }
        })

        // Covers a category that was already set before these observers attached; if mCategory is
        // still null this posts nothing.
        viewModel.getItems()

        return view
    }

    /**
     * Runs the same top bar setup as onCreateView, so the bar is set again on every resume and not
     * only when the view is created.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey,
            R.color.white,
            R.color.colorPrimaryOrange,
            true,
            true,
            false,
            true,
            categoryName,
            true,
        )

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MenuCategory")

        // The category name is added as the item name only when navigation supplied one.
        categoryName?.let {
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, it)
        }

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)

        // Rereads basketCount on each resume so the activity's bag button shows the provider's
        // current count.
        viewModel.refreshBagQuantity()

        super.onResume()
    }

    fun popItemAdded(view: View) {
        val snackbar = Snackbar.make(
            view,
            "Item has been added",
            Snackbar.LENGTH_LONG
        )
        snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        snackbar.setTextColor(ContextCompat.getColor(view.context, R.color.white))

        snackbar.show()
    }


    // Components initialization
    private fun initializeItemsList(view: View, items: List<MenuItem>) {
        val itemLayout = view.findViewById<RecyclerView>(R.id.recycler_menu_item)
        itemLayout.apply {
            layoutManager = LinearLayoutManager(activity as Context, RecyclerView.VERTICAL, false)
            // Each posted list gets a new adapter. Row taps navigate to item detail, and add taps
            // call setLoader with false before asking the view model to add the item with the
            // chosen quantity.
            adapter = MenuItemListAdapter(
                items,
                { item -> selectMenuItem(view, item) },
                { item, i ->
                    (activity as TabActivity?)?.setLoader(view, false)
                    viewModel.addItemToCart(item, i)
                }
            )
        }
        // The RecyclerView keeps its decorations across refreshes, so without this check a second
        // divider would be stacked on every new list.
        if (itemLayout.itemDecorationCount == 0) {
            itemLayout.addItemDecoration(
                DividerItemDecoration(
                    itemLayout.context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
    }

    private fun selectMenuItem(view: View, item: MenuItem) {
        val action = MenuCategoryDirections.actionCategoryToItem(item.id)

        Navigation.findNavController(view).navigate(action)
    }

    private fun initializeAppInstr(view: View, instructions: String?) {
        val wrapper = view.findViewById<LinearLayout>(R.id.app_instructions_wrapper)
        val instrComponent = view.findViewById<TextView>(R.id.app_instructions_text)

        // Only null hides the block; an empty string still shows it, with empty text.
        instructions?.let{
            wrapper.visibility = View.VISIBLE
            instrComponent.text = it
        } ?: run {
            wrapper.visibility = View.GONE
            instrComponent.text = ""
        }
    }
}
