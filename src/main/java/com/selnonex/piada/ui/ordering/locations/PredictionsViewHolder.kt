/*
 * Inflates one prediction row and fills its text views from an AutocompletePrediction; the views
 * are looked up once in init and reused on every bind.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.selnonex.piada.R

class PredictionsViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
  RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_prediction_item, parent, false)) {
  private var mTitleView: TextView? = null
  private var mAddrView: TextView? = null
  private var mCityStateZipView: TextView? = null

  init {
    mTitleView = itemView.findViewById(R.id.list_title)
    mAddrView = itemView.findViewById(R.id.list_addr1)
    mCityStateZipView = itemView.findViewById(R.id.list_city_state_zip)
  }

  fun bind(prediction: AutocompletePrediction) {
    // A null style argument asks the Places API for the primary and secondary text without span
    // styling, so toString yields plain text.
    mTitleView?.text = prediction.getPrimaryText(null).toString()
    mAddrView?.text = prediction.getSecondaryText(null).toString()
  }
}
