/*
 * Binds a fixed list of menu items into rows and routes taps by item type. Items with modifiers
 * open through onItemClickListener when the row is tapped. Other items are added directly through
 * their add button, using the quantity held by the row.
 */
package com.selnonex.piada.ui.ordering.menu.category

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.extensions.setSingleClickListener

class MenuItemListAdapter(
    private val list: List<MenuItem>,
    val onItemClickListener: (MenuItem) -> Unit,
    val onAddItemClickListener: (MenuItem, Int) -> Unit
):
    RecyclerView.Adapter<MenuItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return MenuItemViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        val item = list[position]
        if (item.hasModifiers()) {
            holder.mMenuItem?.setSingleClickListener {
                onItemClickListener(item)
            }
        } else {
            // Holders are recycled, so the row listener left by an item with modifiers must be
            // cleared before the row shows a plain item.
            holder.mMenuItem?.setOnClickListener(null)
             holder.mAddItem?.setSingleClickListener {
                // Nothing is added while the holder has no quantity.
                holder.mItemQty?.let { qty ->
                    onAddItemClickListener(item, qty)
                }
            }
        }
        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size
}
