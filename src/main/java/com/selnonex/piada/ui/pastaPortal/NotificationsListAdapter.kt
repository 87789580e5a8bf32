package com.selnonex.piada.ui.pastaPortal

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.extensions.setSingleClickListener

class NotificationsListAdapter(private val list: List<Notification>,
                               val onMessageClickListener: (Notification) -> Unit) : RecyclerView.Adapter<NotificationsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NotificationsViewHolder(LayoutInflater.from(parent.context), parent)

    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
        // Set on every bind because holders are recycled; it captures this position's item, so a
        // reused row reports the notification it now shows.
        holder.itemView.setSingleClickListener {
            onMessageClickListener(item)
        }
    }

    override fun getItemCount(): Int = list.size
}
