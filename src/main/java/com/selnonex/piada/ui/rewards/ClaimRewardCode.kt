/*
 * Shows a full-screen dialog where the user types a reward code and claims it through the
 * RewardsViewModel that belongs to the host activity. Tapping the claim button checks the code
 * with the view model and hides the keyboard. If the code is valid, a confirmation alert appears,
 * and confirming shows a local spinner and submits the code. Results come back as LiveData that
 * onCreateView observes. A claimed event hides the spinner and dismisses the dialog, an error
 * event hides it and opens the activity's error dialog, and a field-error value fills or collapses
 * the label under the input. onCreate must set viewModel before onCreateView registers these
 * observers.
 */
package com.selnonex.piada.ui.rewards

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener
import android.content.DialogInterface

class ClaimRewardCode : DialogFragment() {

    private var dialogView: View? = null
    /**
     * Set in onCreate; any use before that throws because the property is lateinit.
     */
    private lateinit var viewModel: RewardsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this dialog shares the same view-model instance as its host.
        // It throws if the fragment has no activity.
        viewModel = activity?.let {
            ViewModelProviders.of(it)
                .get(RewardsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_rewards_claim, container, false)
        dialogView = v
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.requestFeature(Window.FEATURE_NO_TITLE)
        }

        viewModel.claimErrorResponse.observe(viewLifecycleOwner) {
            val e = it.getContentIfNotHandled()
            // Acts only when the event still holds content.
            if (e != null) {
                // Passing true hides the spinner that submitClaim showed.
                toggleLocalLoader(true, v)
                // Uses the view model's error title when one is set, otherwise "Error".
                val title = if (viewModel.mErrorTitle.value != null) viewModel.mErrorTitle.value.toString() else "Error"
                (activity as TabActivity?)?.popErrorDialog(v, title, e)
            }
        }

        viewModel.mRewardClaimCodeError.observe(viewLifecycleOwner) {
            // Passing false collapses the label to GONE when the message is null or empty.
            setErrorLabel(v.findViewById(R.id.reward_code_error), it, false)
        }

        viewModel.rewardCodeClaimedDlg.observe(viewLifecycleOwner) {
            if (it.getContentIfNotHandled() != null) {
                handleClaimComplete(v)
            }
        }

        initializeWindow(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Each time the dialog resumes, its window is stretched to fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }


    ///////////////////////////
    // INITIALIZING THE VIEW
    fun initializeWindow(v: View) {
        val recipientWrapper = v.findViewById<LinearLayout>(R.id.gc_recipient_wrapper)
        val window = v.context!!
        val metrics = window.resources.displayMetrics
        val dp = metrics.density

        setUIListeners(v)
    }

    fun setUIListeners(v: View) {


        val btnClose = v.findViewById<ImageButton>(R.id.btn_close)
        val claimBtn = v.findViewById<Button>(R.id.claim_reward_button)

        btnClose.setSingleClickListener {
            dismiss()
        }

        claimBtn.setSingleClickListener {
            promptForRedeemCode(v)
        }

    }


    ///////////////////////////
    // INPUT VALIDATION

    fun claimCodeIsValid(v: View) : Boolean {
        val claimCode = v.findViewById<EditText>(R.id.reward_code_field)
        val claimCodeString = claimCode.text.toString()

        return viewModel.validateRewardCode(claimCodeString)
    }

    fun setErrorLabel(errorView: TextView, error: String?, invisible: Boolean) {
        // A null message and an empty string both count as no error.
        if (error != null && error != "") {
            errorView.text = error
            errorView.visibility = View.VISIBLE
        } else {
            if (invisible) errorView.visibility = View.INVISIBLE else errorView.visibility = View.GONE
        }
    }

    /**
     * The flag is inverted: true means loading has finished and hides the spinner, and false shows
     * it.
     */
    fun toggleLocalLoader(loaded: Boolean, v: View) {
        val loader = v.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)
        if (loaded) loader.visibility = View.GONE else loader.visibility = View.VISIBLE
    }



    ///////////////////////////
    // CLAIM CODE PROMPT
    fun hideKeyboard(v:View) {
        val context = v.context
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the token of the dialog's root view. A flag of 0 asks for a plain hide.
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun promptForRedeemCode(v: View) {
        // Validation runs first. An invalid code ends the method with no prompt, after the
        // keyboard is hidden.
        val claimCodeValid =  claimCodeIsValid(v)
        hideKeyboard(v)

        if (claimCodeValid) {
            // The text is read once here, so this exact string is what Yes submits.
            val claimCode = v.findViewById<EditText>(R.id.reward_code_field).text.toString()

            val builder = AlertDialog.Builder(v.context)
            // The alert is not cancelable, so the user has to choose Yes or No.
            builder.setMessage("The redeemed reward will be added to your account. Do you wish to continue?")
                .setCancelable(false)
                .setPositiveButton("Yes") { dialog, id ->
                    submitClaim(v, claimCode)
                }
                .setNegativeButton("No") { dialog, id ->
                    cancelRedeemPrompt(dialog)
                }

            val alert = builder.create()
                alert.setTitle("Redeem Reward?")
                    alert.show()
                        // The buttons and the title view only exist after show(), so styling
                        // happens after it. The ?. calls skip any view that is missing.
                        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(v.context, R.style.pDialogBtnText)
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(v.context, R.style.pDialogBtnText)
                        alert.findViewById<TextView?>(R.id.alertTitle)?.setTextAppearance(v.context, R.style.pHeadlineExtraBold)

        }
    }

    fun cancelRedeemPrompt(dialog:DialogInterface) {
        dialog.cancel()
    }

    fun submitClaim(v: View, claimCode: String) {
        // The spinner stays up until the claimed or error observer in onCreateView hides it.
        toggleLocalLoader(false, v)
        viewModel.submitClaimCode(claimCode)

    }

    fun handleClaimComplete(v: View) {
        toggleLocalLoader(true, v)
        // Closing the dialog also removes the observers, because they are tied to the view
        // lifecycle.
        dismiss()
    }


    ///////////////////////////
    // WRAP UP
    override fun onDismiss(dialog: DialogInterface) {
        dialog.dismiss()
        super.onDismiss(dialog)
    }

    companion object {

        const val TAG = "ClaimRewardCode"

        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * The arguments bundle is restored when the framework recreates the fragment, so the title
         * and subtitle survive recreation.
         */
        fun newInstance(title: String, subTitle: String): ClaimRewardCode {

            val args = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_SUBTITLE, subTitle)
            }

            val fragment = ClaimRewardCode().apply {
                arguments = args
            }

            return fragment
        }

    }

}
