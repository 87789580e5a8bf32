package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * This listener holds no logic; it hands the calendar, date and time refs, view and picked time to
 * the package-level onTimeSet.
 */
internal class CheckoutTimeSetListener(val calendar:Calendar, val hourRef: Ref.IntRef, val minuteRef: Ref.IntRef, val checkout: Checkout, val dayRef: Ref.IntRef, val monthRef: Ref.IntRef, val yearRef: Ref.IntRef, val view: View):TimePickerDialog.OnTimeSetListener
{
    override fun onTimeSet(dialog: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        onTimeSet(calendar, hourRef, minuteRef, checkout, dayRef, monthRef, yearRef, view, dialog, hourOfDay, minute, second)
    }
}
