/*
 * Builds the item-customization screen from a view model shared with the host activity. For each
 * modifier group it adds a header stating the selection rule, plus a list of options. Each list is
 * recorded by group id, and each nested group by the id of its parent option. Observers on the
 * view model's live data start the build, show or hide nested groups, grey out options and update
 * the instructions counter. Taps on standard options are checked against min, max and mandatory
 * limits before selections and mandatory flags change on the view model. Grill-item groups get a
 * separate list whose rows slide open to reveal an extra counterpart.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.MenuModifierGroup
import com.selnonex.piada.data.models.ModifierOption

/**
 * The only view state held here is the two maps and the initialized flag. Selections, mandatory
 * flags and menu data all live in the view model, so rebuilt views read their state back from it.
 */
class CustomizeFragment : Fragment() {
    internal lateinit var viewModel: MenuItemViewModel
    /**
     * Keyed by modifier-group id and filled by buildModifierGroup and buildProteins.
     * buildGroupWrapper checks it so a group that already has a list is not built a second time.
     * The disable-group observer uses it to find the list to recolor.
     */
    private val modLists = HashMap<String, ListView>()
    /**
     * Keyed by parent option id; each entry lists the group layouts to show only while that option
     * is selected. Extra-grill and size groups have no layout, so a null entry is stored for them,
     * and toggleNested skips nulls.
     */
    private val nestedMGs = HashMap<String, MutableList<LinearLayout?>>()
    /**
     * Set after the first build pass. Until then disable-group events are dropped, and the
     * selections observer uses it to build only if the options observer has not built yet.
     */
    private var initialized: Boolean = false

    /**
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so every fragment of that activity gets
        // the same view model instance. This must run before onCreateView, which registers
        // observers on it; a detached fragment throws here.
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(MenuItemViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_customize, container, false)

        // Events are read through getContentIfNotHandled, so each one is consumed once. Only the
        // first map entry is used: its key is a modifier-group id and its value says whether to
        // disable that group's unselected options.
        viewModel.getHandleDisableGroupTrigger().observe(viewLifecycleOwner, Observer {
            val keyValuePair: MutableMap<String, Boolean>? = it.getContentIfNotHandled()
            if(keyValuePair != null && initialized) {
                val keyValuePairKey = keyValuePair.entries.elementAt(0).key
                val keyValuePairValue = keyValuePair.entries.elementAt(0).value
                val targetModGroup = viewModel.findModGroupById(keyValuePairKey)
                // Both the built list and the group model are needed. An unknown id, or a group
                // that never got a list (included ingredients, extra-grill and size groups), is
                // ignored.
                if(modLists[keyValuePairKey] != null && targetModGroup != null) {
                    setDisabledStates(modLists[targetModGroup.id]!!, targetModGroup, keyValuePairValue)
                }
            }
        })

        // Runs the build on every emission. Groups with a list in modLists are skipped by
        // buildGroupWrapper, so a later emission adds only groups not built yet.
        viewModel.mItemOptions.observe(viewLifecycleOwner, Observer {
            buildModifierGroups(view, inflater)
            initialized = true
        })

        // Builds only if this fires before the options observer has built. After that, selection
        // changes do not rebuild; the adapters observe mSelectedCustomizations themselves.
        viewModel.mSelectedCustomizations.observe(viewLifecycleOwner, Observer {
            if (!initialized) {
                buildModifierGroups(view, inflater)
                initialized = true
            }
        })

        // A null value is shown as an empty string, so the counter reads "0 / 40".
        viewModel.mSpecialInstructions.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                setInstructionsCount(view, it)
            } else {
                setInstructionsCount(view, "")
            }
        })

        // Each event carries a parent option id and whether that option is now selected.
        // toggleNested shows or hides the groups nested under it and passes the change to the view
        // model.
        viewModel.getHandleDynamicNestedTrigger().observe(viewLifecycleOwner, Observer {
            val keyValuePair: MutableMap<String, Boolean>? = it.getContentIfNotHandled()
            if (keyValuePair !== null) {
                val keyValuePairKey = keyValuePair.keys.elementAt(0)
                if(keyValuePairKey !== null) {
                    toggleNested(keyValuePair[keyValuePairKey]!!, keyValuePairKey)
                }
            }
        })

        // Hide the Special Instructions wrapper if set on payload.
        if (viewModel.mMenuItemData !== null && viewModel.mMenuItemData.value !== null) {
            // Made visible first, so the wrapper shows unless the menu item's metadata contains
            // the "hide-special-instructions" key. When there is no menu item data, the layout's
            // own visibility is left as it is.
            val instructionsWrapper = view.findViewById<LinearLayout>(R.id.special_instructions_wrapper)
            instructionsWrapper.visibility = View.VISIBLE
            val menuItem = viewModel.mMenuItemData.value!!
            if(menuItem.metadata != null && menuItem.metadata.isNotEmpty()) {
                if(menuItem.metadata.firstOrNull {
                        it.key == "hide-special-instructions"
                    } != null) {
                    instructionsWrapper.visibility = View.GONE
                }

            }
        }

        val instructionsField = view.findViewById<EditText>(R.id.instructions_field)
        val preexistingBasketItem: BasketItem? = viewModel.mBasketItem.value

        // The text is set before the watcher below is attached, so this prefill does not itself
        // call setSpecialInstructions.
        if (preexistingBasketItem != null && preexistingBasketItem.specialinstructions != null) {
            instructionsField.setText(preexistingBasketItem.specialinstructions)
        }

        instructionsField.addTextChangedListener(object : TextWatcher {
            // Pushes the whole field text on every change. The mSpecialInstructions observer then
            // refreshes the length counter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setSpecialInstructions(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        return view
    }

    /**
     * Methods
     */
    fun buildModifierGroups(view: View, inflater: LayoutInflater) {
        val modifierGroups = viewModel.mItemOptions.value
        if (modifierGroups != null && modifierGroups.size > 0) {
            for (modifierGroup in modifierGroups) {
                if(modifierGroup.isGrillItemGroup()) {
                    if (viewModel.mItemProteins.value == null ||  viewModel.mItemProteins.value!!.size == 0) {
                        buildGroupWrapper(view, inflater, modifierGroup)
                    }
                } else {
                    buildGroupWrapper(view, inflater, modifierGroup)
                }
            }
        }
    }

