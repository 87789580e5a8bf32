/*
 * Shows a full-screen loyalty rewards dialog where the user picks between choosing rewards
 * themselves and auto-redeeming points, then submits that pick through a view model shared with
 * the activity. The "originScreen" argument picks one of two layouts: "rewards" offers a single
 * opt-in button, and any other value (or none) offers both options with a change/confirm step.
 * Clicks set mBtnSelectOptIn, call updateLoyaltyOptStatus and show a local spinner. Observers of
 * errorResponse and loyaltyOptStatusChanged then hide the spinner and either raise an error dialog
 * or dismiss and report to the target fragment through onActivityResult. onCreate must run before
 * initializeWindow, since viewModel and renderedFrom are set there.
 */
package com.selnonex.piada.ui.ordering.loyalty

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Results reach a caller only through targetFragment; with no target set, every onActivityResult
 * call below is skipped by the safe call.
 */
class LoyaltyOptInDialog : DialogFragment() {

    /**
     * Scoped to the host activity, so its state outlives this dialog; onCreate resets it each time
     * the dialog is created.
     */
    private lateinit var viewModel: LoyaltyOptInDialogViewModel
    private var uiScope: CoroutineScope? = null
    /**
     * Holds the "originScreen" argument; it is null when that argument is absent, which leads to
     * the two-choice layout.
     */
    private var renderedFrom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RestaurantDialogTheme)
        // Throws when the fragment has no activity, since the view model below is looked up on the
        // activity.
        val fragmentActivity = activity ?: throw Exception("Invalid Activity")
        viewModel = ViewModelProviders.of(fragmentActivity).get(LoyaltyOptInDialogViewModel::class.java)
        // Clears values left from an earlier showing so the observers registered in onCreateView
        // do not act on an old result.
        viewModel.resetData()
        arguments?.let {
            renderedFrom = it.getString("originScreen")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val infoView = inflater.inflate(R.layout.fragment_loyalty_opt_in_dialog, container, false)

        uiScope = CoroutineScope(Dispatchers.Main)

        dialog?.let {
            it.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        // Acts only on content not yet handled, so a value delivered again after a view rebuild
        // does not raise the error dialog a second time.
        viewModel.errorResponse.observe(viewLifecycleOwner) { errorResponse ->
            errorResponse.getContentIfNotHandled()?.let {
                // Passing true hides the spinner that a submit click showed, so it does not cover
                // the error dialog.
                toggleLocalLoader(true, infoView)
                // Falls back to the title "Error" when the view model holds no error title.
                val title: String =
                    if (viewModel.mErrorTitle.value != null) viewModel.mErrorTitle.value.toString()
                    else "Error"
                (activity as TabActivity?)?.popErrorDialog(infoView, title, it)
            }
        }

        // A true event sends request code 4582 to the target fragment and a false one sends 4579,
        // both with RESULT_OK and an empty intent.
        viewModel.loyaltyOptStatusChanged.observe(
            viewLifecycleOwner,
            {
                it.getContentIfNotHandled()?.let {
                    toggleLocalLoader(true, infoView)
                    dismiss()
                    val intent = Intent()
                    if (it) {
                        targetFragment?.onActivityResult(4582, Activity.RESULT_OK, intent)
                    } else {
                        targetFragment?.onActivityResult(4579, Activity.RESULT_OK, intent)
                    }
                }
            }
        )

        initializeWindow(infoView)

        return infoView
    }

    override fun onResume() {
        super.onResume()
        // Runs once the window exists; matching the parent in both axes fills the screen, while
        // the transparent background set in onCreateView lets the layout's own background show.
        dialog?.let {
            it.window?.let { window ->
                val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
                val height: Int = ViewGroup.LayoutParams.MATCH_PARENT
                window.setLayout(width, height)
            }
        }
    }

    /**
     * Finds the layout's views, then fills texts and click handlers; it branches on renderedFrom,
     * so it relies on onCreate having read the arguments first.
     */
    fun initializeWindow(view: View) {

        val dlg = this

        val optIn: AppCompatButton = view.findViewById(R.id.opt_in_btn)
        val optOut: AppCompatButton = view.findViewById(R.id.opt_out_btn)
        val yourChoice: TextView = view.findViewById(R.id.your_choice)
        val change: AppCompatButton = view.findViewById(R.id.change_selection)
        val confirm: AppCompatButton = view.findViewById(R.id.confirm_selection)
        val bodyText1: TextView = view.findViewById(R.id.body_text_1)
        val bodyText2: TextView = view.findViewById(R.id.body_text_2)
        val restrictionsApply: TextView = view.findViewById(R.id.restrictions_apply)

        // On this path only the opt-in choice is offered, and the opt-out button serves just to
        // close the dialog.
        if (renderedFrom == "rewards") {
            bodyText1.visibility = View.GONE

            val firstLine = SpannableStringBuilder()
                .append("Your points are currently automatically redeeming for ")
            // Arguments are evaluated left to right, so the start is the length before the append
            // and the end the length after it: the 54-character lead-in puts the 10-character "$5
            // rewards" at 54 to 64 in bold.
            firstLine.setSpan(
                TextAppearanceSpan(context, R.style.SSBExtraBold),
                firstLine.length,
                firstLine.append("$5 rewards").length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            firstLine.append(". Turn off auto-redeeming below to start choosing your own rewards")

            bodyText2.text = firstLine


            // The opt-out button is reused here as an underlined "Close" link.
            optOut.text = SpannableStringBuilder()
                .append(
                    "Close",
                    UnderlineSpan(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

            // Close this dialog
            optOut.setSingleClickListener {
                dlg.dismiss()
            }

            // opt in button
            optIn.setSingleClickListener {
                // Submits at once with no confirm step; the spinner stays until an observer in
                // onCreateView hides it or dismisses the dialog.
                viewModel.mBtnSelectOptIn.value = true
                viewModel.updateLoyaltyOptStatus()
                toggleLocalLoader(false, view)
            }
        } else {
            // Uses the same span pattern as above: each bold range covers exactly the text
            // appended inside its own setSpan call.
            val firstLine = SpannableStringBuilder()
                .append("You now have access to a whole new world of loyalty rewards. You'll earn ")
            firstLine.setSpan(
                TextAppearanceSpan(context, R.style.SSBExtraBold),
                firstLine.length,
                firstLine.append("10 points per $1 spent*").length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            firstLine.append(" that you can use to claim ")
            firstLine.setSpan(
                TextAppearanceSpan(context, R.style.SSBExtraBold),
                firstLine.length,
                firstLine.append("free sides, entreés, and more.").length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            bodyText1.text = firstLine
            bodyText1.visibility = View.VISIBLE


            val secondLine = SpannableStringBuilder()
                .append("If you'd prefer to have your points automatically redeem for ")
            secondLine.setSpan(
                TextAppearanceSpan(context, R.style.SSBExtraBold),
                secondLine.length,
                secondLine.append("$5 rewards").length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            secondLine.append(", choose to auto-redeem below and we can add those for you every time you earn enough points.")

            bodyText2.text = secondLine

            optOut.text = SpannableStringBuilder()
                .append(
                    "Auto-redeem my points for $5 rewards",
                    UnderlineSpan(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

            optOut?.apply {
                // opt out button
                setSingleClickListener {
                    // Only records the choice and swaps in the summary; nothing is sent until
                    // confirm is tapped.
                    viewModel.mBtnSelectOptIn.value = false
                    optIn.visibility = View.GONE
                    optOut.visibility = View.GONE

                    // The span starts where "Your Choice: " ends, so only the chosen option text
                    // is colored.
                    yourChoice.text = SpannableStringBuilder()
                        .append("Your Choice: ")
                        .also {
                            it.setSpan(
                                ForegroundColorSpan(
                                    this@LoyaltyOptInDialog.resources.getColor(R.color.colorPrimaryRed)
                                ),
                                it.length,
                                it.append("Auto-redeem my points for $5 rewards").length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }

                    yourChoice.visibility = View.VISIBLE
                    change.visibility = View.VISIBLE
                    confirm.text = "Confirm"
                    confirm.visibility = View.VISIBLE
                }
            }

            optIn?.apply {
                setSingleClickListener {
                    // Mirrors the opt-out handler with the value true and the other label.
                    viewModel.mBtnSelectOptIn.value = true
                    optIn.visibility = View.GONE
                    optOut.visibility = View.GONE
                    yourChoice.text = SpannableStringBuilder()
                        .append("Your Choice: ")
                        .also {
                            it.setSpan(
                                ForegroundColorSpan(
                                    this@LoyaltyOptInDialog.resources.getColor(R.color.colorPrimaryRed)
                                ),
                                it.length,
                                it.append("I want to choose my rewards").length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    yourChoice.visibility = View.VISIBLE
                    change.visibility = View.VISIBLE
                    confirm.text = "Confirm"
                    confirm.visibility = View.VISIBLE
                }
            }

            // change button
            change.setSingleClickListener {
                // Returns to the two option buttons; mBtnSelectOptIn keeps the last tap, but
                // confirm stays hidden until an option is picked again.
                yourChoice.visibility = View.GONE
                change.visibility = View.GONE
                confirm.visibility = View.GONE
                optIn.visibility = View.VISIBLE
                optOut.visibility = View.VISIBLE
            }

            //Confirm button
            confirm.setSingleClickListener {
                // Submits whichever value the last option tap stored, then shows the spinner until
                // an observer reacts.
                viewModel.updateLoyaltyOptStatus()
                toggleLocalLoader(false, view)
            }
        }

        // Only "FAQ" is colored, but the click listener set below covers the whole text view.
        restrictionsApply.text = SpannableStringBuilder()
            .append("* Resctrictions apply. Visit our ")
            .also {
                it.setSpan(
                    ForegroundColorSpan(
                        resources.getColor(R.color.colorPrimaryRed)
                    ),
                    it.length,
                    it.append("FAQ").length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            .apply { append(" for details.") }

        //Link out to faq
        restrictionsApply.setSingleClickListener {
            linkOut("https://restaurant.example/faq")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        calculateSizing(view)
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; startActivity throws if no installed app handles
     * it.
     */
    fun linkOut(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        })
    }

    fun calculateSizing(view: View) {

        val scale = view.context.resources.displayMetrics.density
    }

    /**
     * Passing true hides the spinner overlay and false shows it, so toggleLocalLoader(false, view)
     * marks the start of loading.
     */
    fun toggleLocalLoader(loaded: Boolean, infoView: View) {
        val loadingScreen = infoView.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)
        if (loaded) loadingScreen.visibility = View.GONE
        else loadingScreen.visibility = View.VISIBLE
    }

    companion object {
        const val TAG = "OrderDetails"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"
        /**
         * Stores title and subtitle under private keys; no "originScreen" is set, so a dialog
         * built here shows the two-choice layout.
         */
        fun newInstance(title: String, subTitle: String) =
            LoyaltyOptInDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_TITLE, title)
                    putString(KEY_SUBTITLE, subTitle)
                }
            }
    }

    /**
     * Sends 4579 with RESULT_OK to the target fragment on every dismissal, whatever path led to
     * it, before the base class finishes dismissing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val intent = Intent()
        targetFragment?.onActivityResult(4579, Activity.RESULT_OK, intent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }
}
