/*
 * Backs a ListView of modifier options, inflating a new row for each position that shows the
 * option's name, price, calories, image and a checkbox. The checkbox first reflects isSelected
 * against the constructor's selectedCustomizations. While the row is attached to a window, it also
 * follows each later value of selectionsObserver. includedIngredients maps an option id to another
 * option id, which reverses what counts as selected for that option. Rendering the final position
 * reports back through lastItemAdded(true), which can happen more than once as the list lays out
 * or scrolls.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.selnonex.piada.R
import com.selnonex.piada.data.models.ModifierOption
import com.squareup.picasso.Picasso

class CustomizeItemListAdapter(
    private val context: Context,
    private val dataSource: List<ModifierOption>,
    private var includedIngredients: HashMap<String, String?>?,
    private var selectedCustomizations: List<ModifierOption>?,
    private var selectionsObserver: MutableLiveData<MutableList<ModifierOption>>,
    private val lifecycleOwner: LifecycleOwner,
    private var lastItemAdded: (Boolean) -> Unit
) : BaseAdapter() {
    /**
     * Fetched once and used to inflate every row.
     */
    private val inflater: LayoutInflater = context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // convertView is not reused, so every call builds a new row with its own observer and
        // attach listener.
        val rowView: View = inflater.inflate(R.layout.partial_customize_item, parent, false)
        val name = rowView.findViewById<TextView?>(R.id.item_title)
        val desc = rowView.findViewById<TextView?>(R.id.item_calories)
        val price = rowView.findViewById<TextView?>(R.id.item_price)
        val image: ImageView = rowView.findViewById(R.id.item_image)
        rowView.isEnabled = false
        val item = getItem(position) as ModifierOption
        val selectedItem = isSelected(item, selectedCustomizations)
        name?.text = item.name
        // The price shows only for a positive cost, so a cost of null or 0 hides the price view.
        if (item.cost != null && item.cost!! > 0) {
            price?.text = "+ $" + item.cost
        } else {
            price?.visibility = View.GONE
        }
        if (item.basecalories != null) {
            desc?.text = "(" + item.basecalories + " cal)"
        } else {
            desc?.visibility = View.GONE
        }

        // The checkbox is taken as the last child of the row layout's root, so the cast depends on
        // that view staying last in partial_customize_item.
        val rowViewGroup = (rowView as ViewGroup).children
        val imgCheckbox = rowViewGroup.last() as ImageView
        rowView.setBackgroundColor(rowView.resources.getColor(R.color.transparentGrayClear))

        if (selectedItem) {
            imgCheckbox.setImageResource(R.drawable.ic_checkbox_checked)
        } else {
            imgCheckbox.setImageResource(R.drawable.ic_checkbox_unchecked)
        }

        // The row observes the selections only while it is on screen, which keeps its checkbox in
        // step with later selection changes. Rows that ListView only measures never observe.
        val rowObserver = Observer<MutableList<ModifierOption>> {
            if (isSelected(item, it)) {
                imgCheckbox.setImageResource(R.drawable.ic_checkbox_checked)
            } else {
                imgCheckbox.setImageResource(R.drawable.ic_checkbox_unchecked)
            }
        }
        rowView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = selectionsObserver.observe(lifecycleOwner, rowObserver)
            override fun onViewDetachedFromWindow(v: View) = selectionsObserver.removeObserver(rowObserver)
        })
        if (item.images != null) {
            Picasso.get().load(item.getOptionImage()).into(image)
        }
        // Fires on every render of the last position, not just the first.
        if (position + 1 == dataSource.size) {
            lastItemAdded(true)
        }
        return rowView
    }

    /**
     * An included ingredient counts as selected unless the option it maps to is among the
     * selections; any other option counts as selected when it is among the selections.
     */
    fun isSelected(option: ModifierOption, selections: List<ModifierOption>?): Boolean {
        val selectedItem =
            selections?.firstOrNull { it.id == option.id }
        // For example, with includedIngredients {"A" to "B"}, option A counts as selected until an
        // option with id "B" is among the selections. A key whose value is null is handled like a
        // missing key, because get returns null in both cases.
        if (includedIngredients != null) {
            if (includedIngredients!![option.id] != null) {
                val mappedId = includedIngredients!![option.id]
                val mappedItem =
                    selections?.firstOrNull { it.id == mappedId }
                if (mappedItem == null)
                    return true
            } else if (selectedItem != null) {
                return true
            }
        } else if (selectedItem != null) {
            return true
        }
        return false
    }
}
