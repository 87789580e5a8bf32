/*
 * Fills a pending-order card with the order's handoff mode, its ready time and a cleaned-up store
 * name. The ready time is parsed as New York time and, when an offset is given, moved to the
 * order's own UTC offset. It is then printed as a clock time if it falls on today's date, or as a
 * short date otherwise.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.RecentOrder
import java.util.TimeZone
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

// ViewHolder for cards in the recycler view for pending Orders
class PendingOrdersViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_pending_order, parent, false)) {

    private var upcomingOrderText: TextView? = null
    private var upcomingOrderLocationText: TextView? = null

    init {
        upcomingOrderText = itemView.findViewById(R.id.upcomingOrderText)
        upcomingOrderLocationText = itemView.findViewById(R.id.upcomingOrderLocation)
    }


    fun bind(recentOrder: RecentOrder)
    {

        val utc_offset = recentOrder.utc_offset
        val readyTimeStr = recentOrder.readytime

        // readytime must match yyyyMMdd HH:mm exactly, or parseDateTime throws.
        val estFormatter = DateTimeFormat.forPattern("yyyyMMdd HH:mm").withZone(
            DateTimeZone.forTimeZone(
                TimeZone.getTimeZone(
                    "America/New_York"
            )
            ))

        var readyDateTime = estFormatter.parseDateTime(readyTimeStr)

        if(utc_offset != null)
            // withZone keeps the instant and changes only the zone it is shown in, so 18:30 read
            // as New York time while New York is at UTC-5 shows as 5:30 PM with an offset of -6.
            readyDateTime = estFormatter.parseDateTime(readyTimeStr).withZone(DateTimeZone.forOffsetHours(utc_offset!!))

        val formatter : DateTimeFormatter
        // LocalDate() is today in the device's default zone, while readyDateTime's date is in New
        // York or the order's offset, so near midnight the two can disagree.
        if (readyDateTime.toLocalDate() == LocalDate())
            formatter = DateTimeFormat.forPattern("h:mm a")
        else
            formatter = DateTimeFormat.forPattern("MM/dd/YY")

        val readyTimeString = formatter.print(readyDateTime)

        upcomingOrderText?.text = "Recent " + recentOrder.getFriendlyHandoffMode() + " Order"

        if(recentOrder.vendorname != null)  {
            // capitalize the proper words (ignore 'piada')
            var vendorString: String = ""
            // Every word is lowercased then capitalized, and any word equal to piada in any case
            // is dropped, so PIADA WEST SIDE gives West Side with a trailing space.
            for(str in recentOrder.vendorname!!.split(" "))
            {
                val lower = str.toLowerCase()
                if(lower == "piada") continue
                vendorString += (lower.capitalize() + " ")
            }
            upcomingOrderLocationText?.text = readyTimeString + " - Piada " + vendorString
        }

        else
        {
            upcomingOrderLocationText?.text = readyTimeString + " - Piada"
        }


    }

}
