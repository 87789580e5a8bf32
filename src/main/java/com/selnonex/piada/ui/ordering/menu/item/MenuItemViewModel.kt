/*
 * Holds the editing state for one menu item while the customer picks its size, protein, toppings
 * and quantity, either as a new order line or as an edit of an existing basket item. setItemFromId
 * resets the state and fetches the item into mMenuItemData. setItem then calls setItemOptions,
 * which walks the item's modifier groups depth first through recursivelyAddGroup. That walk fills
 * mItemOptions with every group, fills mIngredientsList with every option keyed by id, links
 * sizes, grill items and included ingredients, and selects defaults or the basket's saved choices.
 * Later selection changes go through addSelectedModifierOption and the remove methods, which
 * update mSelectedCustomizations and then recompute group disabled state, requirement status and
 * price. One-shot signals to the screen are wrapped in Event.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.MenuModifierGroup
import com.selnonex.piada.data.models.ModifierOption
import com.selnonex.piada.helpers.Event

/**
 * The class needs an Application because it reads the application context to obtain the shared
 * data provider.
 */
class MenuItemViewModel(application: Application) : AndroidViewModel(application) {
    private val context = getApplication<Application>().applicationContext
    private var dataProviderS = DataProviderSingleton.getInstance(context)
    var mMenuItemData = MutableLiveData<MenuItem>()
    var itemQuantity = MutableLiveData<Int>()
    var mSelectedProtein = MutableLiveData<ModifierOption?>()
    var mSelectedExtra = MutableLiveData<ModifierOption?>()
    var mSelectedCustomizations = MutableLiveData<MutableList<ModifierOption>>()
    var mSpecialInstructions = MutableLiveData<String>()
    var itemCost = MutableLiveData<Double>()
    var bagQuantity = MutableLiveData<Int>()
    var itemAdded = MutableLiveData<Boolean>()
    var mBasketItem = MutableLiveData<BasketItem?>()
    /**
     * Set to Event(true) once the option tree is built and any basket choices are applied. It is
     * reset to Event(false) on every reset.
     */
    private val mItemSet = MutableLiveData<Event<Boolean>>()
    var mItemSizes = MutableLiveData<MutableList<ModifierOption>>()
    var mItemProteins = MutableLiveData<MutableList<ModifierOption>>()
    var mSwappableProteins = MutableLiveData<MutableList<ModifierOption>>()
    var mSwappableExtras = MutableLiveData<MutableList<ModifierOption>>()
    var mSizedItemProteins = MutableLiveData<MutableList<ModifierOption>>()
    /**
     * Maps an extra name to its option. setSelectedExtraByName reads this map, and resetData
     * empties it.
     */
    var mExtraProteinMap = MutableLiveData<HashMap<String, ModifierOption?>>()
    var mItemOptions = MutableLiveData<MutableList<MenuModifierGroup>>()
    var mSelectedSize = MutableLiveData<ModifierOption?>()
    /**
     * Maps a topping option id to the id of its matching "No ..." option in the
     * included-ingredients group. isSelected and the add and remove methods use it to flip between
     * the topping and its exclusion.
     */
    var mIncludedIngredientsMap = MutableLiveData<HashMap<String, String?>?>()
    /**
     * resetData replaces this holder with a new instance instead of clearing its value, so any
     * observer attached to the old holder stops receiving updates.
     */
    var mFlatModGroups = MutableLiveData<MutableList<MenuModifierGroup?>?>()
    private val mTabsReady = MutableLiveData<Event<Boolean>>()
    /**
     * Each event carries a single-entry map from an option id to the checked state the screen
     * should show for that nested option.
     */
    private val mHandleDynamicNestedTrigger =  MutableLiveData<Event<HashMap<String, Boolean>>>()
    /**
     * Each event carries a single-entry map from a group id to the flag computed by
     * determineDisabledStateOfGroup.
     */
    private val mHandleDisableGroupTrigger =  MutableLiveData<Event<HashMap<String, Boolean>>>()
    private val mErrorResponse =  MutableLiveData<Event<String?>>()
    private val mRequirementsMet = MutableLiveData<Event<Boolean>>()

    fun getRequirementsMet(): LiveData<Event<Boolean>> {
        return mRequirementsMet
    }

    fun getTabsReady(): LiveData<Event<Boolean>> {
        return mTabsReady
    }

    fun getItemSet(): LiveData<Event<Boolean>> {
        return mItemSet
    }

    fun getHandleDynamicNestedTrigger(): LiveData<Event<HashMap<String, Boolean>>> {
        return mHandleDynamicNestedTrigger
    }

    fun getHandleDisableGroupTrigger(): LiveData<Event<HashMap<String, Boolean>>> {
        return mHandleDisableGroupTrigger
    }
    fun getErrorResponse(): LiveData<Event<String?>> {
        return mErrorResponse
    }

    /**
     * Group id to satisfied flag. setItemOptions starts it as an empty map.
     * toggleMandatoryOptionGroup adds and removes keys, and setMandatoryOption only updates keys
     * that are already present.
     */
    var mRequiredOptionsSelected: MutableLiveData<HashMap<String, Boolean>> = MutableLiveData<HashMap<String, Boolean>>()
    var mRequiredOptionsInt = MutableLiveData<Int>()
    /**
     * Flat lookup of every registered option at every nesting depth, keyed by option id. If an id
     * is registered again, the later entry replaces the earlier one.
     */
    var mIngredientsList = MutableLiveData<HashMap<String?, ModifierOption?>>()

