/*
 * Holds a menu category as a Room row in "menucategories" and passes it between Android components
 * as a Parcelable, with lookups over its images and metadata. The Parcel constructor and
 * writeToParcel mirror each other field for field: id and name come first. Images and metadata
 * each follow as a presence int (0 for null, 1 for present), then a count and the elements. The
 * product count and the products come last. A change to one side must be matched on the other, or
 * every later read falls out of step.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import kotlinx.parcelize.parcelableCreator

@Entity(tableName = "menucategories")
data class MenuCategory(
    @PrimaryKey @ColumnInfo(name = "category_id") val id: String,
    val name: String,
    val images: ArrayList<ApiImage>?,
    val metadata: Array<MetaDataObj>?,
    val products: Array<MenuItem>
) : Parcelable {
    @Ignore
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            ArrayList<ApiImage>(size).let { list ->
                repeat(size) {
                    list.add(parcelableCreator<ApiImage>().createFromParcel(parcel))
                }
                list
            }
        },
        if (parcel.readInt() == 0) null else Array(parcel.readInt()) {
            MetaDataObj.CREATOR.createFromParcel(
                parcel
            )
        },
        Array(parcel.readInt()) { MenuItem.CREATOR.createFromParcel(parcel) }
    ) {
    }

    override fun toString(): String {
        return "id: $id, $name, $images"
    }

    /**
     * Returns the URL of the first image whose position is "category_list". It returns null when
     * images is null, is empty or has no such entry.
     */
    fun getCategoryImage(): String? {
        if (images != null && images.size > 0) {
            val index =
                images.indexOfFirst { apiImage -> apiImage.position == "category_list" }
            return if (index != -1) images[index].url else null
        }
        return null

    }

    /**
     * The first entry with a matching key wins. Null metadata, an empty array or no match all give
     * null.
     */
    fun getMetaDataByKey(key: String): String? {
        if (!metadata.isNullOrEmpty()) {
            val metaDataobj = metadata.find { metaDataObj -> metaDataObj.key == key }
            return metaDataobj?.value
        }
        return null
    }

    /**
     * True when either the "webOnly" or the "catering" key yields a non-null value. A key that is
     * present with a null value does not hide the category.
     */
    fun hiddenFromApp(): Boolean {
        if (metadata != null && metadata.isNotEmpty()) {
            if (getMetaDataByKey("webOnly") != null || getMetaDataByKey("catering") != null) {
                return true
            }
        }

        return false
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(name)
            if (images == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(images.size)
                for (image in images) {
                    image.writeToParcel(parcel, flags)
                }
            }

            if (metadata == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                val size = metadata.size
                parcel.writeInt(size)
                for (img in metadata) {
                    img.writeToParcel(parcel, flags)
                }
            }

            val productSize = products.size
            writeInt(productSize)
            for (product in products) {
                product.writeToParcel(parcel, flags)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * products uses contentEquals because an Array's own equals compares references, not elements.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MenuCategory

        if (id != other.id) return false
        if (name != other.name) return false
        if (images != other.images) return false
        if (!products.contentEquals(other.products)) return false

        return true
    }

    /**
     * Mixes the same fields that equals compares, with contentHashCode for products, so equal
     * categories hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + products.contentHashCode()
        return result
    }

    /**
     * Named CREATOR so Android finds the static creator field a Parcelable needs. createFromParcel
     * delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<MenuCategory> {
        override fun createFromParcel(parcel: Parcel): MenuCategory {
            return MenuCategory(parcel)
        }

        override fun newArray(size: Int): Array<MenuCategory?> {
            return arrayOfNulls(size)
        }
    }


}