    fun buildGroupWrapper(view: View, inflater: LayoutInflater, modifierGroup: MenuModifierGroup) {
        // Lower-cased only to compare against "included ingredients"; the header shows the
        // description unchanged.
        val menuItemDescription = modifierGroup.description.lowercase()
        val context: Context = view.getContext()
        val scale = context.getResources().getDisplayMetrics().density
        // Converts 16dp to pixels for the header's top padding, e.g. a density of 2.0 gives 32px.
        val dpAsPixels = (16 * scale).toInt()

         // Extra-grill and size groups get no layout of their own. If nested, they leave a null
         // placeholder under their parent option id so the parent's entry exists in nestedMGs.
         if (modifierGroup.isExtraGrillItemGroup() || modifierGroup.isSizeGroup()) {

            // Exclude non-nested extra modifiers
            // Exclude Sizes

            if (modifierGroup.parentOption != null) {
                if (nestedMGs[modifierGroup.parentOption.id] != null) {
                    nestedMGs[modifierGroup.parentOption.id]!!.add(null)
                } else {
                    nestedMGs[modifierGroup.parentOption.id] = mutableListOf(null)
                }
            }

        }
        else if(menuItemDescription != "included ingredients" && modLists[modifierGroup.id] == null) {
            val group = LinearLayout(context)
            val wrapperParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            group.layoutParams = wrapperParams
            group.orientation = LinearLayout.VERTICAL

            // group header
            val groupHeaderTable = TableLayout(context)
            groupHeaderTable.layoutParams = wrapperParams
            groupHeaderTable.setColumnStretchable(1, true)
            groupHeaderTable.setColumnShrinkable(0, true)
            groupHeaderTable.setPadding(0, dpAsPixels, 0, 0)
            val groupHeader = inflater.inflate(R.layout.partial_customize_item_group_header, groupHeaderTable, false)
            val groupTitle = groupHeader.findViewById<TextView>(R.id.group_title)
            val groupRequirements = groupHeader.findViewById<TextView>(R.id.group_requirements)
            groupTitle.text = modifierGroup.description

            // Builds the requirement text. Min 1 with max 3 gives "Choose 1 to 3". Min null or 0
            // with max 2 gives "Choose up to 2". Only min 2 gives "Choose 2". With neither set,
            // mandatory true gives "Choose 1", and anything else gives an empty label.
            if (modifierGroup.maxselects !== null) {
                if (modifierGroup.minselects !== null && modifierGroup.minselects > 0) {
                    groupRequirements.text =
                        "Choose " + modifierGroup.minselects + " to " + modifierGroup.maxselects
                } else {
                    groupRequirements.text =
                        "Choose up to " + modifierGroup.maxselects
                }
            } else if (modifierGroup.minselects !== null) {
                groupRequirements.text = "Choose " + modifierGroup.minselects
            } else {
                if (modifierGroup.mandatory !== null && modifierGroup.mandatory == true) {
                    groupRequirements.text = "Choose 1"
                } else {
                    groupRequirements.text = ""
                }
            }

            groupHeaderTable.addView(groupHeader)
            group.addView(
                groupHeaderTable,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            // The section holds only its header at this point. buildModifierGroup or buildProteins
            // later appends the option list to the same group layout.
            view.findViewById<LinearLayout>(R.id.modifier_groups).addView(
                group,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            // A nested group is registered under its parent option so toggleNested can show or
            // hide it later. Its initial visibility depends on whether the parent option is
            // already among the selected customizations.
            if (modifierGroup.parentOption != null) {
                if (nestedMGs[modifierGroup.parentOption.id] != null) {
                    nestedMGs[modifierGroup.parentOption.id]!!.add(group)
                } else {
                    nestedMGs[modifierGroup.parentOption.id] = mutableListOf(group)
                }

                // Handle if state set to hidden
                // or if preselected includes id
                // if nested and selected, mark mandatory if normally mandatory

                val optionGroupOptions = viewModel.mSelectedCustomizations.value

                if(optionGroupOptions != null) {
                    val parentOptionExclaim = optionGroupOptions.firstOrNull { it.id == modifierGroup.parentOption.id}

                    if(parentOptionExclaim != null) {
                        group.visibility = View.VISIBLE

                        // A group joins the mandatory check when mandatory or minselects is
                        // non-null, even if false or 0. A hidden nested group is taken out of the
                        // check, so its requirement does not apply while its parent option is
                        // unselected.
                        if (modifierGroup.mandatory != null || modifierGroup.minselects != null) {
                            viewModel.toggleMandatoryOptionGroup(modifierGroup.id, true)
                        }
                    } else {
                        group.visibility = View.GONE

                        // remove mandatory groups
                        if (modifierGroup.mandatory != null || modifierGroup.minselects != null) {
                            viewModel.toggleMandatoryOptionGroup(modifierGroup.id, false)
                        }
                    }

                } else {
                    group.visibility = View.GONE

                    // remove mandatory groups
                    if (modifierGroup.mandatory != null || modifierGroup.minselects != null) {
                        viewModel.toggleMandatoryOptionGroup(modifierGroup.id, false)
                    }
                }
            }

             // Uses the same proteins check as buildModifierGroups. Grill-item groups get the
             // sliding protein list; every other group gets the standard option list with its own
             // click rules.
             if(modifierGroup.isGrillItemGroup()) {
                 if (viewModel.mItemProteins.value == null ||  viewModel.mItemProteins.value!!.size == 0) {
                     buildProteins(group, modifierGroup)
                 }
             } else {
                 buildModifierGroup(group, modifierGroup)
             }

        }
    }

    /**
     * The click position indexes modifierGroup.options directly, matching the adapter built from
     * that same list in buildModifierGroup. The branches run in order: deselect a selected option,
     * then apply the max limit, then the single-choice rule for mandatory groups, then free
     * selection.
     */
    fun buildListeners(list_view: ListView, modifierGroup: MenuModifierGroup) {
        list_view.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ ->
            // Check helpers
            val option: ModifierOption = modifierGroup.options!![position]
            val selected: Boolean = isSelected(option)
            val nested: Boolean = option.optiongroups !== null

            // Values for logic
            var minselects = modifierGroup.minselects
            val maxselects = modifierGroup.maxselects
            val mandatory = modifierGroup.mandatory
            if (minselects == null)
                minselects = 0
            // Counted before this click changes anything. The selected branch lowers it to the
            // count after removal.
            var selectedInGroup =
                viewModel.countSelectedOptionsInModifierGroup(modifierGroup, null)
            // Count of the group once the clicked option has been added
            val selectedAfterAdding = selectedInGroup + 1

            // Deselecting always clears the flag of a mandatory group. Otherwise the flag is
            // cleared only when the count drops below minselects; e.g. min 2 with two selected
            // leaves 1 after removal, so the requirement is unmet again.
            if (selected) {
                // Option already selected, remove and update mandatory
                selectedInGroup--
                viewModel.removeSelectedModifierOption(option)
                if (mandatory == true) {
                    viewModel.setMandatoryOption(modifierGroup.id, false)
                } else if (minselects > 0 && selectedInGroup < minselects) {
                    viewModel.setMandatoryOption(modifierGroup.id, false)
                }
                if (nested) {
                    toggleNested(
                        false,
                        option.id
                    )
                }
            } else if (maxselects !== null) {
                // Has a Max Selection Limit
                if (selectedInGroup < maxselects) {
                    viewModel.addSelectedModifierOption(option)
                    if (minselects > 0 && selectedAfterAdding >= minselects) {
                        viewModel.setMandatoryOption(modifierGroup.id, true)
                    }
                    if (nested) {
                        toggleNested(
                            true,
                            option.id
                        )
                    }
                } else {
                    popErrorMessage(
                        v,
                        "You may only select up to " + maxselects + " choices.",
                        true
                    )
                }
            } else if (mandatory == true) {
                // Has no Max Selection Limit
                // But is Mandatory, so can only select One
                if (selectedInGroup == 0) {
                    viewModel.addSelectedModifierOption(option)
                    viewModel.setMandatoryOption(modifierGroup.id, true)
                    if (nested) {
                        toggleNested(
                            true,
                            option.id
                        )
                    }
                } else {
                    popErrorMessage(v, "You may only select one choice.", true)
                }
            } else {
                // Has no Max Limit
                // Is has no Necessary Selection Requirement
                // Can Select as much as user wants
                viewModel.addSelectedModifierOption(option)
                if (minselects > 0 && selectedAfterAdding >= minselects) {
                    viewModel.setMandatoryOption(modifierGroup.id, true)
                }
                if (nested) {
                    toggleNested(
                        true,
                        option.id
                    )
                }
            }
        }
    }

    /**
     * Shows or hides every group layout registered under the option id, skipping null
     * placeholders. The view model is notified through setNestedSelections even when no layouts
     * are registered for that id.
     */
    fun toggleNested(parentSelected: Boolean, id: String) {
        val relatedNested = nestedMGs[id]
        if(relatedNested != null) {
            relatedNested.forEach { nestedMG ->
                if(nestedMG != null) {
                    if (parentSelected) {
                        nestedMG.visibility = View.VISIBLE
                    } else {
                        nestedMG.visibility = View.GONE
                    }
                }
            }
        }

        viewModel.setNestedSelections(parentSelected, id)
    }

    /**
     * Grill and extra-grill groups are left unchanged. Row i is taken as the list's i-th attached
     * child, and a null child, such as a row not laid out yet, is skipped. Disabling greys out
     * only unselected options; enabling resets every row to black.
     */
    fun setDisabledStates(list_view: ListView, modifierGroup: MenuModifierGroup, disabled: Boolean) {
        if(!modifierGroup.isExtraGrillItemGroup() && !modifierGroup.isGrillItemGroup()) {
            val options: List<ModifierOption> = modifierGroup.options!!
            val optionsLength = options.size

            val disabledColor = list_view.context.getColor(R.color.grey)
            val initalColor = list_view.context.getColor(R.color.black)

            for (i in 0 until optionsLength) {
                val childView = list_view.getChildAt(i)

                if (childView != null) {

                    // Grey out unselected items when disabled
                    if (disabled) {
                        if (!isSelected(modifierGroup.options!![i])) {
                            childView.findViewById<TextView>(R.id.item_title).setTextColor(disabledColor)
                            childView.findViewById<TextView>(R.id.item_calories).setTextColor(disabledColor)
                            childView.findViewById<TextView>(R.id.item_price).setTextColor(disabledColor)
                        }
                    } else {
                        // Reset color
                        childView.findViewById<TextView>(R.id.item_title).setTextColor(initalColor)
                        childView.findViewById<TextView>(R.id.item_calories).setTextColor(initalColor)
                        childView.findViewById<TextView>(R.id.item_price).setTextColor(initalColor)
                    }
                }
            }
        }

    }

     /**
      * Called back by the option adapter. When an existing basket item is being edited, it
      * attaches a LastItemAddedLayoutListener to the group's list on each call.
      */
     private fun buildModifierGroupLastItemAdded(fragment: CustomizeFragment, view: ListView, group: MenuModifierGroup, isModifierGroupNestedVisible: Boolean): Unit {
        if(viewModel.mBasketItem.value != null) {
            view.addOnLayoutChangeListener(LastItemAddedLayoutListener(fragment, group))
        }
    }

    /**
     * Creates the standard option list for a group. The adapter receives a snapshot of the current
     * selections, plus the live selections and lifecycle owner so it can follow later changes.
     */
    fun buildModifierGroup(view: View, modifierGroup: MenuModifierGroup) {
        // SETUP
        val context = view.context

        val wrapperParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val scale = context.resources.displayMetrics.density
        val list_view = ListView(context)
        list_view.layoutParams = wrapperParams
        list_view.setPadding(0, 0,  0, 0)
        val optionsList = modifierGroup.options!!
        val includedIngredientsMap = viewModel.mIncludedIngredientsMap.value
        val optionsSelectedList = viewModel.mSelectedCustomizations.value
        val adapter = CustomizeItemListAdapter(
            context,
            optionsList,
            includedIngredientsMap,
            optionsSelectedList,
            viewModel.mSelectedCustomizations,
            viewLifecycleOwner,
            { isVisible: Boolean -> buildModifierGroupLastItemAdded(this, list_view, modifierGroup, isVisible) }
        )
        val divider: Drawable? = context.getDrawable(R.drawable.option_divider_inset)
        with(list_view) {
            this.adapter = adapter
            this.divider = divider
            // The divider is 1dp in pixels, e.g. a density of 3.0 gives 3px.
            dividerHeight = (1 * scale).toInt()
            setSelector(R.color.transparentGrayClear)
        }


        (view as LinearLayout).addView(
            list_view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Clicks are wired here, and the list is registered so disable-group events can find it.
        // The layout listener on the section is given the list.
        buildListeners(list_view, modifierGroup)
        modLists[modifierGroup.id] = list_view
        view.addOnLayoutChangeListener(
            ModifierGroupLayoutListener(
                list_view
            )
        )
    }

    /**
     * Builds the protein list for a grill-item group. Click handling comes through the adapter
     * callbacks rather than buildListeners. Every extra-grill group in mItemOptions is flattened
     * into one list for the adapter; e.g. two extra groups with 2 and 3 options give 5 extras.
     */
    fun buildProteins(view: View, modifierGroup: MenuModifierGroup) {
        // SETUP
        val context = view.context

        val wrapperParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val scale = context.resources.displayMetrics.density
        val list_view = ListView(context)
        list_view.layoutParams = wrapperParams
        list_view.setPadding(0, 0, 0, 0)
        val allMenuItemOptions = viewModel.mItemOptions.value
        val proteins = modifierGroup.options!!

        val proteinsExtras = allMenuItemOptions?.filter { modifierGroup ->
            modifierGroup.isExtraGrillItemGroup()
        }

        val proteinsExtrasList = ArrayList<ModifierOption>()

        if (proteinsExtras != null) {
            for (proteinsExtra in proteinsExtras) {
                if (proteinsExtra.options != null) {
                    for (proteinExtra in proteinsExtra.options) {
                        proteinsExtrasList.add(proteinExtra)
                    }
                }
            }
        }

        val selectedOptions = viewModel.mSelectedCustomizations.value
        val selectedExtra = selectedOptions?.firstOrNull() { modifierOption ->
            modifierOption.modGroupName?.contains("extra") == true
        }

        // The adapter calls the first callback for a row tap, the second for a tap on a row's
        // extra, and the third for the last-item behavior.
        val adapter = ProteinItemListAdapter(
            requireContext(),
            proteins,
            proteinsExtrasList,
            viewModel.mIncludedIngredientsMap.value,
            viewModel.mSelectedCustomizations.value,
            viewModel.mSelectedCustomizations,
            viewLifecycleOwner,
            { item: ModifierOption, itemView: View, position: Int ->
                buildProteinsAddItemListener(this, proteins, proteinsExtrasList, list_view, item, itemView, position)
            },
            { extra: ModifierOption, item: ModifierOption, itemView: View, position: Int ->
                buildProteinsAddExtraListener(this, extra, item, itemView, position)
            },
            { isHidden: Boolean -> buildProteinsLastItemAdded(this, modifierGroup, list_view, isHidden) }
        )
        val divider: Drawable? = context.getDrawable(R.drawable.option_divider_inset)
        with(list_view) {
            this.adapter = adapter
            this.divider = divider
            dividerHeight = (1 * scale).toInt()
            setSelector(R.color.transparentGrayClear)
        }


        (view as LinearLayout).addView(
            list_view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Registered like the standard lists. setDisabledStates leaves grill groups unchanged, so
        // disable events do not recolor this list.
        modLists[modifierGroup.id] = list_view
        view.addOnLayoutChangeListener(
            ProteinsLayoutListener(
                list_view
            )
        )
    }

    /**
     * Handles a tap on protein row i. The current primary and extra selections are found by their
     * group type on the selected options. The clicked option's extra is the entry in
     * proteinsExtras whose id equals its correspondingOptionId.
     */
    private fun buildProteinsAddItemListener(fragment: CustomizeFragment, proteins: List<ModifierOption>, proteinsExtras: List<ModifierOption>?, list_view: ListView, option: ModifierOption, view: View, i: Int): Unit {
        val wasSelected = isSelected(proteins[i])
        val selectedCustomizations = viewModel.mSelectedCustomizations.value

        // Determine the current primary protein selection.
        val primaryProteinSelection = selectedCustomizations?.firstOrNull() {
            it.isGrillItemGroup()
        }

        // Determine the current protein extra selection.
        val extraProteinSelection = selectedCustomizations?.firstOrNull() {
            it.isExtraGrillItemGroup()
        }

        // Determine if the current protein has an extra protein counterpart.
        val existingExtraDetails = proteinsExtras?.firstOrNull {
            it.id == option.correspondingOptionId
        }


        // Deselecting: if the selected extra belongs to this protein, both are removed and the row
        // closes. Any other selected extra goes through swapExtraForNormalProtein. With no extra
        // selected, only the protein is removed.
        if (wasSelected) {
            if (extraProteinSelection != null) {
                if (extraProteinSelection.id == option.correspondingOptionId) {
                    viewModel.removeSelectedModifierOptionById(option.id, false)
                    viewModel.removeSelectedModifierOptionById(option.correspondingOptionId, false)
                    fragment.animateProteinRow(false, view)
                } else {
                    swapExtraForNormalProtein(extraProteinSelection, option, proteins, list_view)
                }
            } else {
                viewModel.removeSelectedModifierOptionById(option.id, false)
                fragment.animateProteinRow(false, view)
            }
        } else {
            // Choosing "No Grill Item" removes the current primary, closing its row when its name
            // is found in proteins. It also removes a selected extra whose name matches a protein
            // row, then selects the clicked row.
            if (option.name == "No Grill Item") {
                // Remove selected protein
                // Remove extra protein if foundProtein extra
                // Then toggle selected option

                if (primaryProteinSelection != null) {
                    val primaryProteinNameIndex = getProteinRowByName(primaryProteinSelection.name, proteins)
                    if(primaryProteinNameIndex > -1) {
                        val childRow: View = list_view.getChildAt(primaryProteinNameIndex)
                        viewModel.removeSelectedModifierOption(primaryProteinSelection)
                        fragment.animateProteinRow(false, childRow)
                    }
                }

                // Remove extra ingredient
                if (extraProteinSelection != null) {
                    val extraProteinNameIndex = getProteinRowByName(extraProteinSelection.name, proteins)
                    if(extraProteinNameIndex > -1) {
                        viewModel.removeSelectedModifierOption(extraProteinSelection)
                    }
                }

                viewModel.addSelectedModifierOption(proteins[i])
            } else if (primaryProteinSelection != null && primaryProteinSelection.name == "No Grill Item") {
                val noGrillItemProteinNameIndex = getProteinRowByName("No Grill Item", proteins)
                if (noGrillItemProteinNameIndex > -1) {
                    val childRow: View = list_view.getChildAt(noGrillItemProteinNameIndex)
                }

                if (existingExtraDetails != null) {
                    fragment.animateProteinRow(true, view)
                }

                viewModel.removeSelectedModifierOption(primaryProteinSelection)
                viewModel.setSelectedProtein(proteins[i])
            } else {
                // Check if extra
                if (primaryProteinSelection != null) {
                    if (extraProteinSelection != null) {
                        // Elk Tenders => Regular Elk Tenders
                        if (existingExtraDetails != null && isSelected(existingExtraDetails)) {
                            // getChildAt counts only attached rows, so the data index is shifted
                            // by the first visible position. For example, row 5 with row 3 first
                            // on screen is child 2.
                            val targetIndex = getProteinRowByName(primaryProteinSelection.name, proteins)

                            if (targetIndex != -1) {
                                val realIndex = targetIndex - list_view.firstVisiblePosition
                                val childRow: View = list_view.getChildAt(realIndex)
                                fragment.animateProteinRow(true, childRow)
                            }
                            // Here the clicked option's extra is already selected. The primary's
                            // row opens and that extra, found by correspondingOptionId, is
                            // removed.
                            viewModel.removeSelectedModifierOptionById(
                                option.correspondingOptionId,
                                false
                            )
                        }
                    } else {
                        // Toggle Protein off of currently selected
                        // Set target protein
                        if (existingExtraDetails != null) {

                            // With a primary but no extra selected, and the clicked protein having
                            // an extra, the primary's row closes. The clicked protein's
                            // corresponding extra is then added by id; the clicked option itself
                            // is not added in this branch.
                            val targetIndex = getProteinRowByName(primaryProteinSelection.name, proteins)
                            if (targetIndex != -1) {
                                val realIndex = targetIndex - list_view.firstVisiblePosition
                                val childRow: View = list_view.getChildAt(realIndex)
                                fragment.animateProteinRow(false, childRow)
                            }

                            if (option.correspondingOptionId != null) {
                                viewModel.addSelectedModifierOptionById(option.correspondingOptionId!!)
                            }
                        }
                    }
                } else {
                    // Toggle protein on
                    // Check if has extra
                    if (existingExtraDetails != null) {

                        // Toggle UI
                        // "doesn't hurt to animate, but still want to toggle UI even if the view is offscreen"
                        fragment.animateProteinRow(true, view)
                    }
                    // With no primary selected, the protein is added, and its row opens first when
                    // it has an extra counterpart.
                    viewModel.addSelectedModifierOption(proteins[i])
                }
            }

        }

    }

    /**
     * Handles a tap on a row's extra. If that extra is already selected, it is removed. Otherwise
     * it is added only when no other selected option belongs to a group whose name contains
     * "extra"; the clicked protein's own selection does not change that outcome.
     */
    private fun buildProteinsAddExtraListener(fragment: CustomizeFragment, proteinExtra: ModifierOption, proteinClicked: ModifierOption, view: View, i: Int): Unit {
        val viewModel = fragment.viewModel
        val wasSelected = isSelected(proteinClicked)
        val swappedFrom = viewModel.mSelectedCustomizations.value?.firstOrNull() {
            (it.modGroupName?.contains("extra")) == true && it.id != proteinClicked.id
        } != null
        if (isSelected(proteinExtra)) {
            viewModel.removeSelectedModifierOptionById(proteinExtra.id, false)
        } else {
            if (wasSelected) {
                if (!swappedFrom) {
                    // "Add extra to selected options"
                    viewModel.addSelectedModifierOptionById(proteinExtra.id)
                }
            } else {
                if(!swappedFrom) {
                    viewModel.addSelectedModifierOptionById(proteinExtra.id)
                }

            }
        }
    }

    /**
     * Adds a ProteinsLastItemAddedLayoutListener only when an existing basket item is being edited
     * and a target group is given.
     */
    private fun buildProteinsLastItemAdded(fragment: CustomizeFragment, modifierGroupToScrollTo: MenuModifierGroup?, list_view: ListView, isHidden: Boolean) {
        if(viewModel.mBasketItem.value != null && modifierGroupToScrollTo != null) {
            list_view.addOnLayoutChangeListener(ProteinsLastItemAddedLayoutListener(fragment, modifierGroupToScrollTo))
        }
    }


    /**
     * Replaces the selected primary and its extra with the protein whose name equals the extra's
     * name. Nothing changes when no protein has that name. After the swap, the row of whichever
     * primary is then selected slides open, if it is found in proteins.
     */
    fun swapExtraForNormalProtein(extra: ModifierOption, primary: ModifierOption, proteins: List<ModifierOption>, list_view: ListView) {
        val targetProtein = getProteinByName(extra.name, proteins)
        if(targetProtein != null) {
            // Swap the selected items
            viewModel.removeSelectedModifierOptionById(primary.id, false)
            viewModel.removeSelectedModifierOptionById(extra.id, false)
            viewModel.addSelectedModifierOptionById(targetProtein.id)

            // Get the index of the old primary protein
            val oldPrimaryProteinIndex: Int = getCurrentPrimaryProtein(proteins)

            // Get the success/failure of finding the index and animate if it's there
            val isOldPrimaryProteinIndexFound = oldPrimaryProteinIndex > -1

            val oldProteinRow = list_view.getChildAt(oldPrimaryProteinIndex)

            if(isOldPrimaryProteinIndexFound) {
                animateProteinRow(true, oldProteinRow)
            }
        }
    }

    /**
     * Returns -1 when no protein has that exact name; callers check for it before using the index.
     */
    fun getProteinRowByName(name: String, proteins: List<ModifierOption>): Int {
        val rowIndex = proteins.indexOfFirst { it.name == name }

        return rowIndex
    }

    fun getProteinByName(name: String, proteins: List<ModifierOption>): ModifierOption? {
        val proteinFound: ModifierOption? = proteins.firstOrNull {
            it.name == name
        }

        return proteinFound
    }

    /**
     * Finds the first selected option whose lower-cased group name contains "protein" or "grill
     * item" but neither "size" nor "extra". For example, "Grill Item" matches and "Extra Grill
     * Item" does not. Returns that option's index in proteins by id, or -1 if none is selected or
     * found.
     */
    fun getCurrentPrimaryProtein(proteins: List<ModifierOption>): Int {
        val proteinGroup = viewModel.mSelectedCustomizations.value?.firstOrNull() { modifierOption ->
            val modifierGroupName = modifierOption.modGroupName?.lowercase()

            if(modifierGroupName == null) return@firstOrNull false

            val proteinMatch = modifierGroupName.contains("protein") && !modifierGroupName.contains("size")
            val grillMatch = modifierGroupName.contains("grill item") && !modifierGroupName.contains("size")
            val extraMatch = !modifierGroupName.contains("extra")

            extraMatch && (proteinMatch || grillMatch)
        } ?: return -1

        val currentProteinIndex: Int = proteins.indexOfFirst { it.id == proteinGroup.id }

        return currentProteinIndex

    }

    /**
     * Selection is decided by the view model by option id, not by the option object passed in.
     */
    fun isSelected(option: ModifierOption): Boolean {
        return viewModel.isSelected(option.id)
    }

    /**
     * Slides the row's card 72dp left to open it, or back to 0 to close it; e.g. a density of 2.5
     * gives -180px. Both directions take 300ms with an anticipate-overshoot motion.
     */
    fun animateProteinRow(open: Boolean, proteinRowElement: View): Unit {
        val target = proteinRowElement.findViewById<CardView>(R.id.row_wrapper) as CardView
        val layoutParams = target.layoutParams
        val xDisplacementMax = -72 * proteinRowElement.context.resources.displayMetrics.density

        if (open) {
            // Open the view
            val animator = ObjectAnimator.ofFloat(target, "translationX", xDisplacementMax)
            animator.duration = 300
            animator.interpolator = AnticipateOvershootInterpolator()
            animator.start()
        } else {
            // Close the view
            val animator = ObjectAnimator.ofFloat(target, "translationX", 0f)
            animator.duration = 300
            animator.interpolator = AnticipateOvershootInterpolator()
            animator.start()
        }
    }


    fun setInstructionsCount(view: View, instructions: String) {
        val instructionsCount =
            view.findViewById<TextView>(R.id.instructions_length)
        // Shows the current length against a fixed 40, e.g. 12 characters gives "12 / 40". Only
        // the count is displayed here; the field length is not limited.
        instructionsCount.text = instructions.length.toString() + " / 40"
    }

    /**
     * Shows a long snackbar with white text on a red background for errors or a green one
     * otherwise. The callers in this class all pass true.
     */
    fun popErrorMessage(view: View, message: String, error: Boolean) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

        if (error) {
            snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
        } else {
            snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }
        snackbar.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        snackbar.show()
    }
}
