/*
 * Builds the rows of a protein choice list from ModifierOption items, where each item may be
 * paired with an "extra" option from extras. Each row's checkbox, price label, slide-out panel and
 * text color follow a shared LiveData list of current selections. getView inflates a row and sets
 * its first state from selectedCustomizations. It then observes selectionsObserver while the row
 * is attached to a window and stops on detach. isSelected and extraIsSelected decide what counts
 * as selected, and includedIngredients reverses that test for mapped ids. Taps are only passed out
 * through the callbacks; this adapter never edits the selection list itself.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.R
import com.selnonex.piada.data.models.ModifierOption
import com.selnonex.piada.helpers.roundCurrencyToString
import com.squareup.picasso.Picasso

class ProteinItemListAdapter(private val context: Context,
                             private val dataSource: List<ModifierOption>,
                             private val extras: List<ModifierOption>?,
                             private var includedIngredients: HashMap<String, String?>?,
                             private var selectedCustomizations: List<ModifierOption>?,
                             private var selectionsObserver: MutableLiveData<MutableList<ModifierOption>>,
                             private val lifecycleOwner: LifecycleOwner,
                             val onItemClickListener: (ModifierOption, View, Int) -> Unit,
                             val onExtraClickListener: (ModifierOption, ModifierOption, View, Int) -> Unit,
                             private var lastItemAdded: (Boolean) -> Unit
                            ) : BaseAdapter() {
    /**
     * Inflater taken from the context's system service and used to inflate a fresh row on every
     * getView call.
     */
    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids do not stay stable when dataSource changes.
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    @SuppressLint("InflateParams", "ResourceAsColor")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so each call builds a new row with its own listeners and its own
        // LiveData observer.
        val view = inflater.inflate(R.layout.partial_protein_item, parent, false)
        val title = view.findViewById<TextView>(R.id.item_title)
        val calories = view.findViewById<TextView>(R.id.item_calories)
        val price = view.findViewById<TextView>(R.id.item_price)
        val extraPrice = view.findViewById<TextView>(R.id.item_extra_price)
        val extraPriceRight = view.findViewById<TextView>(R.id.item_extra_price_right)
        val image = view.findViewById<ImageView>(R.id.item_image)
        val extraWrapper = view.findViewById<RelativeLayout>(R.id.extra_wrapper)
        val item = getItem(position) as ModifierOption?
        val isSelected = isSelected(item!!, this.selectedCustomizations)
        // The extra is the entry in extras whose id equals item.correspondingOptionId; it is null
        // when extras is null or nothing matches.
        val extra = if (extras != null) {
            extras.find {
                it.id == item.correspondingOptionId
            }
        } else {
            null
        }
        if (item.correspondingOptionId != null) {
            extraIsSelected(item.correspondingOptionId!!, this.selectedCustomizations)
        }

        title?.text = item.name

        val cost = item.cost
        // The base price shows only for a positive cost, as "+ $" followed by
        // roundCurrencyToString(cost); a null or zero cost hides the label.
        if (cost != null && cost > 0) {
            price?.text = "+ $${roundCurrencyToString(cost)}"
        } else {
            price?.visibility = View.GONE
        }

        // Both extra price labels are filled only when a matching extra exists with a positive
        // cost; otherwise they keep their layout text.
        extra?.run {
            val extraCost = this.cost
            if (extraCost != null && extraCost > 0) {
                extraPrice?.text = "+ $${roundCurrencyToString(extraCost)}"
                extraPriceRight?.text = "$${roundCurrencyToString(extraCost)}"
            }
        }

        // The assignment inside run yields Unit, which is non-null, so the elvis branch runs only
        // when basecalories itself is null.
        item.basecalories?.run {
            calories?.text = "($this cal)"
        } ?: run {
            calories?.visibility = View.GONE
        }

        val innerRow = view.findViewById<RelativeLayout>(R.id.inner_row)
        // The checkbox is taken to be the last child of inner_row; the cast throws if the layout
        // puts another view type last.
        val innerCheckbox = innerRow.children.last() as ImageView

        innerRow.setOnClickListener {
            onItemClickListener(item, view, position)
        }
        // The listener unwraps extra with !!, so this tap expects the row to have a matching
        // extra.
        extraWrapper.setOnClickListener {
            onExtraClickListener(extra!!, item, view, position)
        }

        // Set default states
        when {
            // A selected item checks the main box and slides the panel open whether or not the
            // extra is selected; the double checkbox is checked only when the extra is selected
            // too.
            isSelected -> {
                innerCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
                if (extra != null && extraIsSelected(extra.id, this.selectedCustomizations)) {
                    val doubleCheckbox = view.findViewById<ImageView>(R.id.double_checkbox)
                    doubleCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
                    animateProteinRow(view, true)
                } else {
                    animateProteinRow(view, true)
                }
            }
            // When only the extra is selected, the main box is shown checked and the panel is left
            // where it is.
            extra != null
                    && extraIsSelected(extra.id, this.selectedCustomizations) -> {

                innerCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
            }
            else -> {
                // With nothing selected, the panel is slid back only if it is currently open,
                // which avoids animating rows that are already closed.
                if (extraPanelIsOpen(view)) {
                    animateProteinRow(view, false)
                }
                innerCheckbox?.setImageResource(R.drawable.ic_checkbox_unchecked)
            }
        }

        // On active selection change, update appearance, while the row is on screen
        val observer = androidx.lifecycle.Observer<MutableList<ModifierOption>> {
            // isGrill is true when any current selection is in the grill item group, whichever row
            // it came from.
            val isGrill = it?.find { option -> option.isGrillItemGroup() } !== null
            val extraIsSelected = extra !== null && extraIsSelected(extra.id, it)
            var shouldBeDisabled = false

            // When some grill selection exists and this item is not selected, the row shows
            // item_extra_price in place of item_price.
            if (isGrill && !isSelected(item, it)) {
                setDoublePricing(true, view)
            } else {
                setDoublePricing(false, view)
            }

            if (isSelected(item, it)) {
                run finds@ {
                    innerCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
                    val doubleCheckbox = view.findViewById<ImageView>(R.id.double_checkbox)

                    if (extra !== null) {
                        if (extraIsSelected) {
                            animateProteinRow(view, true)
                            doubleCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
                            return@finds
                        } else {
                            // Confirm that the other option was set to be grill group
                            val isFullyExtrasGrill = it?.find { option ->
                                option.isExtraGrillItemGroup()
                            } !== null

                            if (isFullyExtrasGrill) {
                                animateProteinRow(view, false)
                            } else {
                                animateProteinRow(view, true)
                            }

                            doubleCheckbox?.setImageResource(R.drawable.ic_checkbox_unchecked)
                            return@finds
                        }
                    }

                    // This is reached only when the item has no extra: the panel closes and the
                    // double checkbox is cleared.
                    animateProteinRow(view, false)
                    doubleCheckbox?.setImageResource(R.drawable.ic_checkbox_unchecked)
                }
            } else if (extra !== null && extraIsSelected) {
                innerCheckbox?.setImageResource(R.drawable.ic_checkbox_checked)
            } else {
                // The count includes options in either grill group, and an option in both counts
                // once. For example, two grill-group selections give 2, which greys out this
                // unselected row; one gives 1, which leaves it black.
                val grillCount = it?.filter { o ->
                    o.isGrillItemGroup() || o.isExtraGrillItemGroup()
                }?.size

                if (grillCount != null && grillCount > 1) {
                    shouldBeDisabled = true
                }

                innerCheckbox?.setImageResource(R.drawable.ic_checkbox_unchecked)
                if (extraPanelIsOpen(view)) {
                    animateProteinRow(view, false)
                }
            }

            setDisabled(shouldBeDisabled, view)
        }
        // Tying observe and removeObserver to window attachment stops off-screen rows from being
        // updated. LiveData also sends the current value when observation starts, and only while
        // lifecycleOwner is active.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = selectionsObserver.observe(lifecycleOwner, observer)
            override fun onViewDetachedFromWindow(v: View) = selectionsObserver.removeObserver(observer)
        })

        // The image loads only when item.images is non-null; getOptionImage picks the URL that
        // Picasso loads into the row's ImageView.
        if (item.images != null) {
            val imageUrl = item.getOptionImage()
            Picasso.get().load(imageUrl).into(image)
        }

        // This fires each time the last position's row is built, so it can run again whenever the
        // list lays that row out.
        if (position + 1 == dataSource.size) {
            lastItemAdded(true)
        }

        return view
    }

    /**
     * Only the text colors change, grey or black; item_extra_price_right keeps its color and the
     * click listeners stay active.
     */
    fun setDisabled(shouldBeDisabled: Boolean, view: View) {
        val disabledColor = view.context.getColor(R.color.grey)
        val defaultColor = view.context.getColor(R.color.black)

        if (shouldBeDisabled) {
            view.findViewById<TextView>(R.id.item_title).setTextColor(disabledColor)
            view.findViewById<TextView>(R.id.item_calories).setTextColor(disabledColor)
            view.findViewById<TextView>(R.id.item_price).setTextColor(disabledColor)
            view.findViewById<TextView>(R.id.item_extra_price).setTextColor(disabledColor)
        } else {
            view.findViewById<TextView>(R.id.item_title).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.item_calories).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.item_price).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.item_extra_price).setTextColor(defaultColor)
        }
    }

    /**
     * Shows exactly one of item_price and item_extra_price, so only one price is visible after
     * each observer update.
     */
    fun setDoublePricing(doublePricing: Boolean, view: View) {
        val price = view.findViewById<TextView>(R.id.item_price)
        val extraPrice = view.findViewById<TextView>(R.id.item_extra_price)

        if (doublePricing) {
            price.visibility = View.GONE
            extraPrice.visibility = View.VISIBLE
        } else {
            price.visibility = View.VISIBLE
            extraPrice.visibility = View.GONE
        }
    }

    /**
     * Any negative translationX counts as open, including frames partway through a slide.
     */
    fun extraPanelIsOpen(view: View): Boolean {
        // Opening with animation changes row_wrapper x position to negative
        val extraPanel = view.findViewById<CardView>(R.id.row_wrapper)
        return extraPanel.translationX < 0
    }

    fun animateProteinRow(view: View, shouldAnimateExtra: Boolean) {
        val extraPanel = view.findViewById<CardView>(R.id.row_wrapper)
        extraPanel.layoutParams
        // The open offset is 72 dp to the left in pixels; for example, a density of 2.0 gives -144
        // px.
        val px = -72 * view.context.resources.displayMetrics.density

        // With a single target value, ObjectAnimator starts from the current translationX, so
        // repeated calls move the panel from wherever it is to that target over 300 ms.
        if (shouldAnimateExtra) {
            val mover: ObjectAnimator = ObjectAnimator.ofFloat(extraPanel, "translationX", px)
            mover.duration = 300
            mover.interpolator = AnticipateOvershootInterpolator()
            mover.start()
        } else {
            val mover: ObjectAnimator = ObjectAnimator.ofFloat(extraPanel, "translationX", 0f)
            mover.duration = 300
            mover.interpolator = AnticipateOvershootInterpolator()
            mover.start()
        }
    }

    /**
     * If includedIngredients maps optionId to another id, the extra counts as selected only when
     * that mapped id is absent from selections. For example, with {"A" to "B"}, selections [B]
     * give false and [] give true. A null selections list also gives true here. Without a mapping,
     * the result is true only when optionId is in selections.
     */
    fun extraIsSelected(
        optionId: String,
        selections: List<ModifierOption>?
    ): Boolean {
        val isBase = selections?.find {
            it.id == optionId
        }

        if (includedIngredients !== null) {
            if (includedIngredients!![optionId] !== null) {
                val includedId = includedIngredients!![optionId]
                return selections?.find { it.id == includedId } === null
            } else if (isBase !== null) {
                return true
            }
        } else if (isBase !== null) {
            return true
        }
        return false
    }

    /**
     * Uses the same rule as extraIsSelected, applied to option.id. With no mapping for the option
     * and a null or empty selection list, the result is false.
     */
    fun isSelected(option: ModifierOption, selections: List<ModifierOption>?): Boolean {
        val modifier = selections?.find { it.id == option.id }

        if (includedIngredients !== null) {
            if (includedIngredients!![option.id] !== null) {
                val includedId = includedIngredients!![option.id]
                val includedMod = selections?.find { it.id == includedId }

                return includedMod === null
            } else if (modifier !== null) {
                return true
            }
        } else if (modifier !== null) {
            return true
        }
        return false
    }
}
