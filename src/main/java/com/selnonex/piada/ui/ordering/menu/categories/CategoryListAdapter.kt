/*
 * Shows a fixed list of menu categories in a RecyclerView, creating one CategoryViewHolder per row
 * and passing taps on a row's card background to the callback given to the constructor.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.extensions.setSingleClickListener

class CategoryListAdapter(
    private val list: List<MenuCategory>,
    val onCategoryClickListener: (MenuCategory) -> Unit
) : RecyclerView.Adapter<CategoryViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CategoryViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category: MenuCategory = list[position]
        // Set on every bind so that a recycled holder reports the category it now shows, not the
        // one it was first bound to.
        holder.mCardBackground.setSingleClickListener {
            onCategoryClickListener.invoke(category)
        }
        holder.bind(category)
    }

    override fun getItemCount(): Int = list.size
}
