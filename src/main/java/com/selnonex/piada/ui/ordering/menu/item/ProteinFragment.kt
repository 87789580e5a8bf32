/*
 * Shows the protein choices for a menu item as a list and turns row taps into selection changes on
 * the activity-scoped MenuItemViewModel. onCreate must run before onCreateView because the protein
 * observer and every handler read viewModel. When a non-empty protein list arrives, buildProteins
 * gathers the extra grill options, attaches a ProteinItemListAdapter, and wires its callbacks to
 * addItemListener, addExtraListener and lastItemAdded. Selection state lives only in the view
 * model; after each change the fragment updates the visible rows by sliding their card sideways,
 * switching between regular and extra price text, and greying out rows.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.doOnNextLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.tabs.TabItem
import com.selnonex.piada.R
import com.selnonex.piada.data.models.ModifierOption

class ProteinFragment : Fragment() {
    /**
     * Set in onCreate; any handler that runs before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: MenuItemViewModel
    /**
     * Stays false until the first non-empty protein list has been built; conditionallyDisable
     * leaves rows untouched until then.
     */
    private var initialized = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so fragments of the same activity get the same
        // instance. This throws if the fragment is not attached.
        viewModel =
            ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(
                MenuItemViewModel::class.java
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_protein,container,false)
        val context = requireContext()

        //NON-OBSERVING ELEMENTS
        val tab: TabItem = v.findViewById(R.id.tab_protein)
        //OBSERVED STATE
        viewModel.mItemProteins.observe(viewLifecycleOwner, Observer {
            // Null or empty emissions are ignored and leave the list as it is; every non-empty
            // emission builds the list again.
            if (it != null && it.size > 0){
                buildProteins(v,it,viewModel.mSelectedProtein.value)
                initialized = true
            }

        })
        return v
    }

    fun buildProteins(view: View, proteins: MutableList<ModifierOption>, selectedProtein: ModifierOption?){
        val context = view.context
        // Collects the options of every item group for which isExtraGrillItemGroup is true into
        // one flat list. If mItemOptions is null, or a group has no options, nothing is added from
        // it.
        val extraProteins:MutableList<ModifierOption> = arrayListOf()
        val mItemOptions = viewModel.mItemOptions.value
        val density = context.resources.displayMetrics.density
        val extraGroups = mItemOptions?.filter { it.isExtraGrillItemGroup() }
        if(extraGroups != null){
            for(e in extraGroups){
                val opts = e.options
                if(opts != null){
                    for (o in opts){
                        extraProteins.add(o)
                    }
                }
            }
        }
        val list_view: ListView = view.findViewById(R.id.list_proteins)
        var isDoubled: Boolean = false
        val selectedCustomizations = viewModel.mSelectedCustomizations.value
        if(selectedCustomizations != null){
            for (customization in selectedCustomizations){
                if(customization.modGroupName?.contains("extra") == true){
                    isDoubled = true
                    break;
                }
            }
        }
        // The adapter gets both the base and extra lists, plus the selections LiveData and the
        // lifecycle owner so it can observe on its own. The three callbacks route a row tap, a tap
        // on a row's extra control, and the adapter's last-item signal back into this fragment.
        val listAdapter = ProteinItemListAdapter(
            requireContext(), proteins,
            extraProteins,
            viewModel.mIncludedIngredientsMap.value,
            selectedCustomizations,
            viewModel.mSelectedCustomizations,
            viewLifecycleOwner,
            fun (ModifierOption,
                 itemView:View,
                 position:Int) {
                addItemListener(
                    proteins,
                    extraProteins,
                    list_view,
                    ModifierOption,
                    itemView,
                    position)
            },
                fun (ModifierOption,extraModifier,itemView:View,position: Int) {
                    addExtraListener(ModifierOption,extraModifier, itemView, position)
                },
                fun (animate:Boolean) {
                    lastItemAdded(proteins,list_view,animate)
                })

        val divider = context.getDrawable(R.drawable.option_divider_inset)
        list_view.adapter = listAdapter
        list_view.divider = divider
        // One density-independent pixel. For example, density 2.0 gives 2 px and density 1.5
        // truncates to 1 px.
        list_view.dividerHeight = (density * 1).toInt()
        list_view.setSelector(R.color.transparentGrayClear)
        // Every change to the selections re-checks which rows should be greyed out.
        viewModel.mSelectedCustomizations.observe(viewLifecycleOwner, Observer {
            if(it != null)
                conditionallyDisable(it,proteins,list_view)
        })

        // Re-layout the list once the parent has been measured
        view.doOnNextLayout {
            list_view.requestLayout()
        }
    }


    /**
     * Decides, from the tapped row and what is already selected, which options to add or remove.
     * It then slides rows and switches price text to match. position indexes proteins, and
     * grillItems holds the extra counterparts.
     */
    private fun addItemListener(proteins: MutableList<ModifierOption>,
                                grillItems: MutableList<ModifierOption>?,
                                view: ListView,
                                optionItem: ModifierOption,
                                itemView: View, position: Int) {
        val mSelectedOption = proteins[position]
        val isSelected = isSelected(mSelectedOption)
        val mSelectedCustomizations = viewModel.mSelectedCustomizations.value

        // Picks the base protein: its group name must not contain "extra", and must contain
        // "protein" or "grill item" without "size". A null group name fails the first test,
        // because null == false is false.
        val basicSelectedProtein:ModifierOption? = mSelectedCustomizations?.firstOrNull {
            (it.modGroupName?.toLowerCase()?.contains("extra") == false) && (
                (it.modGroupName?.toLowerCase()?.contains("protein") == true && it.modGroupName?.toLowerCase()?.contains("size") == false ) ||
                        (it.modGroupName?.toLowerCase()?.contains("grill item") == true && it.modGroupName?.toLowerCase()?.contains("size") == false)
                )
        }
        // This match is case-sensitive, unlike the lower-cased checks above.
        val extraProtein = mSelectedCustomizations?.firstOrNull { it.modGroupName?.contains("extra") == true }
        val basicProtein = getCurrentPrimaryProtein(proteins)

        // Non-null only when the tapped option has an extra counterpart. Only such rows slide open
        // when added.
        val listOptionToAdd = grillItems?.firstOrNull { it.id == optionItem.correspondingOptionId }

        // Deselecting a protein. If the selected extra is this row's own counterpart, both are
        // removed and the row closes. A different extra is handled by swapping it for its base
        // version.
        if(isSelected) { //removing a selection
            if(extraProtein != null){
                if(extraProtein.id == optionItem.correspondingOptionId){ //removing the corresponding extra for the base protein
                    viewModel.removeSelectedModifierOptionById(optionItem.id, false)
                    viewModel.removeSelectedModifierOptionById(optionItem.correspondingOptionId, false)
                    toggleDoublePricing(false, view, proteins)
                    animateProteinRow(false, itemView)
                } else { //double press from another protein
                    swapExtraForNormalProtein(extraProtein,optionItem,proteins,view)
                }
            }else{
                viewModel.removeSelectedModifierOptionById(optionItem.id, false)
                toggleDoublePricing(false, view, proteins)
                animateProteinRow(false, itemView)
            }
        } else if(optionItem.name == "No Grill Item"){  //if none is selected, remove the currently selected primary protein
            if(basicSelectedProtein != null){
                val index = getProteinRowByName(basicSelectedProtein.name, proteins)
                if(index > -1) {
                    // getChildAt counts only on-screen children, so the list position is shifted
                    // by firstVisiblePosition. For example, index 5 with first visible 3 gives
                    // child 2; it is null when the row is scrolled off.
                    val firstChild:View? = view.getChildAt(index - view.firstVisiblePosition)
                    viewModel.removeSelectedModifierOption(basicSelectedProtein)
                    if(firstChild != null)
                        animateProteinRow(false, firstChild)
                }
            }
            if(extraProtein != null){
                val index = getProteinRowByName(extraProtein.name,proteins)
                if(index > -1) {
                    viewModel.removeSelectedModifierOption(extraProtein)
                }
            }
            viewModel.addSelectedModifierOption(proteins[position])
        }else if(basicSelectedProtein != null && basicSelectedProtein.name == "No Grill Item"){
            val index = getProteinRowByName("No Grill Item",proteins)

            if(index > -1){
                view.getChildAt(index)
            }

            if(listOptionToAdd!= null)
                animateProteinRow(true, itemView)
            viewModel.removeSelectedModifierOption(basicSelectedProtein)
            viewModel.setSelectedProtein(proteins[position])
            toggleDoublePricing(true, view,proteins)
        } else if(basicSelectedProtein != null) {
            // Base and extra are both selected. If the tapped option's counterpart is selected,
            // the base row reopens and that counterpart is removed.
            if(extraProtein != null) {
                if(listOptionToAdd != null) {
                    if(isSelected(listOptionToAdd)){
                        val index = getProteinRowByName(basicSelectedProtein.name, proteins)
                        if(index != -1){
                            val basicListView: View = view.getChildAt(index - view.firstVisiblePosition)
                            animateProteinRow(true, basicListView)
                        }

                        viewModel.removeSelectedModifierOptionById(optionItem.correspondingOptionId, false)
                    }
                }

            } else {
                // Base is selected with no extra. Tapping another row closes the base row and adds
                // the tapped row's counterpart by id as the extra.
                if(listOptionToAdd != null){
                    val index = getProteinRowByName(basicSelectedProtein.name, proteins)
                        if(index != -1){
                            val basicListView: View? = view.getChildAt(index - view.firstVisiblePosition)
                            if(basicListView != null)
                                animateProteinRow(false, basicListView)
                        }
                        if(optionItem.correspondingOptionId != null)
                            viewModel.addSelectedModifierOptionById(optionItem.correspondingOptionId!!)
                }
            }
        } else {
            // Nothing is selected yet, so the tapped option becomes the base protein.
            if(listOptionToAdd != null)
                animateProteinRow(true, itemView)
            viewModel.addSelectedModifierOption(proteins[position])
            toggleDoublePricing(true, view,proteins)
        }

    }

    /**
     * The parameter named ModifierOption is the option that gets added or removed. extraModifier
     * is only used for the selection check and to exclude itself from the extra search.
     */
    private fun addExtraListener(ModifierOption: ModifierOption,
                                 extraModifier: ModifierOption,
                                 itemView: View, position: Int) {
        val optionItem = extraModifier
        val isSelected = isSelected(optionItem)
        val extraCustomization = viewModel.mSelectedCustomizations.value?.firstOrNull {
            it.modGroupName?.contains("extra") == true && it.id != optionItem.id
        }
        val hasExtra = extraCustomization != null
        // A selected option is removed. Otherwise it is added only when no other extra
        // customization is already selected, whichever branch is taken.
        if(isSelected(ModifierOption)){
            viewModel.removeSelectedModifierOptionById(ModifierOption.id, false)
        } else if(isSelected) {
            if(!hasExtra)
                viewModel.addSelectedModifierOptionById(ModifierOption.id)
        }else {
            if(!hasExtra)
                viewModel.addSelectedModifierOptionById(ModifierOption.id)
        }
    }

    /**
     * Used when an existing basket item is being edited (mBasketItem non-null) and the first
     * protein belongs to a group the view model knows. proteins.first() throws on an empty list;
     * buildProteins is only reached with a non-empty one.
     */
    private fun lastItemAdded(proteins: MutableList<ModifierOption>,
                              view: ListView, animate: Boolean){
        if(viewModel.mBasketItem.value != null){
            if(viewModel.findModGroupByChildOption(proteins.first().id) != null){
                // When editing a basket item, restore the open row and double pricing once the rows exist
                view.doOnNextLayout {
                    // Runs after layout so the row for the saved primary protein exists. The row
                    // opens and doubled pricing shows only if an extra is also saved.
                    val index = getCurrentPrimaryProtein(proteins)
                    if(index > -1){
                        val row = view.getChildAt(index)
                        val extra = viewModel.mSelectedCustomizations.value?.firstOrNull { it.modGroupName?.contains("extra") == true }
                        if(row != null && extra != null){
                            animateProteinRow(true, row)
                            toggleDoublePricing(true, view, proteins)
                        }
                    }
                }
            }
        }
    }
    /**
     * Rows that are not laid out are skipped. The base protein and "No Grill Item" always show
     * the regular price.
     */
    fun toggleDoublePricing(isDoubled:Boolean, listView:ListView, proteins: MutableList<ModifierOption>){
        // The base is read from mSelectedProtein, not from the selections list. For example, with
        // isDoubled true and base id 10, row 10 shows item_price and every other row shows
        // item_extra_price.
        val baseProtein = viewModel.mSelectedProtein.value
        for((i,m) in proteins.withIndex()){
            val listItem: View = listView.getChildAt(i - listView.firstVisiblePosition) ?: continue
            val itemPrice:TextView = listItem.findViewById(R.id.item_price)
            val proteinPrice:TextView = listItem.findViewById(R.id.item_extra_price)
            if((baseProtein != null && m.id == baseProtein.id) || m.name == "No Grill Item"){
                itemPrice.visibility = View.VISIBLE
                proteinPrice.visibility = View.GONE
            } else if(isDoubled){
                itemPrice.visibility = View.GONE
                proteinPrice.visibility = View.VISIBLE
            } else {
                itemPrice.visibility = View.VISIBLE
                proteinPrice.visibility = View.GONE
            }
        }
    }
    /**
     * The tapped primary and the selected extra are both removed. The base option whose name
     * matches the extra is added, and its row then opens with doubled pricing.
     */
    fun swapExtraForNormalProtein(extra: ModifierOption, primary: ModifierOption, proteins: MutableList<ModifierOption>, list_view: ListView){
        // getProteinByName throws NoSuchElementException when no protein has the extra's name.
        val basicMod = getProteinByName(extra.name, proteins)
        if(basicMod != null){
            viewModel.removeSelectedModifierOptionById(primary.id, false)
            viewModel.removeSelectedModifierOptionById(extra.id, false)
            viewModel.addSelectedModifierOptionById(basicMod.id)
            val index = getCurrentPrimaryProtein(proteins)
            //Now update view from index
            val listItem: View? = list_view.getChildAt(index - list_view.firstVisiblePosition)
            if(index > -1){
                if(listItem != null)
                    animateProteinRow(true, listItem)
                toggleDoublePricing(true, list_view, proteins)
            }


        }
    }
    /**
     * Returns the first index whose name matches exactly, case included, or -1 when none does.
     */
    fun getProteinRowByName(name: String, proteins: MutableList<ModifierOption>): Int{
        var returnIndex = -1
        for((index,m) in proteins.withIndex()){
            if(m.name == name){
                returnIndex = index
                break;
            }
        }
        return returnIndex
    }
    /**
     * Same exact name match, but returns the option itself and throws when nothing matches.
     */
    fun getProteinByName(name: String, proteins: MutableList<ModifierOption>): ModifierOption{
        var returnMod: ModifierOption? = null
        for((index,m) in proteins.withIndex()){
            if(m.name == name){
                returnMod = proteins[index]
                break;
            }
        }
        return returnMod ?: throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
    /**
     * Uses the same base-protein filter as addItemListener. Returns -1 when no base is selected or
     * its id is not in proteins.
     */
    fun getCurrentPrimaryProtein(proteins: MutableList<ModifierOption>): Int{
        var returnIndex = -1
        val primaryProtein:ModifierOption? = viewModel.mSelectedCustomizations.value?.firstOrNull {
            (it.modGroupName?.toLowerCase()?.contains("extra") == false) && (
                    (it.modGroupName?.toLowerCase()?.contains("protein") == true && it.modGroupName?.toLowerCase()?.contains("size") == false) ||
                            (it.modGroupName?.toLowerCase()?.contains("grill item") == true && it.modGroupName?.toLowerCase()?.contains("size") == false)
                    )
        }
        if(primaryProtein != null){
            for((index,m) in proteins.withIndex()){
                if(m.id == primaryProtein.id){
                    returnIndex = index
                    break;
                }
            }
        }
        return returnIndex
    }

    fun animateProteinRow(open:Boolean, view:View){
        val rowCardWrapper = view.findViewById<CardView>(R.id.row_wrapper)

        // Open slides row_wrapper 72 dp to the left, revealing the space behind it. For example,
        // density 3.0 gives -216 px; closing returns it to 0.
        val widthWithoutCount = (-72 * view.context.resources.displayMetrics.density)
        var objAni:ObjectAnimator
        if(open){
            objAni  = ObjectAnimator.ofFloat( rowCardWrapper,"translationX",widthWithoutCount)
            objAni.duration = 300
            // The interpolator makes the card pull back slightly, then overshoot before settling,
            // over 300 ms.
            objAni.interpolator = AnticipateOvershootInterpolator()
            objAni.start()

        } else {

            objAni = ObjectAnimator.ofFloat(rowCardWrapper,"translationX",0f)
            objAni.duration = 300
            objAni.interpolator = AnticipateOvershootInterpolator()
            objAni.start()
        }
    }

    fun isSelected(option: ModifierOption): Boolean {
        // All selection checks go through the view model, so rows reflect its state rather than
        // the adapter's.
        return viewModel.proteinIsSelected(option)
    }

    fun conditionallyDisable(selections: List<ModifierOption>, proteins:MutableList<ModifierOption> , list_view: ListView) {
        // These group-name matches are case-sensitive. The base test excludes "size"; the extra
        // test only needs "extra" plus "protein" or "grill item".
        val hasBaseProtein = selections.any { (it.modGroupName?.contains("extra") == false) && (
                (it.modGroupName?.contains("protein") == true && it.modGroupName?.contains("size") == false) ||
                        (it.modGroupName?.contains("grill item") == true && it.modGroupName?.contains("size") == false)
                )}
        val hasExtraProtein = selections.any { (it.modGroupName?.contains("extra") == true) && (
                (it.modGroupName?.contains("protein") == true) ||
                        (it.modGroupName?.contains("grill item") == true)
                )}
        // Rows are greyed only when a base protein and an extra are both selected.
        val isDisabled = hasBaseProtein && hasExtraProtein
        if(initialized)
            setDisabledStates(list_view, proteins, isDisabled)
    }

    /**
     * Only rows currently on screen are recoloured; rows that scroll in later are not touched
     * here.
     */
    fun setDisabledStates(list_view: ListView, options: MutableList<ModifierOption>, disabled:Boolean) {
        val ilen = options.size
        val disabledT: Int = list_view.context.getColor(R.color.grey)
        val enabledT: Int = list_view.context.getColor(R.color.black)
        for(i in 0 until ilen){
            val option: View = list_view.getChildAt(i - list_view.firstVisiblePosition) ?: continue
            val it: ModifierOption = options[i]
            if(disabled){
                val isQueSelected = isSelected(it)
                // A row stays black while disabled if it, or its extra counterpart, is selected.
                // Every other visible row turns grey.
                val isCorrSelected = it.correspondingOptionId?.let { it1 -> viewModel.isSelected(it1) } == true
                if(!isQueSelected && !isCorrSelected){
                    option.findViewById<TextView>(R.id.item_title).setTextColor(disabledT)
                    option.findViewById<TextView>(R.id.item_calories).setTextColor(disabledT)
                    option.findViewById<TextView>(R.id.item_price).setTextColor(disabledT)
                    option.findViewById<TextView>(R.id.item_extra_price).setTextColor(disabledT)
                }
            } else {
                // Re-enabling turns every visible row back to black, whatever its selection.
                option.findViewById<TextView>(R.id.item_title).setTextColor(enabledT)
                option.findViewById<TextView>(R.id.item_calories).setTextColor(enabledT)
                option.findViewById<TextView>(R.id.item_price).setTextColor(enabledT)
                option.findViewById<TextView>(R.id.item_extra_price).setTextColor(enabledT)
            }
        }
    }
}
