/*
 * Renders one menu item row in a RecyclerView. Its views are looked up once at construction, and
 * bind fills them from a MenuItem; for items without modifiers it also wires a quantity stepper
 * and a text field. The quantity lives in mItemQty and the unit price in mItemBaseCost. Each
 * quantity change ends in setItemPrice, which rewrites the add-to-bag button label. The plus and
 * minus buttons go through setQtyFieldQty, which also writes the field text and so fires the text
 * watcher. Typing goes through setItemQuantity, which leaves the text as typed.
 */
package com.selnonex.piada.ui.ordering.menu.category

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.R
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.roundCurrencyToString
import com.squareup.picasso.Picasso

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class MenuItemViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_menu_item, parent, false)) {

    var mMenuItem: LinearLayout? = null
    private var mTitleView: TextView? = null
    private var mItemImage: ImageView? = null
    private var mDescriptionView: TextView? = null
    private var mAvailabilityView: TextView? = null
    var mAddItem: Button? = null
    private var mItemQtyField: EditText? = null
    private var mItemPrice: TextView? = null
    private var mItemCalories: TextView? = null
    private var mFlagText: TextView? = null
    /**
     * Null until bind handles an item without modifiers; the quantity methods keep it at 1 or more
     * after that.
     */
    var mItemQty: Int? = null
    /**
     * Unit price used by setItemPrice; while it is null, the button label is never rewritten.
     */
    private var mItemBaseCost: Double? = null

    // called when being created
    init {
        mMenuItem = itemView.findViewById(R.id.list_menu_item)
        mTitleView = itemView.findViewById(R.id.item_title)
        mItemImage = itemView.findViewById(R.id.item_image)
        mDescriptionView = itemView.findViewById(R.id.item_description)
        mAvailabilityView = itemView.findViewById(R.id.item_availability)
        mAddItem = itemView.findViewById(R.id.add_to_cart_btn)
        mItemQtyField = itemView.findViewById(R.id.item_quantity)
        mItemPrice = itemView.findViewById(R.id.item_price)
        mItemCalories = itemView.findViewById(R.id.item_calories)
        mFlagText = itemView.findViewById(R.id.flag_text)
    }

    // binds to a recycler view row item
    fun bind(
        menuItem: MenuItem) {

        val price: Double = menuItem.getDefaultMenuPrice()

        mItemPrice?.setText("$" + roundCurrencyToString(price))

        // With basecalories 450 and maxcalories 700 this shows "(450 / 700 cal)"; with no max it
        // shows "(450 cal)".
        if (menuItem.basecalories != null) {
            mItemCalories?.setVisibility(View.VISIBLE)
            if(menuItem.basecalories != null) {
                if(menuItem.maxcalories != null) {
                    mItemCalories?.setText("(" + menuItem.basecalories + " / " + menuItem.maxcalories + " cal)")
                } else {
                    mItemCalories?.setText("(" + menuItem.basecalories + " cal)")
                }
            }
        } else {
            mItemCalories?.setVisibility(View.GONE)
        }

        val avChecker = menuItem.availability
        // The availability line is shown only when both a start and an end are present; otherwise
        // it is hidden.
        if (avChecker != null
            && (avChecker.starting() != null
                    && avChecker.ending() != null)
        ) {
            mAvailabilityView?.setVisibility(View.VISIBLE)
            val thatDay = DateTime()
            val avStart = avChecker.starting()
            val avEnd = avChecker.ending()
            val fmt : DateTimeFormatter = DateTimeFormat.forPattern("M/d")

            // Compares month/day text only, so a start and end on the same calendar day collapse
            // to the "only" wording.
            if(avStart!!.toString(fmt) == avEnd!!.toString(fmt)){
                mAvailabilityView?.setText("Available " + avEnd.toString(fmt) + " only")
            } else {
                // A start still in the future shows the full range; once it has passed, only the
                // end date is shown.
                if(avStart.compareTo(thatDay) > 0){
                    mAvailabilityView?.setText("Available from " + avStart.toString(fmt) + " to " + avEnd.toString(fmt))
                } else {
                    mAvailabilityView?.setText("Available until " + avEnd.toString(fmt))
                }
            }
        } else {
            mAvailabilityView?.setVisibility(View.GONE)
        }

        // The quantity bar applies only to items that need no modifier choices.
        if (!menuItem.hasModifiers()) {
            (itemView.findViewById(R.id.add_item_bar) as LinearLayout).setVisibility(View.VISIBLE)

            // initialize qty
            mItemQty = 1
            // Writing "1" into the field also refreshes the button label through setItemPrice.
            setQtyFieldQty()

            // store for calculating item cost later
            mItemBaseCost = menuItem.getDefaultMenuPrice()

            // bind quantity buttons for zero modifier selection items
            (itemView.findViewById(R.id.qty_minus_btn) as Button).setOnClickListener {
                decreaseItemQuantity()
            }

            (itemView.findViewById(R.id.qty_plus_btn) as Button).setOnClickListener {
                increaseItemQuantity()
            }

            mItemQtyField?.addTextChangedListener( object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Empty or non-numeric text is ignored, so clearing the field keeps the
                    // previous quantity.
                    var intValue : Int? = s.toString().toIntOrNull()
                    if(intValue != null){
                        setItemQuantity(intValue)
                        // Keeps the cursor at the end of the typed number after each change.
                        mItemQtyField?.setSelection(s.toString().length)
                    }
                }
            })

        } else {
            (itemView.findViewById(R.id.add_item_bar) as LinearLayout).setVisibility(View.GONE)
        }

        mTitleView?.setText(menuItem.name)
        mDescriptionView?.setText(menuItem.description)

        // Refreshes the button label after the price and quantity fields above have been set.
        setItemPrice()

        if (menuItem.images != null) {
            mItemImage?.setVisibility(View.VISIBLE)
            // When images exist but no category image is found, the image view is hidden, just as
            // when there are no images.
            val img = menuItem.getProductCategoryImage()
            if (img != null) {
                Picasso.get().load(img.url).into(mItemImage)
            } else {
                mItemImage?.setVisibility(View.GONE);
            }
        } else {
            mItemImage?.setVisibility(View.GONE)
        }

        var flag = menuItem.flag()
        if (flag != null) {
            mFlagText?.visibility = View.VISIBLE
            mFlagText?.text = menuItem.flag()
        } else {
            mFlagText?.visibility = View.GONE
        }
    }

    /**
     * Writing the text fires the watcher, which passes the same number back through
     * setItemQuantity.
     */
    fun setQtyFieldQty() {
        mItemQtyField?.setText(mItemQty.toString())
        setItemPrice()
    }

    /**
     * Positive values are stored; zero or negative input is clamped to 1. The field is not
     * rewritten, so typing "0" leaves 0 visible while the quantity is 1.
     */
    fun setItemQuantity(qty: Int) {
        if (qty > 0 && (mItemQty == null || qty != mItemQty)) {
            mItemQty = qty
        }
        if (qty < 1) {
            mItemQty = 1
        }
        setItemPrice()
    }

    /**
     * A null quantity starts at 1 instead of being incremented.
     */
    fun increaseItemQuantity() {
        if (mItemQty != null) {
            mItemQty = mItemQty!! + 1
        } else {
            mItemQty = 1
        }
        setQtyFieldQty()
    }

    /**
     * The quantity never drops below 1: pressing minus at 1 (or while null) leaves it at 1.
     */
    fun decreaseItemQuantity() {
        if (mItemQty != null && mItemQty!! > 1) {
            mItemQty = mItemQty!! - 1
        } else {
            mItemQty = 1
        }
        setQtyFieldQty()
    }

    /**
     * With a base cost of 8.5 and a quantity of 3, costVal is 25.5, which is formatted by
     * roundCurrencyToString into "Add to Bag - $…".
     */
    fun setItemPrice() {
        if (mItemBaseCost != null && mItemQty != null) {
            var costVal = mItemBaseCost?.times(mItemQty!!)
            var costStr = roundCurrencyToString(costVal!!)
            mAddItem?.setText("Add to Bag - $" + costStr)
        }
    }

}
