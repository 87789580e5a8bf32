/*
 * Shows a full-screen prompt that lets the user enroll in Piada Gives, postpone it, or open an
 * external link. The dialog takes its view model from the host activity, so the state is shared at
 * activity scope; `resetData` runs on each creation. Tapping enroll shows a local spinner and
 * calls `enrollUser`. The view model's posted events then hide the spinner and close the dialog:
 * success sends result 4580 to the target fragment, and failure shows the activity's error dialog.
 * Every dismissal also sends result 4579 through `onDismiss`. After the view exists,
 * `calculateSizing` shrinks the image and centres the content to fit the screen height.
 */
package com.selnonex.piada.ui.ordering.piadaGives

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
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

class PiadaGivesDialog : DialogFragment() {
    private lateinit var viewModel: PiadaGivesDialogViewModel
    private var uiScope: CoroutineScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme)

        // The provider is keyed on the activity, not the fragment, so other fragments of the same
        // activity get this same view model instance. If the dialog has no activity, this throws
        // instead of creating a view model.
        val activity = activity?.run { ViewModelProviders.of(this)[PiadaGivesDialogViewModel::class.java] }
            ?: throw Exception("Invalid Activity")

        viewModel = activity
        // Clears `mOrder` each time the dialog is created, so no order value is left over from an
        // earlier showing through the shared instance.
        viewModel.resetData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_piada_gives_dialog, container, false)
        uiScope = CoroutineScope(Dispatchers.Main)

        dialog?.let { dialog ->
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        // Observers are bound to `viewLifecycleOwner` and act only when `getContentIfNotHandled`
        // returns content. The error title falls back to "Error" when `mErrorTitle` has no value.
        viewModel.errorResponse.observe(
            viewLifecycleOwner,
            Observer { it ->
                it.getContentIfNotHandled()?.let { message ->
                    toggleLocalLoader(true, view)
                    dismiss()

                    val title = viewModel.mErrorTitle.value?.toString() ?: "Error"
                    (activity as TabActivity?)?.popErrorDialog(view, title, message)
                }
            })

        viewModel.userEnrolled.observe(
            viewLifecycleOwner,
            Observer { it ->
                it.getContentIfNotHandled()?.let {
                    toggleLocalLoader(true, view)
                    val returnIntent = Intent()
                    // The success code goes straight to the target fragment before `dismiss()`.
                    // `onDismiss` then sends 4579 as well, so the target gets both codes, 4580
                    // first.
                    targetFragment?.onActivityResult(4580, Activity.RESULT_OK, returnIntent)
                    dismiss()
                }
            })

        initializeWindow(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The dialog window is set to fill the screen in both directions whenever the dialog
        // resumes.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun initializeWindow(infoView: View) {
        val headline = infoView.findViewById<TextView>(R.id.dialog_headline)
        val headlineText = headline.text
        SpannableString(headlineText)
        val boldConfirmTextSpan = TextAppearanceSpan(infoView.context, R.style.extraBoldHighlight)

        val linkText = infoView.findViewById<TextView>(R.id.piada_gives_link)

        (infoView.findViewById(R.id.btn_enroll_later) as Button).setSingleClickListener {
            // "Later" records the dismissal through the data provider, then closes. `onDismiss`
            // still reports 4579.
            viewModel.setUserDismissedPiadaGivesRoundup()
            dismiss()
        }
        (infoView.findViewById(R.id.btn_enroll_piada_gives) as Button).setSingleClickListener {
            // Passing false makes the spinner visible. It stays up until one of the observers in
            // `onCreateView` passes true.
            toggleLocalLoader(false, infoView)
            viewModel.enrollUser()
        }
        (infoView.findViewById(R.id.piada_gives_link) as TextView).setSingleClickListener {
            openLink()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        calculateSizing(view)
    }

    fun calculateSizing(view: View) {
        val dpMod = view.context.resources.displayMetrics.density
        var viewHeight: Int = 0

        val popwindowOuter = view.findViewById<RelativeLayout>(R.id.popup_window_background)
        val innerContent = view.findViewById<ScrollView>(R.id.inner_content_scroll)
        val parentConstraintLayout = view.findViewById<ConstraintLayout>(R.id.constraintLayout)
        val innerContstraint = view.findViewById<ConstraintLayout>(R.id.inner_contstraint)
        val innerLayout = view.findViewById<LinearLayout>(R.id.inner_content_layout)
        val heartImg = view.findViewById<ImageView>(R.id.heart_bowl_img)
        val sidePadding = (16 * dpMod).toInt()

        val heightpixels = Resources.getSystem().displayMetrics.heightPixels

        // Sizes are read now only if the view has been laid out and has no layout pending.
        // Otherwise the same work is deferred to the next layout change.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            popwindowOuter.requestLayout()
            viewHeight = popwindowOuter.height

            // Shrink the heart image when it would take more than half of the screen
            if (heartImg.measuredHeight > (heightpixels * 0.5)) {
                heartImg.layoutParams.width = (heightpixels * 0.33).toInt()
                heartImg.layoutParams.height = (heartImg.layoutParams.width.toDouble() * 0.9375).toInt()

                var logoParams = (parentConstraintLayout.layoutParams as ViewGroup.MarginLayoutParams)
                logoParams.setMargins(0, (heartImg.layoutParams.width.toDouble() * 0.31).toInt(), 0, 0)
                parentConstraintLayout.layoutParams = logoParams
                parentConstraintLayout.layoutParams

                innerContent.setPadding(0, (heartImg.layoutParams.width.toDouble() * 0.9375 * 0.653).toInt(), 0, 0)
            }

            // `heartImg.height` is the size from the last layout pass, not the layoutParams just
            // set. Example: viewHeight 1800, inner 900, image 618, density 2.5 gives (1800 − 1578)
            // × 0.5 = 111.
            val yPadding = (((viewHeight - (innerLayout.height + heartImg.height + (24 * dpMod)))) * 0.5).toInt()

            // If it's too small, fall back to the static padding
            if (yPadding > sidePadding) {
                innerContstraint.setPadding(sidePadding, yPadding, sidePadding, yPadding)
            } else {
                innerContstraint.setPadding(sidePadding, sidePadding, sidePadding, sidePadding)
            }
            innerContstraint.requestLayout()

        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself on its first call, so the sizing runs once per
                    // `calculateSizing` call rather than on every later layout.
                    v?.removeOnLayoutChangeListener(this)

                    popwindowOuter.requestLayout()
                    viewHeight = popwindowOuter.height

                    // Shrink the heart image when it would take more than half of the screen
                    if (heartImg.measuredHeight > (heightpixels * 0.5)) {
                        heartImg.layoutParams.width = (heightpixels * 0.33).toInt()
                        heartImg.layoutParams.height = (heartImg.layoutParams.width.toDouble() * 0.9375).toInt()

                        var logoParams = (parentConstraintLayout.layoutParams as ViewGroup.MarginLayoutParams)
                        logoParams.setMargins(0, (heartImg.layoutParams.width.toDouble() * 0.31).toInt(), 0, 0)
                        parentConstraintLayout.layoutParams = logoParams
                        parentConstraintLayout.layoutParams

                        innerContent.setPadding(0, (heartImg.layoutParams.width.toDouble() * 0.9375 * 0.653).toInt(), 0, 0)
                    }

                    val yPadding =
                        (((viewHeight - (innerLayout.height + heartImg.height + (24 * dpMod)))) * 0.5).toInt()

                    // If it's too small, fall back to the static padding
                    if (yPadding > sidePadding) {
                        innerContstraint.setPadding(sidePadding, yPadding, sidePadding, yPadding)
                    } else {
                        innerContstraint.setPadding(sidePadding, sidePadding, sidePadding, sidePadding)
                    }
                    innerContstraint.requestLayout()
                }
            })
        }
    }

    fun openLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://brand.example/gives"))
        startActivity(intent)
    }

    /**
     * A true value hides the spinner (GONE) and false shows it.
     */
    fun toggleLocalLoader(loaded: Boolean, infoView: View) {
        val spinner = infoView.findViewById(R.id.local_loading_spinner_wrapper) as RelativeLayout
        if (loaded) {
            spinner.visibility = View.GONE
        } else {
            spinner.visibility = View.VISIBLE
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        val returnIntent = Intent()
        // This runs on every close path: later, enroll success, error, and system dismissal.
        // Result 4579 therefore always reaches the target fragment if one is set.
        targetFragment?.onActivityResult(4579, Activity.RESULT_OK, returnIntent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG = "OrderDetails"

        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * Packs the title and subtitle into the fragment arguments under `KEY_TITLE` and
         * `KEY_SUBTITLE`. Arguments are used so the values survive fragment re-creation.
         */
        fun newInstance(title: String, subTitle: String): PiadaGivesDialog {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_SUBTITLE, subTitle)

            val fragment = PiadaGivesDialog()
            fragment.arguments = args

            return fragment
        }
    }
}
