package com.selnonex.piada.ui.wallet

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

class PurchaseGiftCard : DialogFragment()
        {


    internal lateinit var viewModel: WalletViewModel
    private var dialogView: View? = null

    private var cardImagesAdapter: WalletGiftCardImagesListAdapter? = null
    private var selectedCardImagesAdapter: WalletGiftCardImagesListAdapter? = null

    companion object {
        const val TAG = "PurchaseGiftCard"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        fun newInstance(title: String, subTitle: String): PurchaseGiftCard {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_SUBTITLE, subTitle)
            val fragment = PurchaseGiftCard()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this dialog shares one WalletViewModel with whatever else the
        // activity holds. Throws if the fragment is not attached.
        viewModel = activity?.let { ViewModelProviders.of(it).get(WalletViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        // Runs on every onCreate, including recreation after a configuration change, so gift card
        // data in the view model is cleared each time.
        viewModel.resetGiftCardData()

        val ourArguments = this.arguments
        if (ourArguments != null) {
            // newInstance never sets "mode", so giftCardMode stays "purchase" unless the caller
            // adds that key.
            if (ourArguments.getString("mode") != null) {
                giftCardMode = ourArguments.getString("mode")!!
            }
        }

        arguments?.let {
            // getInt returns 0 when "position" is absent, so whenever arguments exist
            // giftCardPosition is non-null, 0 by default.
            val position = it.getInt("position")
            giftCardPosition = position
        }

    }

    private var bonusRecipientOpen = false
    internal var giftCardPosition: Int? = null
    internal var ccFormWrapperHeight : Int = 0
    internal var ccFormWrapperHeightWithErrors : Int = 0
    private var bonusRecipientWrapperOpenHeight : Int = 0
    internal var bonusRecipientWrapperClosedHeight : Int = 0


    private var ccFormOpen = false
    private var gcRecipientOpen = false
    private var gcRecipientHeight = 0
    private var bonusRecipientFormOpen = false
    private var bonusRecipientFormOpenHeight = 0
    private var pinHidden = true
    internal var giftCardMode = "purchase"
    private var NEW_CREDIT_CARD_ID = "-1"
    private var reloadButtonChoices = arrayOf<Int>(5, 10, 20, 25, 50, 75, 100, 200)


    private var reloadTriggerOpen = false
    private var reloadTargetOpen = false
    private var reloadTriggerWrapperHeight = 0
    private var reloadTargetWrapperHeight = 0

            private var amountTextWatcher: TextWatcher = object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    val theAmount : String = s.toString()
                    // Empty text resets the amount to 0.00. Unparseable text such as "." or "1.2"
                    // leaves the last amount unchanged. "12.5" sets 12.5.
                    if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                        viewModel.setGCAmount(theAmount.toDouble())
                    } else if (theAmount.isEmpty()){
                        viewModel.setGCAmount(0.00)
                    }
                }
            }
    private var reloadTargetAmountTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val theAmount : String = s.toString()
            // Same rule as the amount watcher: empty text gives 0.00 and unparseable text keeps
            // the previous target.
            if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                viewModel.setReloadTargetAmount(theAmount.toDouble())
            }  else if (theAmount.isEmpty()){
                viewModel.setReloadTargetAmount(0.00)
            }
        }
    }

    private var reloadTriggerAmountTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val theAmount : String = s.toString()
            // Same rule for the trigger amount: empty text gives 0.00 and unparseable text keeps
            // the previous value.
            if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                viewModel.setReloadTriggerAmount(theAmount.toDouble())
            }  else if (theAmount.isEmpty()){
                viewModel.setReloadTriggerAmount(0.00)
            }
        }
    }

        }
