/*
 * Shows basket items as rows in a list view, one row per BasketItem in the given list. The row's
 * title, price and chosen options come from the item, and each row uses the partial_bag_item
 * layout.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.BasketItem

class BasketItemListAdapter(
    private val context: Context,
    private val dataSource: List<BasketItem>
): BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = dataSource.size

    override fun getItem(position: Int): Any = dataSource[position]

    /**
     * The row id is just the position, so ids do not follow an item if the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call, and convertView is not reused.
        val rowView = inflater.inflate(R.layout.partial_bag_item, parent, false)

        val titleTextView = rowView.findViewById(R.id.item_title) as TextView?
        val priceTextView = rowView.findViewById(R.id.item_price) as TextView?
        val choicesTextView = rowView.findViewById(R.id.item_choices) as TextView?

        val item = getItem(position) as BasketItem
        // joinToString separates choices with ", ", and an item with no choices shows an empty
        // line.
        val choicesString = item.choices.joinToString()
        when {
            // Only quantities above one get a prefix: quantity 3 of "Salad" gives "3x Salad",
            // while 1 or less gives "Salad".
            item.quantity > 1 -> titleTextView?.text = "${item.quantity}x ${item.name}"
            else -> titleTextView?.text = item.name
        }
        // totalcost is shown in its plain string form after "$", with no rounding here.
        priceTextView?.text = "$" + item.totalcost
        choicesTextView?.text = choicesString

        return rowView
    }
}
