/*
 * Stateless helpers that turn dates, amounts, colours and server codes into display text and back.
 * Date input comes in as "yyyyMMdd HH:mm" strings, ISO strings or year-month-day strings. Parsing
 * uses the default locale and time zone.
 */
package com.selnonex.piada.helpers

import android.graphics.Color
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

fun getShortenedSize(size: String): String {
    return when (size) {
        "Regular" -> "Reg"
        "Large" -> "Lg"
        else -> size
    }
}

@Throws(ParseException::class)
fun stringTimeToCalendar(dateStr : String) : Calendar {
    val date : Date = SimpleDateFormat("yyyyMMdd HH:mm").parse(dateStr)
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

fun getShortDateTimeFromCalendar(cal : Calendar) : String {
    // MONTH is zero-based, hence the +1. %02d pads the day to two digits, and %03d gives the year
    // at least three digits.
    var dateTime : String = String.format("%01d/%02d/%03d",
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.YEAR)
    )
    return dateTime
}

fun getDateTimeFromCalendar(cal : Calendar) : String {
    var dateTime : String = String.format("%01d/%02d %01d:%02d",
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR),
        cal.get(Calendar.MINUTE)
    )

    // HOUR runs 0 to 11, so the AM_PM field supplies the suffix.
    if(cal.get(Calendar.AM_PM) == Calendar.AM) {
        dateTime+=" AM"
    } else {
        dateTime+=" PM"
    }

    return dateTime
}

fun getTimeFromCalendar(cal : Calendar) : String {
    var dateTime : String = String.format("%01d:%02d",
        if(cal.get(Calendar.HOUR) != 0) cal.get(Calendar.HOUR) else 12,
        cal.get(Calendar.MINUTE)
    )

    if(cal.get(Calendar.HOUR_OF_DAY) > 11) {
        dateTime+=" PM"
    } else {
        dateTime+=" AM"
    }

    return dateTime
}

fun rubyDateToString(date : String) : String {
    // Reorders year-month-day into month/day/year. Input with fewer than two hyphens throws
    // IndexOutOfBoundsException.
    val dateArr = date.split("-")
    return "${dateArr[1]}/${dateArr[2]}/${dateArr[0]}"
}

fun stringDateToRubyDate(date : String) : String {
    val dateArr = date.split("/")
    // Inverse of rubyDateToString. Any input that does not split into exactly three parts yields
    // "".
    return if(dateArr.count() == 3) { "${dateArr[2]}-${dateArr[0]}-${dateArr[1]}" } else ""
}

fun getTimeFromString(date : String) : String {
    val date : Date = SimpleDateFormat("yyyyMMdd HH:mm").parse(date)
    // With a lowercased marker, 14:05 becomes "02:05pm".
    return SimpleDateFormat("hh:mmaa").format(date).toString().toLowerCase()
}

fun roundUp(i : Double, v : Int) : Int {
    var f = v.toDouble()
    // Rounds up to the next multiple of v: 7.2 with v = 5 gives ceil(1.44) × 5 = 10.
    return ((f * ceil(i / f))).toInt()
}

fun roundCurrency(i : Double) : Double {
    return BigDecimal(i).setScale(2, RoundingMode.HALF_UP).toDouble()
}

fun roundCurrencyToString(i : Double?) : String {
    if (i == null) return ""
    // Half-even rounding followed by grouping turns 1234.5 into "1,234.50".
    val bd = BigDecimal(i).setScale(2, RoundingMode.HALF_EVEN)
    val formatter = DecimalFormat("#,##0.00")
    return formatter.format(bd.toDouble())
}

fun strToCalendar(date : String) : Calendar {
    val date : Date = SimpleDateFormat("yyyyMMdd HH:mm").parse(date)
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

fun strToShortDateOrTime(date : String) : String {
    // ISODateTimeFormat.dateTime expects fractional seconds and an offset. Times from today's
    // local date show as "h:mm a", and other days as month/day and a two-digit year.
    val date : DateTime = ISODateTimeFormat.dateTime().parseDateTime(date)
    return if(date.toLocalDate() == LocalDate()) {
        DateTimeFormat.forPattern("h:mm a").print(date)
    } else {
        DateTimeFormat.forPattern("MM/dd/YY").print(date)
    }
}

fun calToStr(cal : Calendar) : String {
    var calStr = ""
    // Joins the parts with no padding or separator.
    calStr += cal.get(Calendar.MONTH) + 1
    calStr += cal.get(Calendar.DAY_OF_MONTH)
    calStr += cal.get(Calendar.YEAR)
    calStr += " "
    calStr += cal.get(Calendar.HOUR_OF_DAY)
    calStr += ":"
    calStr += cal.get(Calendar.MINUTE)
    return calStr
}

fun roundDateTime(dateTimeToRound : DateTime) : DateTime {
    var dateTimeRounded = dateTimeToRound.hourOfDay().roundFloorCopy()
    val duration = Duration(dateTimeRounded, dateTimeToRound)
    // Seconds are truncated, so 10:00:40 counts as 0 minutes and stays at 10:00.
    val duration_min = duration.standardMinutes

    // Rounds up to the next quarter hour: 1 to 15 minutes gives :15, 16 to 30 gives :30, 31 to 45
    // gives :45, and above 45 gives the next hour. 10:31 becomes 10:45.
    when {
        duration_min > 45 -> dateTimeRounded = dateTimeRounded.plusHours(1)
        duration_min > 30 -> dateTimeRounded = dateTimeRounded.plusMinutes(45)
        duration_min > 15 -> dateTimeRounded = dateTimeRounded.plusMinutes(30)
        duration_min > 0 -> dateTimeRounded = dateTimeRounded.plusMinutes(15)
    }

    return dateTimeRounded
}

fun strToAbbreviatedDate(strDate : String) : String {
    val cal = strToCalendar(strDate)
    val day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
    val month = SimpleDateFormat("MMM").format(cal.time)
    // Gives the full weekday name, then the short month and the day number. The trailing space is
    // part of the result.
    return "$day, $month ${cal.get(Calendar.DAY_OF_MONTH)} "
}

fun capitalizeWords(str: String): String {
    // Lowercases first, so "hELLO wORLD" becomes "Hello World". Runs of spaces survive as empty
    // words.
    return str.toLowerCase()
        .split(" ")
        .map {
            it.capitalize()
        }.joinToString(" ")
}

fun rgbStringToColor(str: String): Int {
    // "rgb(10,20,30)" gives Color.rgb(10, 20, 30). parseInt rejects components that contain
    // spaces.
    val rgbArr : List<String>? = str.replace("rgb(", "").replace(")", "").split(",")
    return if(rgbArr != null) {
        Color.rgb(
            Integer.parseInt(rgbArr[0]),
            Integer.parseInt(rgbArr[1]),
            Integer.parseInt(rgbArr[2])
        )
    } else {
        Color.rgb(255, 255, 255)
    }
}

fun translateFriendlyHandoffMode(mode: String?): String {
    when (mode) {
        "dinein" -> return "Dine In"
        "dispatch" -> return "Delivery"
        "pickup" -> return "Counter Pickup"
        "drivethru" -> return "Drive-Thru"
        "curbside_real" -> return "Curbside"
        "curbside" -> return "Grab & Go"
    }

    // Null and unknown modes give an empty string.
    return ""
}