    /**
     * Lists are cleared in place, so the same list instances stay in their LiveData, while the
     * maps get fresh empty instances. mIncludedIngredientsMap must be non-null here because
     * addSelectedModifierOption and removeSelectedModifierOption dereference it with !!.
     */
    fun resetData() {
        mMenuItemData.value = null
        itemQuantity.value = 1
        itemAdded.value = false
        mItemSet.value = Event(false)
        mTabsReady.value = Event(false)
        mBasketItem.value = null
        mSelectedCustomizations.value?.clear()
        mItemOptions.value?.clear()
        mSelectedProtein.value = null
        mSelectedExtra.value = null
        mSelectedSize.value = null
        mSpecialInstructions.value = null
        mItemProteins.value?.clear()
        mSwappableProteins.value?.clear()
        mSwappableExtras.value?.clear()
        mSizedItemProteins.value?.clear()
        mItemSizes.value?.clear()
        mExtraProteinMap.value = hashMapOf()
        mIncludedIngredientsMap.value = hashMapOf()
        mFlatModGroups = MutableLiveData<MutableList<MenuModifierGroup?>?>()
    }

    /**
     * Resetting first keeps choices from a previously shown item out of the new one. The fetched
     * item reaches mMenuItemData through postValue, so it is available only after the callback has
     * run and the posted value has been applied.
     */
    fun setItemFromId(id: String, basketItem: BasketItem?) {
        resetData()
        mBasketItem.value = basketItem

        dataProviderS.getMenuItemById(id, onComplete = { item -> mMenuItemData.postValue(item) })
    }

    /**
     * The argument only gates the call. setItemOptions reads the item from mMenuItemData, so that
     * value must already hold the fetched item.
     */
    fun setItem(item: MenuItem?) {
        if (item != null) {
            setItemOptions()
        }
    }

    /**
     * Stamps each option's modGroupName with groupName, which mutates the shared model objects,
     * and indexes the options by id. The first call creates the map and sets it on the LiveData.
     * Later calls add to that same map without reassigning it, so observers are not notified of
     * the additions.
     */
    fun addGroupOptionsToList(
        options: List<ModifierOption>,
        groupName: String
    ) {
        if (mIngredientsList.value != null) {
            val list = mIngredientsList.value
            options.forEach {
                it.modGroupName = groupName
                list?.set(it.id, it)
                if (it.optiongroups != null) {
                    it.optiongroups!!.size
                }
            }
        } else {
            val list = hashMapOf<String?, ModifierOption?>()
            options.forEach {
                it.modGroupName = groupName
                list[it.id] = it
            }
            mIngredientsList.value = list
        }
    }

    /**
     * Used for a top-level grill-item group. For a new item every default option goes through
     * setSelectedProtein, which replaces the current protein each time, so when several options
     * are defaults the last one in the list stays selected.
     */
    fun mapProteins(mg: MenuModifierGroup) {
        mItemProteins.value = mg.options!!.toMutableList()
        addGroupOptionsToList(mg.options!!, mg.description!!.lowercase())
        if (mBasketItem.value == null) {
            mg.options?.forEach {
                if (it.isdefault == true) {
                    setSelectedProtein(it)
                }
            }
        }
    }

    /**
     * Sorts sizes by cost, highest first, and treats the first entry as the default size. For
     * example, Regular at 0.0 and Large at 2.0 sort to Large, Regular, so Large is selected and
     * its first nested group supplies mItemProteins and mSizedItemProteins.
     */
    fun mapSizes(mg: MenuModifierGroup) {
        var list = mg.options?.toMutableList()
        val proteinMap = hashMapOf<String, MutableList<ModifierOption>>()
        var size: ModifierOption? = null
        // The !! throws if the group has no options, so a size group is expected to carry an
        // option list.
        list = list!!.sortedByDescending { it.cost }.toMutableList()
        if (list.size > 0) {
            list.forEach {
                // Only the first option in the sorted order takes this branch; every later size
                // falls to the else branch below.
                if (size == null) {
                    size = it
                    // This selects the size before the size group itself is appended to
                    // mItemOptions, which recursivelyAddGroup does after mapSizes returns. The
                    // group lookup inside addSelectedModifierOption therefore finds no parent for
                    // it at this point.
                    addSelectedModifierOption(it)
                    if (it.optiongroups != null && it.optiongroups?.size!! > 0) {
                        if (it.optiongroups!!.first().options != null) {
                            mItemProteins.value = it.optiongroups!!.first().options!!.toMutableList()
                            proteinMap[it.name!!.lowercase()] = it.optiongroups!!.first().options!!.toMutableList()
                            mSizedItemProteins.value = it.optiongroups!!.first().options!!.toMutableList()
                            addGroupOptionsToList(it.optiongroups!!.first().options!!.toMutableList(), "protein")

                            // Default proteins of the default size are selected only for a new
                            // item. When editing a basket item, its saved choices are applied
                            // later instead.
                            it.optiongroups!!.first().options!!.forEach { mi ->
                                if (mi.isdefault && mBasketItem.value == null) {
                                    setSelectedProtein(mi)
                                }
                            }
                        }
                    }
                } else if (it.optiongroups != null && it.optiongroups?.size!! > 0) {
                    // For a non-default size, the local map collects the proteins whose names
                    // match the default size's proteins without regard to case. Each protein in
                    // the first nested group is also registered under "protein" so later lookups
                    // by id can find it.
                    if (it.optiongroups?.first()?.options != null) {
                        val protein = it.optiongroups?.first()!!.options!!
                        proteinMap[it.name!!.lowercase()] = arrayListOf()

                        mItemProteins.value?.forEach { mip ->
                            protein.forEach { sip ->
                                if (
                                    mip.name!!.lowercase() == sip.name!!.lowercase()
                                ) {
                                    proteinMap[it.name!!.lowercase()]?.add(sip)
                                }
                            }

                            addGroupOptionsToList(protein, "protein")
                        }
                    }
                }
            }

            // mItemSizes keeps the sorted order, so setSelectedSize and the screen see the most
            // expensive size first.
            mItemSizes.value = list
            mSelectedSize.value = size
        }

        // The size options themselves are registered under the group's lowercased description
        // after their nested proteins.
        addGroupOptionsToList(mg.options!!, mg.description!!.lowercase())
    }

