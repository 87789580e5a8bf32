/*
 * Holds a menu product as a Room row in "menuitems" and sends it as a Parcelable, with helpers for
 * its default price, position-tagged images and metadata flags. writeToParcel and the Parcel
 * constructor share one fixed layout. Strings are written directly. Each nullable number, list or
 * object is preceded by an int, 0 for null or 1 for present, and lists also carry their size
 * before the elements. The two methods must change together. getDefaultMenuPrice adds the
 * costWithDefaults of each option group to the item's own cost.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.selnonex.piada.helpers.roundCurrency
import kotlinx.parcelize.parcelableCreator

@Entity(tableName = "menuitems")
data class MenuItem(
    @PrimaryKey @ColumnInfo(name = "item_id") val id: String,
    val name: String,
    val description: String?,
    val cost: Double?,
    val basecalories: String?,
    val maxcalories: String?,
    val images: ArrayList<ApiImage>?,
    val header_image: String?,
    val optiongroups: List<MenuModifierGroup>?,
    val data: ArrayList<ItemData>?,
    val metadata: ArrayList<ItemData>?,
    val availability: ItemAvailability?
) : Parcelable {
    @Ignore
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            ArrayList<ApiImage>(size).let { list ->
                repeat(size) {
                    list.add(parcelableCreator<ApiImage>().createFromParcel(parcel))
                }
                list
            }
        },
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            ArrayList<MenuModifierGroup>(size).let { list ->
                repeat(size) {
                    list.add(MenuModifierGroup.CREATOR.createFromParcel(parcel))
                }
                list
            }
        },
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            ArrayList<ItemData>(size).let { list ->
                repeat(size) {
                    list.add(ItemData.CREATOR.createFromParcel(parcel))
                }
                list
            }
        },
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            ArrayList<ItemData>(size).let { list ->
                repeat(size) {
                    list.add(ItemData.CREATOR.createFromParcel(parcel))
                }
                list
            }
        },
        if (parcel.readInt() == 0) null else ItemAvailability.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun toString(): String {
        return "id: $id, $name, $optiongroups, $images"
    }

    /**
     * Base cost plus the costs of default modifiers; a "priceOverride" data entry replaces the result.
     */
    fun getDefaultMenuPrice(): Double {
        // Starts at 0.0 so that a null cost adds nothing.
        var cost = 0.0
        this.cost?.let {
            cost += this.cost
        }
        // Worked example: a cost of 8.5 with two groups whose costWithDefaults return 1.0 and 0.75
        // gives 10.25 before rounding.
        if (hasModifiers()) {
            optiongroups?.forEach {
                cost += it.costWithDefaults()
            }
        }


        this.data?.forEach {
            if (it.key == "priceOverride") {
                cost = it.value.toDouble()
            }
        }

        return roundCurrency(cost)
    }

    /**
     * Each of the three image getters returns the first image tagged with its own position string.
     * Each returns null when the list is null, is empty or lacks such an image.
     */
    fun getProductCategoryImage(): ApiImage? {
        if (images != null && images.size > 0) {
            val index =
                images.indexOfFirst { apiImage -> apiImage?.position == "product_category" }
            return if (index != -1) images[index] else null
        }
        return null

    }

    fun getUpsellImage(): ApiImage? {
        if (images != null && images.size > 0) {
            val index =
                images.indexOfFirst { apiImage -> apiImage.position == "product_upsell" }
            return if (index != -1) images[index] else null
        }
        return null

    }

    fun getProductCustomizeImage(): ApiImage? {
        if (images != null && images.size > 0) {
            val index =
                images.indexOfFirst { apiImage -> apiImage.position == "product_customize" }
            return if (index != -1) images[index] else null
        }
        return null

    }

    /**
     * Returns the value of the first metadata entry keyed "flag", or null when there is none.
     */
    fun flag(): String? {
        if (metadata != null && metadata.size > 0) {
            val index =
                metadata.indexOfFirst { apiImage -> apiImage.key == "flag" }
            return if (index != -1) metadata[index]?.value else null
        }

        return null
    }


    /**
     * Returns false for null or empty optiongroups. Comparing to true turns the null that a null
     * list yields into false.
     */
    fun hasModifiers(): Boolean {
        return optiongroups?.let {
            it.size > 0
        } == true
    }

    /**
     * Returns true as soon as an entry keyed "webOnly" or "catering" exists, whatever its value.
     * The category version checks the value instead.
     */
    fun hiddenFromApp(): Boolean {
        if (metadata != null && metadata.size > 0) {
            val webOnly = metadata.find { it.key == "webOnly" }
            val catering = metadata.find { it.key == "catering" }
            webOnly?.let { return it != null }
            catering?.let { return it != null }
        }

        return false
    }


    /**
     * The expression body uses with(parcel) so the writes read as calls on the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)
        writeString(name)
        writeString(description)
        if (cost == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(cost)
        }
        writeString(basecalories)
        writeString(maxcalories)
        if (images == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(images.size)
            for (image in images) {
                image.writeToParcel(parcel, flags)
            }
        }
        writeString(header_image)
        if (optiongroups == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(optiongroups.size)
            for (group in optiongroups) {
                group.writeToParcel(parcel, flags)
            }
        }

        if (data == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(data.size)
            for (image in data) {
                image.writeToParcel(parcel, flags)
            }
        }
        if (metadata == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(metadata.size)
            for (image in metadata) {
                image.writeToParcel(parcel, flags)
            }
        }

        // availability is a single object, so after its flag it writes itself with no count.
        if (availability == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            availability.writeToParcel(parcel, flags)

        }
        // Makes the with block, and so the expression body, evaluate to Unit as the override
        // requires.
        Unit
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * All twelve fields take part. Lists are compared with ==, which compares them element by
     * element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MenuItem) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (cost != other.cost) return false
        if (basecalories != other.basecalories) return false
        if (maxcalories != other.maxcalories) return false
        if (images != other.images) return false
        if (header_image != other.header_image) return false
        if (optiongroups != other.optiongroups) return false
        if (data != other.data) return false
        if (metadata != other.metadata) return false
        if (availability != other.availability) return false
        return true
    }

    /**
     * Mixes the same twelve fields as equals, using the multiplier 31 and 0 for null, so equal
     * items always hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (cost?.hashCode() ?: 0)
        result = 31 * result + (basecalories?.hashCode() ?: 0)
        result = 31 * result + (maxcalories?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (header_image?.hashCode() ?: 0)
        result = 31 * result + (optiongroups?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (metadata?.hashCode() ?: 0)
        result = 31 * result + (availability?.hashCode() ?: 0)
        return result
    }

    /**
     * Named CREATOR as Android requires. newArray returns an array of nulls for the framework to
     * fill.
     */
    companion object CREATOR : Parcelable.Creator<MenuItem> {
        override fun createFromParcel(parcel: Parcel): MenuItem {
            return MenuItem(parcel)
        }

        override fun newArray(size: Int): Array<MenuItem?> {
            return arrayOfNulls(size)
        }
    }
}
