/*
 * Basket holds one basket's pricing, handoff, discount, donation and custom-field data, with
 * helpers that derive labels, totals and times from those fields. Most helpers read the mutable
 * fields at call time, so changes made through the var properties show up in later results.
 * Discount and reward helpers split the discount lists by exact string type tags.
 * calculatedEarliestReadyTime takes the raw earliestreadytime, adds the location buffer and rounds
 * it, then checks the location's hours and may move the time to the next day's opening.
 */
package com.selnonex.piada.data.models

import com.selnonex.piada.helpers.roundDateTime
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class Basket(
    val allowsTips: Boolean,
    val appliedrewards: List<AppliedReward>?,
    val contactNumber: String,
    val contextualPricing: String,
    val coupon: Coupon,
    val coupons: List<Coupon>,
    val coupondiscount: Float?,
    val customerhandoffcharge: Float,
    val customfields: List<CustomField>,
    val customfieldsvalue: String,
    var deliverymode: String,
    val deliveryaddress: DeliveryAddress?,
    var discount: Float,
    var discounts: MutableList<BasketDiscount>,
    var deriveddiscounts: MutableList<BasketDiscount>?,
    var donations: MutableList<BasketDonation>,
    var earliestreadytime: String,
    val id: String,
    val isupsellenabled: Boolean,
    val leadtimeestimate: Int?,
    var loyaltymode: String?,
    var discountmode: String?,
    val mode: String,
    var salestax: Double,
    var subtotal: Float,
    val suggestedtipamount: Float,
    val suggestedtippercent: Float,
    val taxesvalue: String,
    var tax: Double?,
    var taxes: List<BasketTax>?,
    val timemode: String,
    val timewanted: String?,
    var tip: Double,
    var total: Float,
    var fees: MutableList<BasketFee>,
    var totalfees: Float,
    var totaldonations: Double?,
    val vendoronline: Boolean,
    val wasupsold: Boolean,
    val products: List<BasketItem>,
    var location: Restaurant?,
    val vendorid: String?
) {
    /**
     * With a location the short form is used; without one, handoff and product details are printed
     * instead.
     */
    override fun toString(): String = when (location) {
        null -> "id: $id,$contactNumber $deliverymode $earliestreadytime $products, $vendorid $deliverymode timemode: $timemode timewanted: $timewanted"
        else -> {
            "id: $id  tax: $tax mode: $total location: $location"
        }
    }

    /**
     * True only for the drivethru, pickup and dinein codes; curbside, curbside_real, dispatch and
     * any other value give false.
     */
    val isRefuelFriendlyHandoffMode: Boolean
        get() {
            return when (deliverymode) {
                handoffModes.driveThru.value -> { // drivethru
                    true
                }
                handoffModes.counterPickup.value -> {
                    true
                }
                "dinein" -> {
                    true
                }
                else -> false
            }
        }
    /**
     * Accepts the same three codes as isRefuelFriendlyHandoffMode, but for a given mode; null and
     * unknown codes return false.
     */
    fun validateRefuelFriendlyMode(handoffMode: String?): Boolean {
        when (handoffMode) {
            handoffModes.driveThru.value -> return true
            handoffModes.counterPickup.value -> return true
            "dinein" -> return true
            else -> return false
        }
    }

    val friendlyHandoffMode: String
        get() {
            if (this.deliverymode != null) {
                // Unknown codes fall through to an empty label. The "curbside" code, which
                // handoffModes names grabAndGo, shows as "Grab & Go", while "curbside_real" shows
                // as "Curbside".
                when (this.deliverymode) {
                    "drivethru" -> {
                        return "Drive-Thru"
                    }
                    "dinein" -> {
                        return "Dine In"
                    }
                    "pickup" -> {
                        return "Counter Pickup"
                    }
                    "dispatch" -> {
                        return "Delivery"
                    }
                    "curbside" -> {
                        return "Grab & Go"
                    }
                    "curbside_real" -> {
                        return "Curbside"
                    }
                    else -> {
                        return ""
                    }
                }
            }

            return ""
        }

    enum class paymentMethodType(val value: String) {
        newCreditCard("newCreditCard"),
        savedCard("savedCard"),
        newGiftCard("giftCard"),
        prepaid("prepaid")
    }

    /**
     * value holds the raw code compared against deliverymode. The dinein and curbside_real codes
     * have no entry here and are matched as string literals.
     */
    enum class handoffModes(val value: String) {
        driveThru("drivethru"),
        grabAndGo("curbside"),
        dispatch("dispatch"),
        counterPickup("pickup")
    }

    // True when the listed discount amounts add up to the basket's discount
    var discountsValid: Boolean = false
        get() {
            var total = 0.0
            for (i in discounts) {
                total += i.amount ?: 0.0
            }

            val formattedTotal = String.format(Locale.US, "%.2f", discount)

            return String.format(Locale.US, "%.2f", total).toDouble() == formattedTotal.toDouble()
        }

    fun getCombinedTaxes(): Double {
        // A non-null taxes list takes precedence even when it is empty, which then yields 0.0
        // whatever tax holds. For example, taxes of 1.2 and 0.8 give 2.0.
        return if (taxes != null) {
            var newTotal = 0.0
            for(i in taxes!!) {
                newTotal += i.tax
            }
            newTotal
        } else {
            var nTax: Double = 0.0
            if (tax != null) {
                nTax = tax!!
            }

            nTax
        }
    }

    fun calculatedEarliestReadyTime(): DateTime {
        // earliestreadytime must match "yyyyMMdd HH:mm", otherwise parsing throws.
        var earliestReadyTime = DateTimeFormat.forPattern("yyyyMMdd HH:mm").parseDateTime(earliestreadytime)

        if (location != null) {
            // order_buffer_time is added in minutes before rounding, so the rounding applies to
            // the buffered time.
            earliestReadyTime = earliestReadyTime.plusMinutes(location!!.order_buffer_time)
        }

        // The !! makes a null result from roundDateTime throw instead of returning.
        earliestReadyTime = roundDateTime(earliestReadyTime)!!

        if (location != null) {
            // The long day name is rendered in English and cut to three
            // letters, so "Monday" becomes "Mon" before the hours lookup.
            val fullDay = earliestReadyTime.toCalendar(Locale.ENGLISH).getDisplayName(
                Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH)
            var hoursOfDay: CalendarRange?

            hoursOfDay = if(deliverymode != null) {
                location!!.getHoursRangeForDay(fullDay.take(3), deliverymode)
            } else {
                location!!.getHoursRangeForDay(fullDay.take(3), null)
            }

            // The closing check runs only when the location has an hours range for that day. For
            // example, a closing time of 21:00 gives 20:45, so a ready time of 20:50 moves to the
            // next day's opening, or stays unchanged if that opening is null.
            if (hoursOfDay != null) {
                val hoursOfDayFormatter = DateTimeFormat.forPattern("yyyyMMdd HH:mm")
                val hoursStartDate = hoursOfDayFormatter.parseDateTime(hoursOfDay.start)
                    .plusMinutes(15)
                val hoursEndDate = hoursOfDayFormatter.parseDateTime(hoursOfDay.end)
                    .minusMinutes(15)
                val openTime = location!!.getOpeningTimeForDate(earliestReadyTime)
                val closingTime = location!!.getClosingTimeForDate(earliestReadyTime)
                val safeClosingTime = closingTime?.minusMinutes(15)
                // if ready time is at or after the safe closing time, use the next day's opening time
                if (safeClosingTime != null && earliestReadyTime.compareTo(safeClosingTime) >= 0) {
                    earliestReadyTime = location!!.getOpeningTimeForDate(
                        earliestReadyTime.plusDays(
                            1
                        )
                    ) ?: earliestReadyTime
                }
            }
        }

        return earliestReadyTime
    }

    fun hasRoundUpEnabled(): Boolean {
        val donation = roundUpDonation()
        // A round-up entry with an amount of 0.0 or less counts as disabled.
        return donation != null && donation.amount > 0.0
    }

    // Finds the round-up donation by its id or its description
    fun roundUpDonation(): BasketDonation? {
        var roundUpDonation: BasketDonation? = null
        // An empty list gives null. Otherwise the first donation whose id is "648" or whose
        // description equals "round up", ignoring case, is returned.
        if (donations.count() > 0) {
            roundUpDonation = donations.firstOrNull { d -> d.id == "648" || d.description.lowercase() == "round up" }
        }

        return roundUpDonation
    }

    fun nonLoyaltyDiscounts(): MutableList<BasketDiscount>? {
        // Returns null when deriveddiscounts is null. Otherwise it builds a new list, so changes
        // to the result do not touch the basket. The type match is exact and case-sensitive.
        val filteredList = deriveddiscounts?.filter { it.type == "Coupon" }?.toMutableList()
        return filteredList
    }

    fun manuallyAppliedRewards(): MutableList<BasketDiscount>? {
        // Works like nonLoyaltyDiscounts but keeps only entries typed "Loyalty".
        val filteredList = deriveddiscounts?.filter { it.type == "Loyalty" }?.toMutableList()
        return filteredList
    }

    fun autoAppliedRewards(): MutableList<BasketDiscount> {
        // Reads discounts rather than deriveddiscounts, so the result is never null, though it may
        // be empty.
        val filteredList = discounts.filter { it.type == "Auto-Applied Loyalty" }.toMutableList()
        return filteredList
    }

    fun fundraiserOrg(vfcId: String?): String? {
        // A null vfcId, no matching id, or only empty values gives null. If several fields share
        // the id, the last one with a non-empty value wins.
        var fundraiserOrg: String? = null

        if (customfields.count() > 0) {
            for (field in customfields) {
                if (vfcId != null) {
                    if (field.id == vfcId) {
                        if (field.value != "") {
                            fundraiserOrg = field.value
                        }
                    }
                }
            }
        }

        return fundraiserOrg
    }
}
