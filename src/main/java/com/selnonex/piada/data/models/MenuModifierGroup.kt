/*
 * Describes one group of menu modifier options under a parent option and carries it across Android
 * Parcels. Substring checks on the lowercased description sort groups into size, grill item, extra
 * grill item and included-ingredient kinds, and the size check also changes pricing.
 * costWithDefaults walks the option tree recursively. writeToParcel and Creator.createFromParcel
 * must stay in step, because the parcel holds only a fixed sequence of flags and values.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class MenuModifierGroup(
    val id: String,
    val details: String,
    val description: String,
    val name: String,
    var options: List<ModifierOption>?,
    val minselects: Int?,
    val maxselects: Int?,
    val mandatory: Boolean?,
    var enabled: Boolean?,
    var parentOption: ModifierOption
) : Parcelable {

    override fun toString(): String {
        return "id: $id, $name, $options"
    }

    /**
     * Sums every default option whose cost is non-null, plus the result of costWithDefaults for
     * each group nested under each option.
     */
    @Suppress("DuplicatedCode")
    fun costWithDefaults(): Double {
        var cost = 0.0

        options?.forEach { option ->
            option?.run {
                if (isdefault && this.cost != null) cost += this.cost
                optiongroups?.forEach { group ->
                    group?.also {
                        cost += it.costWithDefaults()
                    }
                }
            }
        }

        // A size group also adds its most expensive option. sortedByDescending puts null costs
        // last, so options costing 1.0, null and 2.5 add 2.5, and if every cost is null nothing is
        // added.
        if (description.lowercase().contains("size")) {
            options
                ?.toMutableList()
                ?.sortedByDescending { it.cost }!! //find the largest size cost...
                .toMutableList()
                ?.first() //take it...
                ?.also {
                    if (it.cost != null) cost += it.cost //count it!
                }
        }

        return cost
    }

    /**
     * Any "extra" in the description rules the group out. Otherwise "protein" or "grill item"
     * counts only without "size", so "Protein Size" is false and "Choose Protein" is true.
     */
    fun isGrillItemGroup(): Boolean {
        val descriptionLower = description.lowercase()
        if (descriptionLower.contains("extra")) {
            return false
        }
        return (descriptionLower.contains("protein") && !descriptionLower.contains("size")) ||
                (descriptionLower.contains("grill item") && !descriptionLower.contains("size"))
    }

    /**
     * Needs "extra" plus "protein" or "grill item", so "Extra Protein" is true here but false in
     * isGrillItemGroup.
     */
    fun isExtraGrillItemGroup(): Boolean {
        val descriptionLower = description.lowercase()
        return descriptionLower.contains("extra") && descriptionLower.contains("protein") ||
                descriptionLower.contains("extra") && descriptionLower.contains("grill item")
    }

    fun isSizeGroup(): Boolean {
        return description.lowercase().contains("size")
    }

    fun isIncludedItems(): Boolean {
        return description.lowercase().contains("included ingredients")
    }

    /**
     * Each nullable field is written as a flag, 0 for null, or 1 followed by the value. Booleans
     * use 1 for true and 0 for false, and options use a count followed by each option in order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(details)
        dest.writeString(description)
        dest.writeString(name)
        if (options == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(options!!.size)
            options!!.forEach {
                it?.writeToParcel(dest, flags)
            }
        }
        if (minselects == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(minselects)
        }
        if (maxselects == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(maxselects)
        }
        when (mandatory) {
            null -> {
                dest.writeInt(0)
            }
            true -> {
                dest.writeInt(1)
                dest.writeInt(1)
            }
            else -> {
                dest.writeInt(1)
                dest.writeInt(0)
            }
        }
        when (enabled) {
            null -> {
                dest.writeInt(0)
            }
            true -> {
                dest.writeInt(1)
                dest.writeInt(1)
            }
            else -> {
                dest.writeInt(1)
                dest.writeInt(0)
            }
        }
        // parentOption is written last and always, which matches the final read in
        // createFromParcel.
        parentOption.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<MenuModifierGroup> {
        override fun createFromParcel(source: Parcel): MenuModifierGroup {
            // Reads in exactly the order writeToParcel writes. A null string in any of the first
            // four reads throws through !!.
            val id = source.readString()!!
            val details = source.readString()!!
            val description = source.readString()!!
            val name = source.readString()!!
            val options: List<ModifierOption>? =
                if (source.readInt() == 0) {
                    null
                } else {
                    val optionsLength = source.readInt()
                    List(optionsLength) {
                        parcelableCreator<ModifierOption>().createFromParcel(source)
                    }
                }
            // The second readInt runs only when the flag is non-zero, so a null field uses one int
            // and a present field uses two.
            val minselects = if (source.readInt() == 0) null else source.readInt()
            val maxselects = if (source.readInt() == 0) null else source.readInt()
            val mandatory = if (source.readInt() == 0) null else source.readInt() != 0
            val enabled = if (source.readInt() == 0) null else source.readInt() != 0
            val parentOption: ModifierOption = parcelableCreator<ModifierOption>().createFromParcel(source)
            return MenuModifierGroup(
                id,
                details,
                description,
                name,
                options,
                minselects,
                maxselects,
                mandatory,
                enabled,
                parentOption
            )
        }

        override fun newArray(size: Int): Array<MenuModifierGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MenuModifierGroup> = Creator()
    }
}
