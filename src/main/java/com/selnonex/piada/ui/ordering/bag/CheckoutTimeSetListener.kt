package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Sets the picked time on the calendar and refs, submits the time wanted with the date refs the
 * date picker filled, and shows it on the checkout screen.
 */
internal class CheckoutTimeSetListener(val calendar:Calendar, val hourRef: Ref.IntRef, val minuteRef: Ref.IntRef, val checkout: Checkout, val dayRef: Ref.IntRef, val monthRef: Ref.IntRef, val yearRef: Ref.IntRef, val view: View):TimePickerDialog.OnTimeSetListener
{
    override fun onTimeSet(dialog: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        hourRef.element = hourOfDay
        minuteRef.element = minute

        checkout.viewModel.submitTimeWanted(yearRef.element, monthRef.element, dayRef.element, hourRef.element, minuteRef.element)

        checkout.setOrderDateText(view, calendar, null)
    }
}
