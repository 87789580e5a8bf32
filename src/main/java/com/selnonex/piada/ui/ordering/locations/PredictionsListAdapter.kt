/*
 * Binds a fixed list of place autocomplete predictions to RecyclerView rows and passes the tapped
 * prediction to the caller's callback. Rows come from PredictionsViewHolder, and getItemCount
 * bounds the positions that onBindViewHolder reads.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.selnonex.piada.extensions.setSingleClickListener

class PredictionsListAdapter(
    private val list: List<AutocompletePrediction>,
    val onClickListener: (AutocompletePrediction) -> Unit
) : RecyclerView.Adapter<PredictionsViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionsViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return PredictionsViewHolder(inflater, parent)
  }

  override fun onBindViewHolder(holder: PredictionsViewHolder, position: Int) {
    val prediction = list[position]
    // Reset on every bind because holders are reused for other positions.
    holder.itemView?.setSingleClickListener { onClickListener(prediction) }
    prediction?.let { holder.bind(it) }
  }

  override fun getItemCount(): Int = list.size

}