    /**
     * Links each grill-item option to the extra option of the same name by storing the extra's id
     * in correspondingOptionId. Names are compared in lower case after removing "no ". If the
     * group with grillId is not yet in itemOptionsStatic, nothing is linked, so the grill group
     * must have been added before the extra group.
     */
    fun mapExtraGrillItems(
        grillId: String,
        extraGrillItems: MenuModifierGroup,
        itemOptionsStatic: MutableList<MenuModifierGroup>
    ): MutableList<MenuModifierGroup> {
        val grills = itemOptionsStatic.find { it.id == grillId }
        if (grills != null) {
            grills.options?.forEach { grillOption ->
                val grillItemName = grillOption.name!!.lowercase()
                val extraGrillItem =
                    extraGrillItems.options?.find {
                        // For example, "No Chicken" becomes "chicken" and matches a grill option
                        // named "Chicken".
                        it.name!!.lowercase().replace("no ", "") == grillItemName
                    }
                if (extraGrillItem != null) {
                    grillOption.correspondingOptionId = extraGrillItem.id
                }
            }

            mItemOptions.value = itemOptionsStatic
        }

        return itemOptionsStatic
    }

    /**
     * Links each option of an included-ingredients group to the topping of the same name elsewhere
     * on the item. It always returns the group it was given.
     */
    fun recursivelyMapToIncludedTopping(
        includedToppings: MenuModifierGroup,
        allModGroups: List<MenuModifierGroup>
    ): MenuModifierGroup? {
        val includedMap = if (mIncludedIngredientsMap.value != null) {
            mIncludedIngredientsMap.value!!
        } else {
            hashMapOf()
        }

        val toppingsMap: HashMap<String, String> = hashMapOf()

        // Builds a map from option name to option id across every group except the size, grill and
        // included-ingredient groups. When two groups share an option name, the later group's id
        // wins.
        allModGroups.forEach {
            val modTitle = it.description!!.lowercase()
            val excludedGroups = listOf(
                "grill item",
                "size (will prompt for grill item)",
                "extra grill item",
                "included ingredients"
            )

            if (!excludedGroups.contains(modTitle)) {
                it.options?.forEach { option ->
                    toppingsMap[option.name!!] = option.id!!
                }
            }
        }


        // Only the exact prefix "No " is removed, and the name lookup is case-sensitive. For
        // example, "No Onion" matches a topping named "Onion" but not one named "onion". Each
        // match is recorded both on the option and in mIncludedIngredientsMap.
        includedToppings.options?.forEach { inUseIngredient ->
            val toppingOptionId =
                toppingsMap[inUseIngredient.name!!.replace("No ", "")]
            if (toppingOptionId != null) {
                inUseIngredient.correspondingOptionId = toppingOptionId
                includedMap[toppingOptionId] = inUseIngredient.id
            }
        }

        mIncludedIngredientsMap.value = includedMap


        return includedToppings
    }

