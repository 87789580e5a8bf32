/*
 * Shows one menu item so the user can pick a size, protein and customizations, set a quantity, and
 * add it to the bag or update an existing bag entry. onCreateView passes the item id and optional
 * basket item to an activity-scoped view model, then builds the screen in stages as its LiveData
 * fires: item data builds the size buttons, a one-shot item-set event builds the header, text and
 * quantity controls, and a later tabs-ready event builds the tab pager. After that, user input
 * goes to the view model, and its size, cost and quantity values come back through observers.
 * Delayed UI updates run on uiScope, which is created with each view and cancelled in
 * onDestroyView.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.ModifierOption
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.getShortenedSize
import com.selnonex.piada.helpers.rgbStringToColor
import com.selnonex.piada.helpers.roundCurrencyToString
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MenuItem : Fragment() {

    /**
     * Obtained from the activity, so every fragment that asks the same activity for
     * MenuItemViewModel shares this instance and its state.
     */
    lateinit var viewModel: MenuItemViewModel
    /**
     * Main-thread scope for delayed UI updates; cancelling it in onDestroyView drops pending
     * updates so they never touch a destroyed view.
     */
    private lateinit var uiScope: CoroutineScope
    /**
     * Assigned only in buildTabView; setTabRequirement reads it, so calling that before the tabs
     * are built throws for an uninitialized lateinit.
     */
    private lateinit var rootTabLayout: TabLayout
    /**
     * Maps a size option's name to the generated view id of its button; generateSizeButton fills
     * it, and setSize, deselectSizes and buildSizes look buttons up through it.
     */
    var sizeBtns = hashMapOf<String, Int>()

    private var fadeTitleBar: Job? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared on each creation so ids from an earlier view are not looked up in a new layout.
        sizeBtns = hashMapOf()
        run {
            // ViewModelProviders.of(activity) scopes the view model to the host activity; with no
            // activity attached, creation fails with the exception below.
            viewModel = activity?.run {
                ViewModelProviders.of(this)[MenuItemViewModel::class.java]
            } ?: throw Exception("Invalid Activity")
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_ordering_menu_item, container, false)

        (this.activity as TabActivity?)?.topBarConfig(R.color.transparentGrayClear, R.color.white, R.color.white, false, false, false, false, null, true)
        (this.activity as TabActivity?)?.setLoader(view, false)

        // A new scope per view, because onDestroyView cancels the previous one and a cancelled
        // scope cannot launch again.
        uiScope = CoroutineScope(Dispatchers.Main)

        // Both branches load the item by id; basketItem is forwarded only when present, and
        // setItemCost later labels the button "Update Item" whenever the view model's mBasketItem
        // holds a value.
        arguments?.let {
            MenuItemArgs.fromBundle(it).apply {
                if (basketItem != null) {
                    viewModel.setItemFromId(itemId, basketItem)

                } else {
                    viewModel.setItemFromId(itemId, null)
                }
            }
        }
        val addToCartButton = view.findViewById<Button>(R.id.add_to_cart_btn)
        // submitItem starts the loader and asks the view model to add the item; the result arrives
        // through the itemAdded or error observers below.
        addToCartButton.setSingleClickListener {
            submitItem(view)
        }

        // setItem runs first, and buildSizes then reads mItemSizes, so sizes are built after the
        // view model has been given the new item.
        viewModel.mMenuItemData.observe(viewLifecycleOwner, { menuitem ->

            viewModel.setItem(menuitem)

            buildSizes(view)
        })

        // On a successful add the loader call is undone and the fragment leaves by popping the
        // back stack.
        viewModel.itemAdded.observe(viewLifecycleOwner, { added ->

            if (added) {
                (activity as TabActivity?)?.setLoader(view, true)

                findNavController().popBackStack()
            }
        })

        // Setup below runs only when the wrapped value is true and getContentIfNotHandled still
        // yields it, not on every re-delivery of the same value.
        viewModel.getItemSet().observe(viewLifecycleOwner, { itemSet ->

            val content = itemSet.getContentIfNotHandled()
            if (content != null && content) {

                initializeToolbar(view)
                buildItemPartials(view)
                initializeHeaderInteraction(view)
                setQuantityListeners(view)

                // The last steps wait 300 ms on uiScope; setTabsReady then fires the observer that
                // builds the tabs, so tabs are built after the partials above.
                uiScope.launch {
                    delay(300)
                    (activity as TabActivity?)?.setLoader(view, true)
                    viewModel.setTabsReady()
                    viewModel.setItemCost()
                }
            }
        })

        viewModel.getTabsReady().observe(viewLifecycleOwner, { ready ->
            val content = ready.getContentIfNotHandled()
            if (content != null && content) {
                // childFragmentManager makes the tab pages children of this fragment.
                buildTabView(view, childFragmentManager )
            }
        })

        viewModel.mSelectedSize.observe(viewLifecycleOwner, { size ->

            if (size != null) {
                // The highlight is applied 30 ms later on uiScope, so a destroyed view cancels it
                // instead of receiving it.
                uiScope.launch {
                    delay(30)
                    setSize(view, size.name)
                }
            }
        })

        viewModel.itemCost.observe(viewLifecycleOwner, { cost ->

            uiScope.launch {
                delay(30)
                setItemCost(view, cost)
            }
        })

        // setQuantityField writes the EditText, which fires the watcher from setQuantityListeners
        // and passes the same number back to setItemQuantity; cost is then recomputed for the new
        // quantity.
        viewModel.itemQuantity.observe(viewLifecycleOwner, { qty ->
            setQuantityField(view, qty)
            viewModel.setItemCost()
        })

        viewModel.bagQuantity.observe(viewLifecycleOwner, { qty ->
            (activity as TabActivity?)?.setBagButtonCount(qty)
        })

        // Each error response undoes the loader, but the dialog appears only when the wrapped
        // message has not been handled yet.
        viewModel.getErrorResponse().observe(viewLifecycleOwner, { errMsg ->
            (activity as TabActivity?)?.setLoader(view, true)
            errMsg.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.popErrorDialog(view, "Could not add item", it)
            }
        })


        return view
    }

    override fun onDestroyView() {
        // The guard avoids touching the lateinit when no view was ever created.
        if (::uiScope.isInitialized) {
            uiScope.cancel()
        }
        super.onDestroyView()
    }

    override fun onResume() {
        (this.activity as TabActivity?)?.topBarConfig(R.color.transparentGrayClear, R.color.white,R.color.white, false, false, false, false, null, true)

        val defaultParams = Bundle()
        defaultParams.putString("screen_name", "MenuItem")

        // item_name is added only once item data has loaded; before that, the event carries just
        // screen_name.
        viewModel.mMenuItemData.value?.let{
            defaultParams.putString("item_name", it.name)

        }

        firebaseAnalytics.logEvent("view_item", defaultParams)


        super.onResume()
    }

    /**
     * Fills name, calories and hero image; when editing a bag entry, the quantity field starts at
     * that entry's quantity.
     */
    fun buildItemPartials(view: View) {
        setMenuItemText(view)
        buildHeroSection(view)

        viewModel.mBasketItem.value?.let {
            setQuantityField(
                view,
                it.quantity
            )
        }
    }



    /**
     * The pager has one page when the item has no proteins in either mItemProteins or
     * mSizedItemProteins, otherwise as many pages as the layout declares tabs. All pages are kept
     * alive, tabs and pager are linked both ways, and each tab gets a custom label view. The tab
     * layout is expected to declare at least two tabs, because the no-protein case dereferences
     * tab 1 with !!.
     */
    fun buildTabView(view: View, cfm: FragmentManager) {
        val menuItemData = viewModel.mMenuItemData.value

        val tabs = view.findViewById<TabLayout>(R.id.item_tabs)
        val tabViewPager = view.findViewById<ViewPager>(R.id.item_viewpager)

        // Active and inactive colors are both white, so selecting a tab does not change label
        // color.
        val inactiveColor = view.context.getColor(R.color.white)
        val activeColor = view.context.getColor(R.color.white)

        var hasProteins = false
        viewModel.mItemProteins.value?.let{
            if (it.size>0){
                hasProteins = true
            }
        }
        viewModel.mSizedItemProteins.value?.let {
            if (it.size > 0) {
                hasProteins = true
            }
        }

        // Example: no proteins gives 1 page; with proteins and two declared tabs, 2 pages.
        var tabsSize = if (!hasProteins) {  1 }
        else { tabs.tabCount }

        val adapter = ItemTabAdapter(
            view.context,
            cfm,
            hasProteins,
            tabsSize
        )


        tabViewPager.adapter = adapter
        // Offscreen limit equals the page count, so no page fragment is destroyed while the user
        // switches tabs.
        tabViewPager.offscreenPageLimit = adapter.count
        tabViewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                tabs
            )
        )

        tabs.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                val navigationTabHeader =
                    tab.view.findViewById<TextView>(R.id.nav_label)
                val navigationTabSubText =
                    tab.view.findViewById<TextView>(R.id.nav_label_subtext)

                tabViewPager.currentItem = tab.position

                navigationTabHeader.setTextColor(activeColor)
                navigationTabSubText.setTextColor(activeColor)

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val navigationTabHeader =
                    tab.view.findViewById<TextView>(R.id.nav_label)
                val navigationTabSubText =
                    tab.view.findViewById<TextView>(R.id.nav_label_subtext)

                navigationTabHeader.setTextColor(inactiveColor)
                navigationTabSubText.setTextColor(inactiveColor)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        rootTabLayout = tabs


        for (i in 0 until tabs.tabCount) {


            val li: LayoutInflater = LayoutInflater.from(view.context)

            val linearLayout: LinearLayout = li.inflate(R.layout.partial_icon_tab, null) as LinearLayout
            val tabLayout = linearLayout.findViewById<TextView>(R.id.nav_label)
            val tabSubLayout = linearLayout.findViewById<TextView>(R.id.nav_label_subtext)

            // Tab 0 is the protein tab and every later tab is "Customize"; both start with the
            // "Selections required" subtitle that setTabRequirement shows or hides.
            if (i == 0) {
                tabLayout.text = "Protein"
                tabSubLayout.text = "Selections required"
            } else {
                tabLayout.text = "Customize"
                tabSubLayout.text = "Selections required"
            }

            if (i == 0) {
                tabLayout.setTextColor(resources.getColor(R.color.white))
                tabSubLayout.setTextColor(resources.getColor(R.color.white))
            } else {
                tabLayout.setTextColor(resources.getColor(R.color.white))
                tabSubLayout.setTextColor(resources.getColor(R.color.white))
            }

            tabs.getTabAt(i)?.setCustomView(linearLayout)
        }

        // Without proteins, tab 0 is hidden and the indicator is removed, leaving the single
        // Customize tab.
        if (!hasProteins) {
            (tabs.getTabAt(0)!!.view as LinearLayout).visibility = View.GONE
            with ((tabs.getTabAt(1)!!.view as LinearLayout)) {

                val tabLayout = findViewById<TextView>(R.id.nav_label)
                val tabSubLayout = findViewById<TextView>(R.id.nav_label_subtext)

                tabLayout.setTextColor(this@MenuItem.resources.getColor(R.color.white))
                tabSubLayout.setTextColor(this@MenuItem.resources.getColor(R.color.white))
            }

            tabs.setSelectedTabIndicatorHeight(0)
        }

        // Sets the protein tab's initial requirement from whether a protein is already selected.
        checkProteinRequirements(view, viewModel.mSelectedProtein.value!=null)



        // A protein counts as chosen when any customization's group name contains "protein" or
        // "grill item" but neither "size" nor "extra". For example, "protein" gives true, while
        // "protein size", "extra protein" and a null name give false. A null list also counts as
        // false.
        viewModel.mSelectedCustomizations.observe(viewLifecycleOwner, {
            it?.any {
                if (it.modGroupName == null || it.modGroupName!!.contains("extra")) {
                    false
                } else if ((it.modGroupName!!.contains("protein") && !it.modGroupName!!.contains("size")) || (it.modGroupName!!.contains(
                        "grill item"
                    )
                            && !it.modGroupName!!.contains("size"))
                ) {

                    true
                } else {
                    false
                }
            }.let {
                checkProteinRequirements(view, it ?: false)
            }
        })


        // Tab 1 shows "Selections required" only while requirements are not met, once per event.
        viewModel.getRequirementsMet().observe( viewLifecycleOwner, {
            it.getContentIfNotHandled()?.let {
                setTabRequirement(view, !it, 1)
            }
        })
    }

    /**
     * Acts only when some option group is a grill-item group; the protein tab then shows its
     * requirement exactly when no protein is selected.
     */
    fun checkProteinRequirements(view: View, selectedProtein: Boolean) {
        if (viewModel.mItemOptions.value?.any {
                it.isGrillItemGroup()
            } == true) {
            if (selectedProtein) {
                setTabRequirement(view, false, 0)
            } else {
                setTabRequirement(view, true, 0)
            }
        }
    }

    /**
     * When req is true, the title sits at its normal place and the subtitle is visible; when
     * false, the title slides down 8 dp and the subtitle fades out, over 120 ms. At density 3 the
     * slide is 24 px. The !! calls throw if the position has no tab.
     */
    fun setTabRequirement(view: View, req: Boolean, position: Int) {
        val orientation = view.context.resources.displayMetrics.density
        val tab = rootTabLayout.getTabAt(position)

        val tabTitle = tab?.view!!.findViewById<TextView>(R.id.nav_label)
        val tabSubtitle = tab!!.view.findViewById<TextView>(R.id.nav_label_subtext)
        val spacingDP = 8F

        var newTranslation = orientation * spacingDP

        if (tab != null) {
            if (req) {
                tabTitle.animate().setDuration(120).translationY(0F)
                tabSubtitle
                    .animate()
                    .setDuration(120)
                    .alpha(1F)
            } else {
                tabTitle.animate().setDuration(120).translationY(newTranslation)
                tabSubtitle
                    .animate()
                    .setDuration(120)
                    .alpha(0F)
            }
        }
    }

    /**
     * Loads the customize image with a texture placeholder and colors name and calories from the
     * image's text_color, falling back to white; without an image the hero stays unchanged.
     */
    fun buildHeroSection(view: View) {

        val image = viewModel.mMenuItemData.value?.getProductCustomizeImage()

        val heroImage = view.findViewById<ImageView>(R.id.heroImage)
        val orientation = Resources.getSystem().displayMetrics

        val itemName = view.findViewById<TextView>(R.id.item_name)
        val itemCalories = view.findViewById<TextView>(R.id.item_calories)

        if (image != null) {

            Picasso
                    .get()
                    .load(image.url)
				    .placeholder(R.drawable.background_texture)
				    .into(heroImage)

            val textColor = image?.text_color

            if (textColor != null) {
                val color = rgbStringToColor(textColor)
                itemName.setTextColor(color)
                itemCalories.setTextColor(color)

            } else {
                val color = view.context.getColor(R.color.white)
                itemName.setTextColor(color)
                itemCalories.setTextColor(color)

            }
        }
    }

    /**
     * Animates from the view's current alpha, so a new call mid-fade continues smoothly instead of
     * jumping.
     */
    fun titleFade(view: View, fadeIn: Boolean) {

        var startAlpha = view.alpha
        val endAlpha =
            if (fadeIn) {
                1F
            } else {
                0F
            }

        val animator = ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, endAlpha)

        animator.duration = 200

        animator.start()


    }

    /**
     * Resizes and spaces each ImageButton child (the navigation icon), making it pop the back
     * stack; other children, such as the title, are shifted 16 dp left.
     */
    private fun initializeToolbar( view: View) {

        val navController = findNavController()
        val toolbar: Toolbar = view.findViewById(R.id.menuItemtoolbar)
        val displayMetrics = view.context.resources.displayMetrics
        val dpWidth = displayMetrics.density

        for (item in toolbar.children) {
            if (item is ImageButton) {

                val layoutParams = item.layoutParams as Toolbar.LayoutParams
                layoutParams.marginStart = (6 * dpWidth).toInt()
                layoutParams.height = (22 * dpWidth).toInt()
                item.setPadding(0, 0, 0, 0)
                resources.getColor(R.color.white)

                item.layoutParams = layoutParams
                item.setSingleClickListener {
                    navController.popBackStack()

                }

            } else {
                item.translationX = -(16 * dpWidth)
            }
        }



        return
    }

    /**
     * The toolbar title starts hidden and fades with the collapse of the app bar, whose offset
     * becomes more negative as it collapses. At density 2, maxHeight is 600 px and the threshold
     * is -198, so an offset of -250 fades the title in and -100 fades it out. The fade runs on
     * every offset change.
     */
    private fun initializeHeaderInteraction(view: View) {
        val ydp = Resources.getSystem().displayMetrics.density

        val menuItemTitle = view.findViewById<TextView>(R.id.title_item_name)

        menuItemTitle.alpha = 0F
        var maxHeight = 300 * ydp
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.menuItemAppBar)

        appBarLayout.addOnOffsetChangedListener( object : AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // Show the toolbar title once the header has collapsed past a third of its height
                if (verticalOffset < maxHeight * -0.33) {
                    titleFade(
                        menuItemTitle,
                        true
                    )
                } else {
                    titleFade(
                        menuItemTitle,
                        false
                    )
                }

            }
        } )

    }

    /**
     * Resets all size buttons and then highlights the one registered under size; a name not in
     * sizeBtns leaves every button deselected.
     */
    fun setSize(view: View, size: String) {

        deselectSizes(view)

        sizeBtns[size]?.let{
            val btn = view.findViewById<Button>(it).apply {
                setTextColor(this@MenuItem.resources.getColor(R.color.white))
                setBackgroundResource(R.drawable.rounded_button)
                paintFlags = Paint.UNDERLINE_TEXT_FLAG
            }
        }
    }

    fun deselectSizes(view: View){
        sizeBtns.forEach{
            sizeBtns[it.key]?.let{
                val btn = view.findViewById<Button>(it)
                deselectSize(btn)
            }
        }
    }

    fun deselectSize(btn:Button){

        btn.apply{
            setTextColor(this@MenuItem.resources.getColor(R.color.black))
            setBackgroundResource(R.drawable.rounded_button_white)
            paintFlags = 0
        }
        return

    }

    /**
     * Adds one button per size in reversed order to the sizes wrapper, then gives each registered
     * button a click listener that sends its size name to the view model. An empty or null size
     * list adds nothing.
     */
    fun buildSizes(view:View) {
        val wrapper = view.findViewById<View>(R.id.sizes_wrapper)
        val sizes = viewModel.mItemSizes.value
        if (sizes != null && sizes.size > 0) {
            val itr = sizes.reversed()
            itr.forEach {
                val button = generateSizeButton(view, it)

                val displayMetrics = view.context.resources.displayMetrics
                val dpWidth = displayMetrics.density



                val layoutParams = button.layoutParams



                (wrapper!! as LinearLayout).addView(button, layoutParams)
            }


            sizeBtns.forEach{
                val size = it.key

                sizeBtns[size]?.let{
                    view.findViewById<Button>(it).apply {
                        setOnClickListener {

                            viewModel.setSelectedSize(size)
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes an 80×24 dp button with a 12 dp start margin and a fresh view id, registered in
     * sizeBtns under the size name; a repeated name overwrites the earlier id. The label is the
     * shortened size name, and removing the transformation method shows it without Button's
     * default all-caps styling. Padding is in raw pixels.
     */
    fun generateSizeButton(view: View, size: ModifierOption): Button {
        val newButton = Button(view.context)
        val displayMetrics = view.context.resources.displayMetrics
        val dpWidth = displayMetrics.density


        val elGenerated = View.generateViewId()
        val layout = ViewGroup.MarginLayoutParams((80 * dpWidth).toInt(), (24 * dpWidth).toInt())
        layout.marginStart = (12 * dpWidth).toInt()
        newButton.layoutParams = layout

        newButton.id = elGenerated
        sizeBtns.set(size.name!!, elGenerated)
        val shortenedSize = getShortenedSize(size.name!!)
        newButton.text = shortenedSize


        newButton.setTextAppearance(R.style.pBtnSmallText)
        newButton.setBackgroundResource(R.drawable.rounded_button)


        newButton.setPadding(0, 4, 0, 4)
        newButton.transformationMethod = null

        return newButton

    }




    /**
     * Labels the button "Update Item" when editing a bag entry, otherwise "Add to Bag", followed
     * by the rounded cost. A changed label is blanked and rewritten 75 ms later on uiScope, and an
     * unchanged label is left alone.
     */
    fun setItemCost(view: View, cost: Double) {

        val itemName = view.findViewById<TextView>(R.id.add_to_cart_btn)
        val existingItem = viewModel.mBasketItem
        var btnText = ""
        if (existingItem.value != null) {
            btnText = "Update Item - $" + roundCurrencyToString(cost)
        } else {
            btnText = "Add to Bag - $" + roundCurrencyToString(cost)
        }

        if (itemName.text != btnText) {
            itemName.text = ""
            uiScope.launch {
                delay(75)
                itemName.text = btnText

            }
        }

        return
    }

    /**
     * Calories read "base / max cal" when max is set and not "0" (base 450, max 900 gives "450 /
     * 900 cal"), or "base cal" otherwise; with no base value the field is made invisible but keeps
     * its space.
     */
    fun setMenuItemText(view: View) {

        val productName = viewModel.mMenuItemData.value

        val itemName = view.findViewById<TextView>(R.id.item_name)
        val itemCalories = view.findViewById<TextView>(R.id.item_calories)
        val toolbarTitle = view.findViewById<TextView>(R.id.title_item_name)

        toolbarTitle.text = productName?.name
        itemName!!.text = productName?.name

        if (productName?.basecalories != null) {

            if (productName.maxcalories != null && productName!!.maxcalories != "0"){

                itemCalories!!.text = "${productName?.basecalories} / ${productName.maxcalories} cal"

            } else {
                itemCalories!!.text = "${productName?.basecalories} cal"
            }

        } else {
            itemCalories!!.visibility = View.INVISIBLE
        }
    }

    fun setQuantityField(view: View, qty: Int) {

        val qtyTxt = view.findViewById<EditText>(R.id.item_quantity)
        if (qtyTxt != null) {


            qtyTxt.setText(qty.toString())
        }
    }

    /**
     * Plus and minus delegate to the view model, whose itemQuantity observer writes the result
     * back into the field.
     */
    fun setQuantityListeners(view: View) {
        val qtyPlusBtn = view.findViewById<Button>(R.id.qty_plus_btn)
        val qtyMinusBtn = view.findViewById<Button>(R.id.qty_minus_btn)
        val qtyInput = view.findViewById<EditText>(R.id.item_quantity)

        qtyPlusBtn.setOnClickListener {
            viewModel.increaseItemQuantity()
        }

        qtyMinusBtn.setOnClickListener {
            viewModel.decreaseItemQuantity()
        }

        qtyInput.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {

                // Empty or non-numeric text is ignored; a valid number updates the view model, and
                // the cursor moves to the end so typing continues after the digits.
                val qtyInt = s.toString().toIntOrNull()
                if (qtyInt!=null) {
                    viewModel.setItemQuantity(qtyInt)

                    qtyInput.setSelection(s.length)
                }
            }
        })

    }

    /**
     * Shows the loader before the add so it covers the request until the itemAdded or error
     * observer undoes it.
     */
    fun submitItem(view: View){
        (activity as TabActivity?)?.setLoader(view, false)

            viewModel.addItemToCart()
    }
}
