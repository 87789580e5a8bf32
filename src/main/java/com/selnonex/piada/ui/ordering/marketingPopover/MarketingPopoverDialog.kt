/*
 * Shows a full-screen, frameless dialog that promotes a holiday gift card campaign, backed by a
 * view model scoped to the host activity. onCreate gets the view model, clears its order and
 * starts the campaign fetch. onCreateView inflates the layout, listens for error events and wires
 * the buttons through initializeWindow. Each dismissal path records that the user dismissed the
 * prompt before closing, and the enroll path also moves the host TabActivity to the wallet. Once
 * the view exists, calculateSizing centers the content vertically after real heights are known.
 */
package com.selnonex.piada.ui.ordering.marketingPopover

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class MarketingPopoverDialog : DialogFragment() {

    private lateinit var viewModel: MarketingPopoverDialogViewModel
    private lateinit var uiScope: CoroutineScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
        // The view model is scoped to the activity, so it outlives this dialog and is shared with
        // anything else in that activity that asks for it. Without an attached activity this
        // throws.
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity"))
            .get(MarketingPopoverDialogViewModel::class.java)

        // The order is reset first, then the campaign fetch starts. The campaign arrives later
        // through the view model's callback.
        viewModel.resetData()
        viewModel.setHolidayCampaign()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val infoView = inflater.inflate(R.layout.fragment_ordering_holiday_popover, container, false)
        uiScope = CoroutineScope(Dispatchers.Main)

        // The transparent background lets the layout's own backdrop show through. The no-title
        // feature is requested while the view is still being built, before the dialog gets its
        // content.
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.requestFeature(Window.FEATURE_NO_TITLE)
        }
        // The observer acts only when getContentIfNotHandled returns a message. It is tied to the
        // view lifecycle, so it stops when the view is destroyed.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let { errorMessage ->
                toggleLocalLoader(true, infoView)
                dismiss()
                // If no error title has been posted, the title falls back to the plain word
                // "Error".
                val title = if (viewModel.mErrorTitle.value != null) {
                    viewModel.mErrorTitle.value.toString()
                } else {
                    "Error"
                }

                // A null activity skips the error dialog. A host that is not a TabActivity fails
                // the cast.
                val parentActivity = activity as TabActivity?
                parentActivity?.popErrorDialog(infoView, title, errorMessage)
            }
        })
        initializeWindow(infoView)
        return infoView
    }

    override fun onResume() {
        super.onResume()
        // This is set on every resume so the window fills the screen. That way the
        // dialog_background frame covers the whole display and catches taps outside the content.
        this.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun initializeWindow(infoView: View) {
        val enrollPiadaSaysButton = infoView.findViewById<Button>(R.id.btn_enroll_piada_gives)

        enrollPiadaSaysButton.setSingleClickListener {
            // Passing false makes the loading spinner visible while navigation starts.
            toggleLocalLoader(false, infoView)
            viewModel.setUserDismissedMarketingPopoverPrompt()
            dismiss()
            (activity as TabActivity?)?.rootNavigate(R.id.wallet, R.id.walletScreen)
        }

        val dismissButton = infoView.findViewById<Button>(R.id.btn_enroll_later)
        dismissButton.setSingleClickListener {
            viewModel.setUserDismissedMarketingPopoverPrompt()
            dismiss()
        }

        val dialogBackground = infoView.findViewById<FrameLayout>(R.id.dialog_background)
        // Tapping the backdrop behaves the same as the "later" button.
        dialogBackground.setSingleClickListener {
            viewModel.setUserDismissedMarketingPopoverPrompt()
            dismiss()
        }

        val popoverText = infoView.findViewById<TextView>(R.id.piada_gives_banner_text)
        // The end date is read once, when the view is built. If the campaign has not arrived by
        // then, the text keeps whatever value was present at that time.
        popoverText.text = "This holiday season, we're giving $10 in Example Eatery rewards for every $25 gift cards " +
                "purchased in-store or via the app through ${viewModel.mHolidayCampaign.value?.prettyEndDate()}"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        calculateSizing(view)
    }

    // Pads the inner content so it sits vertically centered, never using less than the default padding.
    fun calculateSizing(view: View) {
        val resources = view.context.resources
        val scale = resources.displayMetrics.density

        val popoverBackground = view.findViewById<RelativeLayout>(R.id.popup_window_background)
        val container = view.findViewById<ConstraintLayout>(R.id.inner_contstraint)
        val innerContentLayout = view.findViewById<LinearLayout>(R.id.inner_content_layout)
        val piadaGivesTitleHeader = view.findViewById<ImageView>(R.id.popover_icon)
        // This is 16dp converted to pixels. At density 2 it is 32px.
        val smallPadding: Int = (16 * scale).toInt()

        // Heights can be trusted only after a finished layout with none pending. Otherwise the
        // same calculation runs from a layout listener.
        if(ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            popoverBackground.requestLayout()
            // For example, at density 2 with content 500px, icon 100px and background 1000px: the
            // minimum is 648, 352 is left over, and the padding is 176 above and 176 below.
            val minimumHeightTotal = innerContentLayout.height + piadaGivesTitleHeader.height + (24 * scale)
            val needsInnerVerticalPadding = popoverBackground.height - minimumHeightTotal
            val calculatedVerticalPadding = (needsInnerVerticalPadding * 0.5).toInt()

            // For example, with the background at 680px only 32 is left over, giving 16. That is
            // not above 32, so all four sides get 32px.
            if (calculatedVerticalPadding > smallPadding) {
                container.setPadding(smallPadding, calculatedVerticalPadding, smallPadding, calculatedVerticalPadding)
            } else {
                container.setPadding(smallPadding, smallPadding, smallPadding, smallPadding)
            }
            container.requestLayout()
        } else {
            view.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first. Setting the padding triggers another
                    // layout, which would otherwise run this again.
                    view!!.removeOnLayoutChangeListener(this)
                    popoverBackground.requestLayout()
                    val minimumHeightTotal = innerContentLayout.height + piadaGivesTitleHeader.height + (24 * scale)
                    val needsInnerVerticalPadding = popoverBackground.height - minimumHeightTotal
                    val calculatedVerticalPadding = (needsInnerVerticalPadding * 0.5).toInt()
                    if (calculatedVerticalPadding > smallPadding) {
                        container.setPadding(smallPadding, calculatedVerticalPadding, smallPadding, calculatedVerticalPadding)
                    } else {
                        container.setPadding(smallPadding, smallPadding, smallPadding, smallPadding)
                    }
                    container.requestLayout()
                }
            })
        }
    }

    fun openLink() {
        val defaultUrl = "https://example-eatery.example/gives"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(defaultUrl)
        startActivity(i)
    }

    fun toggleLocalLoader(loaded: Boolean, infoView: View) {
        val localLoaderView = infoView.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)

        // Here true means loading has finished, so the spinner is hidden.
        if (loaded) localLoaderView.visibility = View.GONE
        else localLoaderView.visibility = View.VISIBLE
    }

    override fun onDismiss(dialog: DialogInterface) {
        val intent = Intent()
        // The dialog interface is closed before the fragment's own dismiss handling runs.
        dialog.dismiss()
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG = "OrderDetails"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * Title and subtitle go into the arguments bundle, which the system keeps when it
         * recreates the fragment.
         */
        fun newInstance(title : String, subTitle : String): MarketingPopoverDialog {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_SUBTITLE, subTitle)
            val fragment = MarketingPopoverDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
