package com.selnonex.piada.ui.wallet

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

// Dialog fragment for purchasing a gift card. onCreateView builds the dialog view, styles its
// window, and wires the view model's LiveData to the dialog's views and error labels.
class PurchaseGiftCard : DialogFragment() {
	var giftCardMode: String = "purchase"
	/**
	 * Must be assigned before the view is created, since onCreateView reads it immediately.
	 */
	lateinit var viewModel: WalletViewModel
	private var cardImagesAdapter: WalletGiftCardImagesListAdapter? = null
	private lateinit var dialogView:View

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		dialogView = inflater.inflate(R.layout.fragment_wallet_purchase_giftcard, container, false)
		setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
		dialog?.window?.let {
			it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			it.requestFeature(Window.FEATURE_NO_TITLE)

		}
		viewModel.getSavedCreditCards()
		viewModel.setHolidayCampaign()
		viewModel.mGiftCardImages.observe(viewLifecycleOwner) { giftCards ->
			giftCards?.let {
				// While an adapter is held, later emissions only refresh the rows it already has.
				// Otherwise the list is built from the emitted images.
				if (cardImagesAdapter != null)
					cardImagesAdapter!!.notifyItemRangeChanged(0, cardImagesAdapter!!.itemCount)
				else
					buildGiftCardsList(requireView(), it)
			}
		}
		viewModel.mSelectedGiftCardImages.observe(viewLifecycleOwner) { giftCards ->
			giftCards?.let {
				buildSelectedGiftCardList(requireView(), it)
			}
		}
		viewModel.mSavedCreditCards.observe(viewLifecycleOwner) { savedCards ->
			savedCards?.let {
				buildSavedCreditCardList(requireView(), inflater, it)
			}
		}
		viewModel.mGiftCardPurchase.observe(viewLifecycleOwner) { gcPurchase ->
			if(giftCardMode == "purchase")
				// Recipient text is only set in "purchase" mode. A null emission throws here.
				setRecipientText(dialogView, gcPurchase!!.recipient, gcPurchase.bonus_recipient)
		}
		viewModel.mBonusReward.observe(viewLifecycleOwner) { bonusAmount ->
			setBonusViews(dialogView, bonusAmount)
		}

		viewModel.purchaseErrorResponse.observe(viewLifecycleOwner) { event ->
			event.getContentIfNotHandled()?.let { errorText ->
				toggleLocalLoader(true, dialogView)
				// The title falls back to "Error" when no title value is currently held.
				val errorTitle = if(viewModel.mErrorTitle.value != null)
					viewModel.mErrorTitle.value.toString()
				else "Error"
				(activity as TabActivity?)?.popErrorDialog(dialogView, errorTitle, errorText)
			}
		}

		viewModel.cardPurchased.observe(viewLifecycleOwner){ event ->
			event.getContentIfNotHandled()?.let {
				handlePurchaseComplete(dialogView)
			}
		}

		viewModel.mGCAmount.observe(viewLifecycleOwner) { gcAmount -> gcAmountSet(dialogView, gcAmount) }
		viewModel.mReloadTargetAmount.observe(viewLifecycleOwner) { gcAmount -> reloadTargetAmountSet(dialogView, gcAmount) }
		viewModel.mReloadTriggerAmount.observe(viewLifecycleOwner) { gcAmount -> reloadTriggerAmountSet(dialogView, gcAmount) }
		viewModel.mSavedCreditCardPayment.observe(viewLifecycleOwner) { ccPayment ->
			savedCreditCardPaymentSet(dialogView, ccPayment)
		}
		viewModel.mReloadEnrolled.observe(viewLifecycleOwner) { enrollmentStatus ->
			toggleReloadEnrollment(dialogView, enrollmentStatus)
			setReloadConfirmationView(dialogView, enrollmentStatus)
		}
		viewModel.mUserMessage.observe(viewLifecycleOwner){ userMessage ->
			popUserMessageDialog(dialogView, viewModel.mUserMessageSeverity.value, userMessage)
		}
		// Each validation error feeds its own label, found by id within this dialog's view.
		viewModel.mGCAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.gc_amount_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mSelectGiftCardImageError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.select_card_image_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientSelectionError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.gc_recipient_selection_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientNameError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.recipient_name_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientEmailError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.recipient_email_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientSelectionError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_selection_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientNameError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_name_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientEmailError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_email_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mReloadTargetAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reload_amount_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mReloadTriggerAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reload_trigger_amount_error)
			setErrorLabel(errorView, error, true)
		}
		// This is looked up once and shared by every card-field error handler below.
		val ccFormWrapper = dialogView.findViewById<View>(R.id.cc_form_wrapper)

		viewModel.mCCNameError.observe(viewLifecycleOwner) { error -> showCcNameError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCNumError.observe(viewLifecycleOwner) { error -> showCcNumError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCExpirationError.observe(viewLifecycleOwner) { error -> showCcExpirationError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCCVVError.observe(viewLifecycleOwner) { error -> showCcCvvError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCZipError.observe(viewLifecycleOwner) { error -> showCcZipError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCSaveError.observe(viewLifecycleOwner) { error -> showCcSaveError(dialogView, this, ccFormWrapper, error) }

		// Prefix the bonus points description with a red "NEW: " label
		val bonusPtsDescText = dialogView.findViewById<TextView>(R.id.text_bonus_points)
		val sb = SpannableStringBuilder()
		val labelColorPrimaryRed = resources.getColor(R.color.colorPrimaryRed)
		val boldLabel = ForegroundColorSpan(labelColorPrimaryRed)
		// The builder is still empty, so the span covers indices 0 to 5, which is exactly "NEW: ".
		val start = sb.length
		sb.append("NEW: ")
		// INCLUSIVE_EXCLUSIVE keeps the color off text appended at the span's end, so the sentence
		// added below stays in the default color.
		sb.setSpan(
			boldLabel,
			start,
			sb.length,
			Spanned.SPAN_INCLUSIVE_EXCLUSIVE
		)
		sb.append("When your gift card auto reloads, you'll earn 5 points per $1 reloaded.")
		bonusPtsDescText.text = sb
		displayAutoReloadBonusBlock(dialogView)
		initializeWindow(dialogView)
		return dialogView
	}

}