    /**
     * Registers one group and, through recursion, every group nested under its options. Groups end
     * up in mItemOptions in depth-first order, each parent group ahead of its children.
     */
    fun recursivelyAddGroup(mgIn: MenuModifierGroup) {
        var mg = mgIn
        // When mItemOptions already has a list, this is that same instance, so groups appended
        // here by nested calls all land in one shared list.
        var itemOptionsStatic = mutableListOf<MenuModifierGroup>()
        if (mItemOptions.value != null) {
            itemOptionsStatic = mItemOptions.value!!
        }

        if (mg.description != null) {
            val modificationBtnTITLE = mg.description!!.lowercase()
            // The parent option's groups take precedence over the item's top-level groups, so
            // nested included ingredients match toppings at their own level.
            if (modificationBtnTITLE == "included ingredients") {
                var groups: List<MenuModifierGroup>? = null

                if (mMenuItemData.value != null) {
                    groups = mMenuItemData.value!!.optiongroups
                }

                if (mg.parentOption != null) {
                    groups = mg.parentOption!!.optiongroups
                }

                if (groups != null) {
                    mg = recursivelyMapToIncludedTopping(mg, groups)!!
                }
            } else if (mg.isExtraGrillItemGroup()) {
                var groups: List<MenuModifierGroup>? = null

                if (mg.parentOption != null) {
                    groups = mg.parentOption!!.optiongroups
                } else if (mMenuItemData.value != null) {
                    groups = mMenuItemData.value!!.optiongroups
                }

                if (groups != null) {
                    val grillIn = groups.find {
                        it.isGrillItemGroup()
                    }

                    if (grillIn != null) {
                        val grillItemId = grillIn.id
                        mapExtraGrillItems(grillItemId!!, mg, itemOptionsStatic)
                    } else {
                        val sizeIn = groups.find {
                            it.isSizeGroup()
                        }

                        if (sizeIn != null) {
                            if (sizeIn.options != null) {
                                sizeIn.options!!.forEach {
                                    if (it.optiongroups != null) {
                                        it.optiongroups!!.forEach { pmg ->
                                            if (pmg.isGrillItemGroup()) {
                                                mapExtraGrillItems(pmg.id!!, mg, itemOptionsStatic)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (mg.isSizeGroup()) {
                // Only a top-level size group drives mSizes and the default size. Size groups
                // nested under an option are registered below like any other group.
                if (mg.parentOption == null) {
                    mapSizes(mg)
                } else {
                    if (mg.mandatory == true) {
                        if (mg.options != null) {
                            if (mg.options!!.size == 1) {
                                mg.options!!.first()
                            }
                        }
                    }
                }

            } else if (mg.isGrillItemGroup()) {
                // Nested grill groups are left to the generic path below and to
                // setProteinsToSwappables.
                if (mg.parentOption == null) {
                    mapProteins(mg)
                }
            }

            // A group with no options is never added to mItemOptions, so requirement checks and
            // group lookups do not see it.
            if (mg.options != null) {
                mg.options!!.forEach {
                    it.modGroupName = modificationBtnTITLE
                }


                addGroupOptionsToList(mg.options!!, modificationBtnTITLE)


                // The group is appended before its defaults are selected, so
                // addSelectedModifierOption can find it as the parent group of those options.
                itemOptionsStatic.add(mg)

                mItemOptions.value = itemOptionsStatic

                // Defaults are selected only for a new item, because a basket item's own choices
                // are applied afterwards in setItemOptions.
                mg.options!!.forEach {
                    if (mBasketItem.value == null) {
                        if (it.isdefault == true) {
                            addSelectedModifierOption(it)
                        }
                    }

                    if (it.optiongroups != null && it.optiongroups!!.size > 0) {
                        it.optiongroups!!.forEach { optionGroup ->
                            optionGroup.enabled = false
                            // parentOption must be set before the recursive call, because that
                            // call reads it to pick sibling groups and requirement checks read it
                            // to decide whether the group applies. Nested groups start with
                            // enabled set to false.
                            optionGroup.parentOption = it
                            recursivelyAddGroup(optionGroup)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once the item data is present and builds the whole option tree, then applies saved
     * basket choices or signals readiness directly. It finishes by computing the initial
     * requirement status.
     */
    fun setItemOptions() {
        if (mMenuItemData.value != null) {
            val menuModGroups = mMenuItemData.value?.optiongroups
            val groupSelectionMap = hashMapOf<String, Boolean>()

            if (menuModGroups != null) {
                menuModGroups.forEach {
                    recursivelyAddGroup(it)
                }
            }


            // The callback runs synchronously inside selectOptionsFromBasketItem, so the item-set
            // event fires only after every saved choice has been reselected.
            if (mBasketItem.value != null) {
                selectOptionsFromBasketItem {
                    mItemSet.value = Event(true)
                }

                mSpecialInstructions.value = mBasketItem.value!!.specialinstructions
                val quantity = mBasketItem.value!!.quantity
                // The quantity is posted rather than set, so itemQuantity.value still holds the
                // reset value of 1 until the posted value is applied.
                itemQuantity.postValue(mBasketItem.value!!.quantity)
            } else {
                mItemSet.value = Event(true)
            }

            // Assigns a fresh empty map, which drops any required-group state from earlier calls.
            mRequiredOptionsSelected.value = groupSelectionMap

            productRequirementsMet()
        }
    }

    fun findModGroupById(id: String): MenuModifierGroup? {
        return mItemOptions.value?.find {
            it.id == id
        }
    }

    /**
     * findLast is used, so if the same option id appears in several groups, the one added last to
     * mItemOptions is returned, usually the most deeply nested.
     */
    fun findModGroupByChildOption(optionId: String): MenuModifierGroup? {
        return mItemOptions.value?.findLast {
            it.options?.find { option ->
                option.id == optionId
            } != null
        }
    }

    /**
     * When the option sits under a size option, the same-named protein under another size also
     * counts. For example, with Chicken L1 under Large and Chicken R1 under Regular, asking about
     * L1 returns true if either L1 or R1 is selected. The other size checked is the first size
     * option whose id differs from the parent's.
     */
    fun proteinIsSelected(option: ModifierOption): Boolean {
        val parentModifierGroup = findModGroupByChildOption(option.id!!)
        var selected = isSelected(option.id!!)

        if (parentModifierGroup?.parentOption != null) {
            if (parentModifierGroup.parentOption?.modGroupName?.contains("size") == true) {
                val sizeGroup = findModGroupByChildOption(parentModifierGroup.parentOption!!.id!!)
                if (sizeGroup != null && sizeGroup.options != null) {
                    val size: ModifierOption? = sizeGroup.options?.find {
                        it.id != parentModifierGroup.parentOption!!.id
                    }

                    if (size?.optiongroups != null) {
                        val sizedProteins = size.optiongroups!!.first().options?.find {
                            it.name == option.name
                        }

                        if (sizedProteins != null) {
                            selected = (selected == true || isSelected(sizedProteins.id!!) == true)
                        }
                    }


                }
            }
        }

        return selected
    }

    /**
     * An id that is a key in mIncludedIngredientsMap is a topping that is included by default. For
     * other ids, the answer is whether the id is in mSelectedCustomizations. When
     * mIncludedIngredientsMap is null, every id reports false.
     */
    fun isSelected(id: String): Boolean {
        val selected = mSelectedCustomizations.value
        val swaps = mIncludedIngredientsMap.value

        return if (swaps != null) {
            if (swaps.get(id) != null) {
                // an included ingredient counts as selected while its "No ..." counterpart is not
                !isSelected(swaps[id]!!)
            } else {
                selected?.find {
                    it.id == id
                } != null
            }
        } else {
            false
        }
    }

    /**
     * Returns true when the group does not block checkout. Grill-item groups pass whenever
     * mItemProteins has entries. Groups that are not mandatory and have no positive minselects
     * pass. Nested groups whose parent option is not selected also pass.
     */
    fun checkModifierGroupRequirementsMet(mg: MenuModifierGroup): Boolean {
        var requiresSelection =
            mg.mandatory == true || (mg.minselects != null && mg.minselects!! > 0)
        var whiteList = true


        if (mg.isGrillItemGroup() && mItemProteins.value != null && mItemProteins.value!!.size > 0) {
            whiteList = true
        } else if (requiresSelection && (
                    (
                            mg.parentOption != null && this.isSelected(
                                mg.parentOption!!.id!!
                            )
                                    )
                            || mg.parentOption == null
                    )
        ) {
            // Once the group is known to apply, it starts as failing, so a required group with a
            // null option list stays failing.
            whiteList = false

            // The threshold falls back to 1 when minselects is null. For example, minselects 2
            // with one selected option gives 1 >= 2, which is false.
            val minimum = if (mg.minselects != null) {
                mg.minselects!!
            } else {
                1
            }

            if (mg.options != null) {
                val selections = mg.options!!.map {
                    this.isSelected(it.id!!)
                }.filter {
                    it
                }

                // Counting goes through isSelected, so an included topping counts while its "No
                // ..." option is not chosen.
                whiteList = selections.size >= minimum
            }
        }

        return whiteList
    }

    /**
     * Emits true when every registered group passes, and also when mItemOptions is null or empty.
     */
    fun productRequirementsMet() {
        var mStatus = true
        if (mItemOptions.value != null) {
            mStatus = true
            mItemOptions.value!!.forEach ModGroups@{
                 if (!checkModifierGroupRequirementsMet(it)) {
                    mStatus = false
                }
            }
        }

        mRequirementsMet.value = Event(mStatus)
    }

    /**
     * For a mandatory group, the flag is true once at least one of its options is selected.
     * Otherwise, when maxselects is set, the flag is true only when the count equals it, for
     * example 3 of maxselects 3. In any other case the flag is false.
     */
    fun determineDisabledStateOfGroup(mg: MenuModifierGroup) {
        val selectedInGroup = countSelectedOptionsInModifierGroup(mg)
        val max = mg.maxselects
        var shouldEnableGroup = false



        if (mg.mandatory != null && mg.mandatory != false) {
            shouldEnableGroup = selectedInGroup > 0
        } else if (max != null) {
            shouldEnableGroup = max == selectedInGroup
        }

        val handleDisabledMap: HashMap<String, Boolean> = hashMapOf()
        handleDisabledMap[mg.id!!] = shouldEnableGroup
        mHandleDisableGroupTrigger.value = Event(handleDisabledMap)

    }

    /**
     * Counts the options of mg that isSelected reports, skipping excludeOption when it is given. A
     * group with null options counts 0, and an option with a null id throws.
     */
    fun countSelectedOptionsInModifierGroup(
        mg: MenuModifierGroup,
        excludeOption: String? = null
    ): Int {
        var iterator = 0

        if (excludeOption != null) {
            val groupIds = mg.options?.map {
                it.id
            }
            groupIds?.forEach {
                if (it != excludeOption) {
                    if (isSelected(it!!)) {
                        iterator++
                    }
                }
            }
        } else {
            val groupIds = mg.options?.map {
                it.id
            }
            groupIds?.forEach {
                if (isSelected(it!!)) {
                    iterator++
                }
            }
        }

        return iterator
    }

    /**
     * Updates the groups nested under the option whose selection just changed. If the option is
     * not in mIngredientsList, nothing happens.
     */
    fun setNestedSelections(parentSelected: Boolean, optionId: String) {
        val optionIn = findIngredientFromId(optionId)
        if (optionIn != null) {
            val activeOption = optionIn
            val modifierGroups = activeOption.optiongroups
            if (modifierGroups != null && modifierGroups!!.size > 0) {
                modifierGroups!!.forEach {
                    if (it.options != null && it.options!!.size > 0) {
                        // auto select the only child option of a mandatory group
                        if (it.mandatory != null && it.mandatory == true && it.options != null && it.options!!.size == 1) {
                            // The true trigger is emitted even when the parent is deselected. In
                            // that case, if the auto option was selected, the removal loop below
                            // then emits a false trigger for it.
                            val autoTrigger = it.options!!.first()
                            if (parentSelected) {
                                addSelectedModifierOptionById(autoTrigger.id!!)
                            }
                            val handleNestedMap: HashMap<String, Boolean> = hashMapOf()
                            handleNestedMap[autoTrigger.id!!] = true
                            mHandleDynamicNestedTrigger.value = Event(handleNestedMap)
                        }

                        // Proteins or extras chosen under the previously selected parent are
                        // carried over, by name, into this newly enabled nested group.
                        if (parentSelected) {
                            if (it.isGrillItemGroup()) {
                                setProteinsToSwappables(it)
                            } else if (it.isExtraGrillItemGroup()) {
                                setExtrasToSwappables(it)
                            }
                        }

                        // Every selected option of a nested group is removed when its parent is
                        // deselected. The recursive flag skips the swappable resync, so the
                        // swappable lists keep these choices for a later setProteinsToSwappables
                        // or setExtrasToSwappables call.
                        if (!parentSelected) {
                            val selectedCustomizations = mSelectedCustomizations.value!!
                            it.options!!.forEach {o ->
                                if (selectedCustomizations.find { s-> s.id == o.id } != null) {
                                    removeSelectedModifierOptionById(o.id, true)
                                    val handleNestedMap: HashMap<String, Boolean> = hashMapOf()
                                    handleNestedMap[o.id!!] = false
                                    mHandleDynamicNestedTrigger.value = Event(handleNestedMap)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adding a group marks it as not yet satisfied. The map is reassigned even when unchanged to
     * notify observers, and the overall requirement status is recomputed afterwards.
     */
    fun toggleMandatoryOptionGroup(groupId: String, require: Boolean) {
        val groups = mRequiredOptionsSelected.value
        if (groups != null) {
            if (require) {
                groups[groupId] = false
            } else {
                groups.remove(groupId)
            }
        }

        mRequiredOptionsSelected.value = groups
        productRequirementsMet()
    }

    fun setMandatoryOption(groupId: String, bool: Boolean) {
        val groups = mRequiredOptionsSelected.value
        if (groups != null) {
            // Group ids that were never added through toggleMandatoryOptionGroup are ignored.
            if (groups[groupId] != null) {
                groups[groupId] = bool
            }

            mRequiredOptionsSelected.value = groups
            productRequirementsMet()
        }
    }

    /**
     * Choices whose option id is not in mIngredientsList, or whose option has no modGroupName, are
     * skipped silently. onComplete is always called synchronously with true.
     */
    fun selectOptionsFromBasketItem(onComplete: (Boolean) -> Unit) {
        if (mBasketItem.value != null) {
            val basketItemOptionChoices = mBasketItem.value!!.choices
            basketItemOptionChoices.forEach {
                val option = findIngredientFromId(it.optionid!!)
                if (option != null && option.modGroupName != null) {
                    addSelectedModifierOption(option)
                    // A saved size choice also goes through setSelectedSize, which swaps the
                    // protein list over to that size's proteins.
                    if (option.modGroupName!!.lowercase().contains("size")) {
                        setSelectedSize(option.name!!)
                    }
                }
            }
            onComplete(true)
        } else {
            onComplete(true)
        }
    }

    /**
     * Does nothing when no sizes are mapped or when sizeName equals the current size's name. When
     * several sizes share the name, findLast picks the last one in the cost-sorted list.
     */
    fun setSelectedSize(sizeName: String) {
        val sizes = mItemSizes.value
        val szProteins = mSizedItemProteins.value
        val defaultSize = mSelectedSize.value
        if (sizes != null) {

            if (sizeName != defaultSize?.name) {

                val paramSize = sizes.findLast {
                    it.name == sizeName
                }


                if (paramSize != null) {
                    // The previous size is removed non-recursively, so the swappable lists are
                    // resynced from the remaining selections.
                    removeSelectedModifierOptionById(defaultSize?.id, false)

                    mSelectedSize.value = paramSize

                    addSelectedModifierOption(paramSize)

                    if (szProteins != null) {
                        if (szProteins.size > 0) {
                            var selected: ModifierOption? = null

                            // Finds the currently chosen base protein: an option whose group name
                            // mentions "protein" or "grill item" but neither "extra" nor "size".
                            val defaultProtein = mSelectedCustomizations.value!!.find {
                                it.modGroupName != null &&
                                        !it.modGroupName!!.contains("extra") &&
                                        (
                                                (
                                                        it.modGroupName!!.contains("protein") &&
                                                                !it.modGroupName!!.contains("size")
                                                        ) ||
                                                        (
                                                                it.modGroupName!!.contains("grill item") &&
                                                                        !it.modGroupName!!.contains("size")
                                                                )
                                                )
                            }

                            // The !! throws if the chosen size has no nested groups. The new
                            // size's first nested group is taken as its protein list.
                            val options = paramSize.optiongroups!!.first().options?.toMutableList()
                            if (options != null && options.size > 0) {
                                // The old protein is replaced by the same-named protein of the new
                                // size, matched without regard to case. For example, Large Chicken
                                // becomes Regular Chicken. If no name matches, no protein remains
                                // selected and mSelectedProtein becomes null.
                                if (defaultProtein != null) {
                                    removeSelectedModifierOptionById(defaultProtein.id, false)

                                    options.forEach { option ->
                                        if (defaultProtein.name!!.lowercase() == option.name!!.lowercase()) {
                                            mSelectedProtein.value = option
                                            addSelectedModifierOption(option)
                                            selected = option
                                        }
                                    }
                                }



                                mItemProteins.value = options
                                mSelectedProtein.value = selected
                                setItemCost()
                            }
                        }
                    }
                } else {
                    // An unknown size name changes no selection and only recomputes the price.
                    setItemCost()
                }
            }
        }
    }

    /**
     * Clears the single-protein slot before removing the option, so the swappable resync and the
     * price no longer include it.
     */
    fun removeProteinById(id: String) {
        mSelectedProtein.value = null
        removeSelectedModifierOptionById(id, false)
        syncSwappableProteins()
        setItemCost()
    }

    /**
     * The previously selected extra is not removed, so repeated calls add further extras alongside
     * it.
     */
    fun setSelectedExtraByName(name: String) {
        val extraProteinMap = mExtraProteinMap.value

        if (extraProteinMap != null && extraProteinMap.size > 0) {
            val extra = extraProteinMap[name]

            if (extra != null) {
                mSelectedExtra.value = extra
                addSelectedModifierOption(extra)
                setItemCost()
            }
        }
    }

    /**
     * The current protein is removed first, so mSelectedProtein always names one option while the
     * previous one is taken out of mSelectedCustomizations.
     */
    fun setSelectedProtein(protein: ModifierOption) {
        val currentProtein = mSelectedProtein.value

        if (currentProtein != null) {
            removeProteinById(currentProtein.id!!)
            mSelectedProtein.value = protein
            addSelectedModifierOption(protein)
        } else {
            mSelectedProtein.value = protein
            addSelectedModifierOption(protein)
        }

        syncSwappableProteins()
        setItemCost()
    }

    /**
     * Ids missing from mIngredientsList are ignored.
     */
    fun addSelectedModifierOptionById(optionId: String) {
        val ingredients = mIngredientsList.value

        if (ingredients != null) {
            val option = ingredients[optionId]

            if (option != null) {
                addSelectedModifierOption(option)
            }
        }
    }

    fun findIngredientFromId(optionId: String): ModifierOption? {
        val ingredients = mIngredientsList.value
        return ingredients?.get(optionId)
    }

    /**
     * Requires mIncludedIngredientsMap to be non-null, as resetData guarantees. Every call ends by
     * recomputing group state, requirements and price.
     */
    fun addSelectedModifierOption(option: ModifierOption) {
        var selectedOptions = mSelectedCustomizations.value
        val includedIngredients = mIncludedIngredientsMap.value!!

        val modGroupIdIn = includedIngredients[option.id!!]
        val parentGroup = findModGroupByChildOption(option.id!!)

        // Selecting a topping that is included by default removes its "No ..." option instead of
        // adding the topping itself, which isSelected then reports as selected.
        if (mIncludedIngredientsMap.value != null && modGroupIdIn != null) {
            removeSelectedModifierOptionById(modGroupIdIn, false)
        } else if (selectedOptions != null) {
            if (selectedOptions.any()) {
                // Options are kept unique by id. Adding one that is already present leaves the
                // list unchanged.
                val indexOfOption = selectedOptions.find { it.id == option.id }

                if (indexOfOption == null) {
                    selectedOptions.add(option)
                }
            } else {
                // An empty or null list is replaced by a new ArrayList, so after this the LiveData
                // holds a different list instance.
                selectedOptions = arrayListOf(option)
            }

        } else {
            selectedOptions = arrayListOf(option)
        }

        // Reassigning the value notifies observers even when the list was changed in place.
        mSelectedCustomizations.value = selectedOptions

        // For an included-ingredients option linked to a topping, the disabled state is recomputed
        // for the group that holds that topping, since that topping's count changed through
        // isSelected.
        if (parentGroup != null) {
            if (parentGroup.isIncludedItems() && option.correspondingOptionId != null) {
                val excludedModifierGroup = findModGroupByChildOption(option.correspondingOptionId!!)
                if (excludedModifierGroup != null) {
                    determineDisabledStateOfGroup(excludedModifierGroup)
                }
            } else {
                determineDisabledStateOfGroup(parentGroup)
            }
        }


        // This test is made on the option itself rather than its group, and it decides which
        // swappable list is rebuilt.
        if (option.isGrillItemGroup()) {
            syncSwappableProteins()
        } else if (option.isExtraGrillItemGroup()) {
            syncSwappableExtras()
        }

        productRequirementsMet()
        setItemCost()
    }

    /**
     * If id is null or the selection list is null or empty, nothing happens, including no price
     * update.
     */
    fun removeSelectedModifierOptionById(id: String?, recursive: Boolean) {
        val selectedOptions = mSelectedCustomizations.value

        if (id != null && selectedOptions != null) {
            if (selectedOptions.size > 0) {
                // The parent group is looked up before the removal so its disabled state can be
                // recomputed afterwards.
                val parentGroup = findModGroupByChildOption(id)
                // Every entry with this id is removed.
                selectedOptions.removeAll {
                    it.id == id
                }

                mSelectedCustomizations.value = selectedOptions

                if (parentGroup != null) {
                    determineDisabledStateOfGroup(parentGroup)
                }

                // Recursive removals from setNestedSelections skip the swappable resync. Other
                // callers rebuild both swappable lists from the remaining selections.
                if (!recursive) {
                    syncSwappableProteins()
                    syncSwappableExtras()
                }
                productRequirementsMet()
                setItemCost()
            }
        }
    }

    /**
     * The reverse of addSelectedModifierOption. Deselecting a topping that is included by default
     * selects its "No ..." option. For example, unchecking Onion t1 selects n1, after which
     * isSelected(t1) is false.
     */
    fun removeSelectedModifierOption(option: ModifierOption) {
        val selectedOptions = mSelectedCustomizations.value
        val includedIngredients = mIncludedIngredientsMap.value!!
        val modGroupIdIn = includedIngredients[option.id!!]

        if (mIncludedIngredientsMap.value != null && modGroupIdIn != null) {
            addSelectedModifierOptionById(modGroupIdIn)
        } else {
            if (selectedOptions != null && selectedOptions.any()) {
                // Only the first entry with a matching id is removed. If none matches, the
                // selection and requirement status stay as they were, and only the price is
                // recomputed.
                val indexOfOption = selectedOptions.indexOfFirst {
                    option.id == it.id
                }

                if (indexOfOption != -1) {
                    val parentGroup = findModGroupByChildOption(selectedOptions[indexOfOption].id!!)
                    selectedOptions.removeAt(indexOfOption)

                    mSelectedCustomizations.value = selectedOptions
                    if (parentGroup != null) {
                        determineDisabledStateOfGroup(parentGroup)
                    }

                    productRequirementsMet()
                }
            }
        }


        if (option.isGrillItemGroup() || option.isExtraGrillItemGroup()) {
            syncSwappableProteins()
            syncSwappableExtras()
        }
        setItemCost()
    }

    /**
     * The previous swappable list is captured before being cleared. addSelectedModifierOption may
     * rebuild mSwappableProteins during the loop, but the loop keeps iterating the captured list.
     * Matching is by name without regard to case.
     */
    fun setProteinsToSwappables(mg: MenuModifierGroup) {
        val swappableProteins = mSwappableProteins.value
        mSwappableProteins.value = arrayListOf()

        if (swappableProteins != null && swappableProteins.size > 0) {
            swappableProteins.forEach { swappableProtein ->
                mg.options?.forEach { protein ->
                    if (protein.name!!.lowercase() == swappableProtein.name!!.lowercase()) {
                        addSelectedModifierOption(protein)
                    }
                }
            }
        }
    }

    /**
     * Same carry-over as setProteinsToSwappables, applied to extras from the captured
     * mSwappableExtras list.
     */
    fun setExtrasToSwappables(mg: MenuModifierGroup) {
        val swappableExtras = mSwappableExtras.value
        mSwappableExtras.value = arrayListOf()

        if (swappableExtras != null && swappableExtras.size > 0) {
            swappableExtras.forEach { swappableProtein ->
                mg.options?.forEach { protein ->
                    if (protein.name!!.lowercase() == swappableProtein.name!!.lowercase()) {
                        addSelectedModifierOption(protein)
                    }
                }
            }
        }
    }

    /**
     * Rebuilt from scratch from the current selections, so it always mirrors
     * mSelectedCustomizations at the time of the call.
     */
    fun syncSwappableExtras() {
        val swappableExtras = mutableListOf<ModifierOption>()
        mSelectedCustomizations.value?.forEach {
            if (it.isExtraGrillItemGroup()) {
                swappableExtras.add(it)
            }
        }

        mSwappableExtras.value = swappableExtras
    }

    /**
     * Rebuilt from scratch from the selected options that report isGrillItemGroup.
     */
    fun syncSwappableProteins() {
        val swappableProteins = mutableListOf<ModifierOption>()
        mSelectedCustomizations.value?.forEach {
            if (it.isGrillItemGroup()) {
                swappableProteins.add(it)
            }
        }

        mSwappableProteins.value = swappableProteins
    }

    fun setTabsReady() {
        mTabsReady.value = Event(true)
    }

    fun setSpecialInstructions(instructions: String) {
        mSpecialInstructions.value = instructions
    }

    /**
     * Price is the base cost plus the cost of every selected option, times the quantity when it is
     * positive. For example, base 9.50 with options of 2.00 and 0.75 gives 12.25, and quantity 2
     * gives 24.50. The protein is counted only through mSelectedCustomizations, so it is not added
     * twice. Included toppings that are not in the list add nothing.
     */
    fun setItemCost() {
        if (mMenuItemData.value != null) {
            val quantity = itemQuantity.value
            val menuItemCost = mMenuItemData.value!!.cost
            val protein = mSelectedProtein.value
            val options = mSelectedCustomizations.value
            var cost = 0.0

            if (menuItemCost != null) {
                cost += menuItemCost
            }

            if (options != null) {
                if (options.any()) {
                    options.forEach { option ->
                        if (option.cost != null) {
                            cost += option.cost!!
                        }
                    }
                }
            }

            // A null, zero or negative quantity leaves the unmultiplied sum.
            if (quantity != null) {
                if (quantity > 0) {
                    cost *= quantity
                }
            }

            itemCost.value = cost


        } else {
            itemCost.value = 0.0
        }
    }

    /**
     * Positive quantities are stored only when they differ from the current value, which avoids
     * needless notifications. Zero and negative values are stored as 1.
     */
    fun setItemQuantity(qty: Int) {
        if (qty > 0) {
            val currentQuantity = itemQuantity.value
            if (currentQuantity == null || qty != currentQuantity) {
                itemQuantity.value = qty
            }
        }

        if (qty < 1) {
            itemQuantity.value = 1
        }
    }

    fun increaseItemQuantity() {
        val quantity = itemQuantity.value
        if (quantity != null) {
            itemQuantity.value = quantity + 1
        } else {
            itemQuantity.value = 1
        }
    }

    /**
     * Goes through setItemQuantity, so decreasing from 1 gives 0, which is stored as 1.
     */
    fun decreaseItemQuantity() {
        val quantity = itemQuantity.value
        if (quantity != null) {
            setItemQuantity(quantity - 1)
        } else {
            itemQuantity.value = 1
        }
    }

    /**
     * Sends the item to the basket, updating the saved entry when one is being edited and adding a
     * new entry otherwise.
     */
    fun addItemToCart() {
        if (validateItem()) {
            val item = mMenuItemData.value
            val selectedOptions = mSelectedCustomizations.value
            val specialInstructions = mSpecialInstructions.value
            var optionsList = ""

            if (selectedOptions != null) {
                if (selectedOptions.size > 0) {
                    // Joins the selected option ids with commas, for example "a1,b2,c3". An empty
                    // selection sends "".
                    selectedOptions.forEachIndexed { index, it ->
                        optionsList += it.id
                        if (index + 1 < selectedOptions.size) {
                            optionsList += ","
                        }
                    }
                }
            }

            if (itemQuantity.value != null && item != null) {
                // The edit path sets its results directly, while the add path posts them.
                if (mBasketItem.value != null) {
                    // Handle edits in basket
                    dataProviderS.updateBasketItem(
                        item.id!!,
                        mBasketItem.value!!.id!!,
                        itemQuantity.value!!,
                        specialInstructions,
                        optionsList,
                        onComplete = {
                            getBagQuantity()
                            itemAdded.value = true
                        },
                        onError = { mErrorResponse.value = Event(it) }
                    )
                } else {
                    // Handle addition to basket
                    dataProviderS.addMenuItem(
                        item, itemQuantity.value!!, specialInstructions, optionsList,
                        onComplete = {
                            getBagQuantity()
                            itemAdded.postValue(true)
                        },
                        onError = { mErrorResponse.postValue(Event(it)) }
                    )
                }
            }
        }
    }

    /**
     * The count is posted, so observers receive it once the posted value is applied.
     */
    fun getBagQuantity() {
        bagQuantity.postValue(dataProviderS.getBasketCount())
    }

    fun validateItem(): Boolean {
        return true
    }

}
