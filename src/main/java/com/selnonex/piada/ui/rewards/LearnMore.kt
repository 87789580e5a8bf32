/*
 * Shows a full-screen dialog that explains how many points the user must earn to keep their
 * current tier once older points expire. onCreate reads five string arguments into fields.
 * onCreateView inflates the layout and calls initializeWindow, which parses those strings into
 * numbers and a drop date and builds styled sentences and arithmetic lines from them.
 * initializeWindow then calls setUIListeners to wire the dismiss taps. The arguments must be set
 * before the fragment is created, because every numeric one is parsed and forced non-null during
 * view creation.
 */
package com.selnonex.piada.ui.rewards

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.selnonex.piada.R
import com.selnonex.piada.extensions.setSingleClickListener

import org.joda.time.format.DateTimeFormat

/**
 * The dialog's content comes only from its arguments bundle. Its window styling is applied across
 * onCreateView and onResume.
 */
class LearnMore : DialogFragment() {

    /**
     * Inflated root view, assigned in onCreateView and passed to initializeWindow and
     * setUIListeners.
     */
    private lateinit var dialogView: View
    private lateinit var viewModel: RewardsViewModel
    /**
     * Raw argument strings. The points fields must hold integer text, and pointsFallingOffAt must
     * be a timestamp matching the pattern parsed in initializeWindow.
     */
    private var currentPoints: String? = null
    private var pointsFallingOff: String? = null
    private var pointsFallingOffAt: String? = null
    private var currentTier: String? = null
    private var minTierPoints: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the host activity, so other fragments of that activity
        // asking for the same class get the same instance; with no activity attached, the dialog
        // fails here.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(RewardsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // With no arguments bundle every field stays null, and initializeWindow then throws when
        // it forces the numeric values non-null.
        arguments?.let { args ->
            currentPoints = args.getString("current_points")
            pointsFallingOff = args.getString("points_falling_off")
            pointsFallingOffAt = args.getString("points_falling_off_at")
            currentTier = args.getString("current_tier")
            minTierPoints = args.getString("min_tier_points")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialogView = inflater.inflate(R.layout.fragment_rewards_learn_more, container, false)

        // The window is made transparent and untitled, so only the layout's own card and backdrop
        // are visible.
        setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme);
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        initializeWindow(dialogView)
        return dialogView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Sizing is applied in onResume, once the dialog window exists, so the dialog covers the
        // whole screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT);
    }

    fun initializeWindow(dialogView: View) {
        val scale = dialogView.context!!.resources.displayMetrics.density

        val tvFallingOff = dialogView.findViewById<TextView>(R.id.points_falling_off)
        val tvEarnBy = dialogView.findViewById<TextView>(R.id.points_earn_by)
        val tvMustStay = dialogView.findViewById<TextView>(R.id.to_stay_in_tier)
        val tvPointsCalDesc = dialogView.findViewById<TextView>(R.id.points_calc_description)
        val tvPointsCalcSum = dialogView.findViewById<TextView>(R.id.points_calc_summary)
        val tvMathBelowFallingOffText = dialogView.findViewById<TextView>(R.id.points_calc_math_falling_off_text)
        val tvMathBelowFallingOff = dialogView.findViewById<TextView>(R.id.points_calc_math_falling_off)
        val tvMathBelowNeededText = dialogView.findViewById<TextView>(R.id.points_calc_math_needed_text)
        val tvMathBelowNeeded = dialogView.findViewById<TextView>(R.id.points_calc_math_needed)

        // The pattern expects six fractional-second digits and a numeric zone offset; text that
        // does not match makes parseDateTime throw IllegalArgumentException.
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")
        val pointsDate = formatter.parseDateTime(pointsFallingOffAt)

        val beforeJSPointsDropDateFormatter = DateTimeFormat.forPattern("M/d/yy")
        // The deadline shown to the user is the day before the drop date, printed as
        // month/day/two-digit year without zero padding.
        val pointDropDateYesterday = beforeJSPointsDropDateFormatter.print(pointsDate.minusDays(1))

        // The month and year 13 months before the drop date name the period whose earned points
        // expire.
        val oldDate = pointsDate.minusMonths(13)
        val beforeJSOldDateFormatter = DateTimeFormat.forPattern("MMMM yyyy")
        val oldMonthYear = beforeJSOldDateFormatter.print(oldDate)

        // Adding zero months leaves the drop date unchanged, so futureMonth is the full month name
        // of the drop date itself.
        val futureDate = pointsDate.plusMonths(0)
        val beforeJSFutureDateFormatter = DateTimeFormat.forPattern("MMMM")
        val futureMonth = beforeJSFutureDateFormatter.print(futureDate)

        // A missing argument fails the !! with a NullPointerException, and non-numeric text makes
        // toInt throw NumberFormatException.
        val localMinusTierPoints = minTierPoints?.toInt()!!
        val localMinusCurrentPoints = currentPoints?.toInt()!!

        // Worked example: tier minimum 500, current 450 and 100 falling off give needed 50 and
        // futureTotal 150, the points to earn before the drop. If current already exceeds the
        // minimum, needed is negative, which lowers futureTotal and can make it zero or negative.
        val localPointsNeeded = localMinusTierPoints - localMinusCurrentPoints
        val localFallingOffPoints = pointsFallingOff?.toInt()!!
        val futureTotal = localPointsNeeded + localFallingOffPoints
        tvFallingOff.text = futureTotal.toString() + " points"
        tvEarnBy.text = "by " + pointDropDateYesterday + " to"

        // Every styled piece follows one pattern: record the builder length, append the text, then
        // span from that position to the new end. With INCLUSIVE_EXCLUSIVE, text appended
        // afterwards falls outside the span, so " tier" stays unstyled.
        val notBoldTextPartMustStay = "stay in "
        val boldPartMustStay = SpannableStringBuilder().append(notBoldTextPartMustStay)
        run {
            val boldTextMustStay = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos = boldPartMustStay.length
            // Calling toString on a null tier yields the literal text "null" rather than failing.
            boldPartMustStay.append(currentTier.toString())
            boldPartMustStay.setSpan(boldTextMustStay, bPos, boldPartMustStay.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        boldPartMustStay.append(" tier")
        tvMustStay.text = boldPartMustStay

        val notBoldTextPartPointsCalc = "When we calculate your points in " + futureMonth + ", "
        val boldPartPointsCalc = SpannableStringBuilder()
            .append(notBoldTextPartPointsCalc)
        run {
            val boldTextPointsCalc = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos = boldPartPointsCalc.length
            // This uses the raw argument string rather than the parsed number, so it appears
            // exactly as it was passed.
            boldPartPointsCalc.append(pointsFallingOff + " points")
            boldPartPointsCalc.setSpan(boldTextPointsCalc, bPos, boldPartPointsCalc.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        val notBoldTextPartPointsCalc2 = " you earned in " + oldMonthYear + " will drop off. This will make you "
        boldPartPointsCalc.append(notBoldTextPartPointsCalc2)
        run {
            val boldTextPointsCalc2 = TextAppearanceSpan(context, R.style.SSBExtraBold)
            // Two spans cover the same range, giving the total both the red color and the
            // extra-bold appearance.
            val textColor = resources.getColor(R.color.colorPrimaryRed)
            val tvPointsCalExtraBoldRedColorSpan = ForegroundColorSpan(textColor)
            val bPos = boldPartPointsCalc.length
            boldPartPointsCalc.append(futureTotal.toString() + " points")
            boldPartPointsCalc.setSpan(tvPointsCalExtraBoldRedColorSpan, bPos, boldPartPointsCalc.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            boldPartPointsCalc.setSpan(boldTextPointsCalc2, bPos, boldPartPointsCalc.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // minTierPoints is also inserted as the raw string, not the parsed value.
        boldPartPointsCalc.append(" short of the " + minTierPoints + " needed to stay in ")
        run {
            val boldTextTier = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos = boldPartPointsCalc.length
            boldPartPointsCalc.append(currentTier.toString())
            boldPartPointsCalc.setSpan(boldTextTier, bPos, boldPartPointsCalc.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        boldPartPointsCalc.append(" tier")
        tvPointsCalDesc.text = boldPartPointsCalc

        val boldPartPointsCalc2 = SpannableStringBuilder().append("To keep your ")
        run {
            val boldTextPointsCalc2 = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos = boldPartPointsCalc2.length
            boldPartPointsCalc2.append(currentTier.toString())
            boldPartPointsCalc2.setSpan(boldTextPointsCalc2, bPos, boldPartPointsCalc2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Appended after the bold tier span ends, so this text stays regular.
        boldPartPointsCalc2.append(" tier status, you need to earn ")
        run {
            val textColor = resources.getColor(R.color.colorPrimaryRed)
            val tvPointsCalExtraBoldRedColorSpan = ForegroundColorSpan(textColor)
            // All three positions are read before the append, so they are equal, and both red
            // spans and the bold span cover exactly the points text.
            val bPos = boldPartPointsCalc2.length
            val boldTextPointsCalc2 = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos2 = boldPartPointsCalc2.length
            val textColor2 = resources.getColor(R.color.colorPrimaryRed)
            val tvPointsCalExtraBoldRedColorSpan2 = ForegroundColorSpan(textColor2)
            val bPos3 = boldPartPointsCalc2.length
            boldPartPointsCalc2.append(futureTotal.toString() + " points")
            boldPartPointsCalc2.setSpan(tvPointsCalExtraBoldRedColorSpan2, bPos3, boldPartPointsCalc2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            boldPartPointsCalc2.setSpan(boldTextPointsCalc2, bPos2, boldPartPointsCalc2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            boldPartPointsCalc2.setSpan(tvPointsCalExtraBoldRedColorSpan, bPos, boldPartPointsCalc2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // The trailing space is part of the text and falls outside every span.
        boldPartPointsCalc2.append(" by " + pointDropDateYesterday + " ")
        tvPointsCalcSum.text = boldPartPointsCalc2


        // futureMonth is the drop date's month, matching the month named in the description
        // sentence.
        tvMathBelowFallingOffText.text = "Your starting points in " + futureMonth

        // Points left once the falling-off points are removed
        val startingPoints = currentPoints?.toInt()!! - pointsFallingOff?.toInt()!!

        // With the example numbers this reads "450 - 100 = ", and the appended result 350 is
        // underlined.
        val mathFallingOffLeft = currentPoints+" - "+pointsFallingOff+" = "
        val boldPartMathFallingOffLeft = SpannableStringBuilder().append(mathFallingOffLeft)
        run {
            val underlinedPart = UnderlineSpan()
            val bPos = boldPartMathFallingOffLeft.length
            boldPartMathFallingOffLeft.append(startingPoints.toString())
            boldPartMathFallingOffLeft.setSpan(underlinedPart, bPos, boldPartMathFallingOffLeft.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        tvMathBelowFallingOff.text = boldPartMathFallingOffLeft

        val neededTextBuilder = SpannableStringBuilder().append("The points needed to stay in ")
        run {
            val boldTextMoreMathNeededText = TextAppearanceSpan(context, R.style.SSBExtraBold)
            val bPos2 = neededTextBuilder.length
            neededTextBuilder.append(currentTier.toString())
            neededTextBuilder.setSpan(boldTextMoreMathNeededText, bPos2, neededTextBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        neededTextBuilder.append(" tier")
        tvMathBelowNeededText.text = neededTextBuilder


        // Continuing the example, this builds "500 - 350 = 150". Tier minimum minus starting
        // points always equals futureTotal, so the red result matches the figure shown in the
        // sentences above.
        val tvMathBelowNeededTextf = minTierPoints+" - "
        val boldPartMathNeededTextTop = SpannableStringBuilder().append(tvMathBelowNeededTextf)
        run {
            val underlinedPart = UnderlineSpan()
            val bPos3 = boldPartMathNeededTextTop.length
            boldPartMathNeededTextTop.append(startingPoints.toString())
            boldPartMathNeededTextTop.setSpan(underlinedPart, bPos3, boldPartMathNeededTextTop.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        boldPartMathNeededTextTop.append(" = ")
        run {
            val textColor = resources.getColor(R.color.colorPrimaryRed)
            val tvPointsCalExtraBoldRedColorSpan = ForegroundColorSpan(textColor)
            val bPos3 = boldPartMathNeededTextTop.length
            boldPartMathNeededTextTop.append(futureTotal.toString())
            boldPartMathNeededTextTop.setSpan(tvPointsCalExtraBoldRedColorSpan, bPos3, boldPartMathNeededTextTop.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        tvMathBelowNeeded.text = boldPartMathNeededTextTop


        // Listeners are attached only after all text has been set.
        setUIListeners(dialogView)
    }

    /**
     * The close button and the backdrop image both dismiss the dialog.
     */
    fun setUIListeners(dialogView: View) {
        val closeButton = dialogView.findViewById<ImageButton>(R.id.btn_close)
        val backgroundShadow = dialogView.findViewById<ImageView>(R.id.background_closer)
        val popupWindow = dialogView.findViewById<CardView>(R.id.popup_window_view_with_border)

        closeButton.setSingleClickListener { dismiss() }
        backgroundShadow.setSingleClickListener { dismiss() }
        // The no-op listener makes the card handle its own taps, so tapping inside the popup does
        // nothing.
        popupWindow.setSingleClickListener { }
    }

    /**
     * When isLoaded is true, the spinner wrapper is set to GONE, so it takes no layout space; when
     * false, it is shown.
     */
    fun toggleLocalLoader(isLoaded: Boolean, dialogView: View) {
        val viewWrap = dialogView.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)
        if (isLoaded) {
            viewWrap.visibility = View.GONE /*toggle off*/
        } else {
            viewWrap.visibility = View.VISIBLE /*toggle on*/
        }
    }
}
