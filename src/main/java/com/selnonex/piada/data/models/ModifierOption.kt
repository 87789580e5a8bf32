package com.selnonex.piada.data.models

import android.annotation.SuppressLint
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
@SuppressLint("ParcelCreator")
data class ModifierOption(
        val id: String,
        val name: String,
        val images: ArrayList<ApiImage>,
        val isdefault: Boolean,
        val cost: Double?,
        val basecalories: String?,
        val optiongroups: List<MenuModifierGroup>?,
        var modGroupName: String?,          // The modifier group this option belongs to
        var correspondingOptionId: String?  // The given option that this should be linked to
): Parcelable {

    /*
        This returns an image for the corresponding option.
     */
    fun getOptionImage(): String? {

        return if (images.isNotEmpty()) {
            // Only the first image tagged "option_list" is used; no images or no match gives null.
            val index = images.indexOfFirst { it.position == "option_list" }
            if (index != -1) {
                images[index].url
            } else {
                null
            }
        } else {
            null
        }
    }

    /*
        For if the modifier group is a grill item group (not an extra one)
     */
    fun isGrillItemGroup(): Boolean {
        modGroupName?.let {
            val nameLowerCase = it.lowercase()
            // Matching is case-insensitive. "Protein" qualifies, but "Extra Protein" and "Protein
            // Size" do not.
            return !nameLowerCase.contains("extra") && (
                        ( nameLowerCase.contains("protein") && !nameLowerCase.contains("size") ) ||
                        ( nameLowerCase.contains("grill item") && !nameLowerCase.contains("size") )
                    )
        }
        // A null group name is never a grill item group.
        return false
    }

    fun isExtraGrillItemGroup(): Boolean {
        modGroupName?.let {
            val nameLowerCase = it.lowercase()
            // Unlike isGrillItemGroup, "size" is not excluded, so "Extra Protein Size" still
            // counts.
            return (( nameLowerCase.contains("extra") && nameLowerCase.contains("protein") ) ||
                    ( nameLowerCase.contains("extra") && nameLowerCase.contains("grill item") ))
        }
        return false
    }

    override fun toString(): String {
        return "id: $id, $name, $cost, modGroup: $modGroupName OptGroups: $optiongroups"
    }

}
