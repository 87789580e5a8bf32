/*
 * Holds one inflated location row and fills its text views from a Restaurant: the name, the street
 * address, a city-state-zip line and a distance label. Each view is looked up as nullable, so a
 * field whose id is not in the layout is skipped.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Restaurant

class LocationsViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
    inflater.inflate(R.layout.partial_location_item, parent, false)
) {
    private val mTitleView: TextView? = itemView.findViewById(R.id.list_title)
    private val mMilesAwayView: TextView? = itemView.findViewById(R.id.list_mi_away)
    private val mAddrView: TextView? = itemView.findViewById(R.id.list_addr1)
    private val mCityStateZipView: TextView? = itemView.findViewById(R.id.list_city_state_zip)
    private var mLocalFavoriteState: Boolean? = null
    var mOrderView: Button? = itemView.findViewById(R.id.order_btn)
    var mDirectionsView: Button? = itemView.findViewById(R.id.directions_btn)

    fun bind(location: Restaurant, userLoggedIn: Boolean) {
        mLocalFavoriteState = location.isfavorited

        mTitleView?.text = location.name

        // With no distance the label becomes INVISIBLE, not GONE, so it still takes up its space;
        // a distance of 2.4 gives "2.4 mi. away".
        if (location.milesaway != null) {
            mMilesAwayView?.text = "${location.milesaway} mi. away"
            mMilesAwayView?.visibility = View.VISIBLE
        } else {
            mMilesAwayView?.visibility = View.INVISIBLE
        }

        mAddrView?.text = location.streetaddress

        mCityStateZipView?.text = "${location.city}, ${location.state} ${location.zip}"
    }
}
