/*
 * Shows one reward's details in a full-screen dialog and lets the user claim it or show a barcode
 * to redeem it in store. onCreate copies the arguments bundle into fields, and onCreateView reads
 * those fields through initializeWindow. initializeWindow chooses which page to show, fills the
 * tagged views it finds by a recursive search, draws the barcode and then calls setUIListeners. A
 * claim goes through the view model scoped to the host activity. On success the dialog shows a
 * snack, dismisses itself and posts a "reward_claim" fragment result; on failure it shows a red
 * snackbar and stays open.
 */
package com.selnonex.piada.ui.rewards

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.generateBarcodeBitmap
import com.squareup.picasso.Picasso

import org.joda.time.format.DateTimeFormat

class RewardDetails : DialogFragment() {
  private var rewardName: String? = null
  private var rewardTerms: String? = null
  private var rewardDescription: String? = null
  private var rewardImage: String? = null
  private var rewardCredential: String? = null
  private var rewardType: String? = null
  private var loyaltyNumber: String? = null
  private var rewardExpiration: String? = null
  private var rewardPointsCost: Int? = null
  private var rewardExpirationDays: Int? = null
  private var rewardId: Int? = null
  private var programId: String? = null
  private var rewardStacked: Boolean? = null
  private lateinit var viewModel: RewardDetailsViewModel
  private var dialogView: View? = null
  var REWARD_CLAIM_SUCCESS = 4600

  /**
   * The view model is taken from the host activity's scope, so it is shared with other fragments
   * of that activity. An exception is thrown if no activity is attached yet.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    (activity?.let { ViewModelProviders.of(it).get(RewardDetailsViewModel::class.java) }
      ?: throw Exception("Invalid Activity")).let { viewModel = it }

    // With no arguments every field stays null. With a bundle, getInt and getBoolean return 0 and
    // false for missing keys, so rewardPointsCost, rewardExpirationDays, rewardId and
    // rewardStacked are then never null.
    arguments?.let { bundle ->
      rewardName = bundle.getString("rewardName")
      rewardTerms = bundle.getString("rewardTerms")
      rewardDescription = bundle.getString("rewardDescription")
      rewardImage = bundle.getString("rewardImage")
      rewardExpiration = bundle.getString("rewardExpiration")
      rewardCredential = bundle.getString("rewardCredential")
      rewardType = bundle.getString("rewardType")
      rewardPointsCost = bundle.getInt("rewardPointsCost")
      rewardExpirationDays = bundle.getInt("rewardExpirationDays")
      rewardId = bundle.getInt("rewardId")
      programId = bundle.getString("programId")
      rewardStacked = bundle.getBoolean("rewardStacked")
      loyaltyNumber = bundle.getString("loyaltyNumber")
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    val view: View = inflater.inflate(R.layout.fragment_rewards_reward_details, container, false)
    dialogView = view
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
    // A transparent window background leaves only the inflated layout visible, including its
    // full-screen background closer.
    dialog?.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestFeature(Window.FEATURE_NO_TITLE)
    }
    initializeWindow(view)
    return view
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onResume() {
    super.onResume()

    // Stretching the window to the whole screen lets background_closer cover everything outside
    // the card, so a tap anywhere else dismisses the dialog.
    dialog?.window?.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )
  }

  fun initializeWindow(view: View) {
    // The density converts the 32dp barcode margin to pixels; at density 2.0, 64px is taken from
    // the wrapper's width and height.
    val density = view.context.resources.displayMetrics.density
    val catalogReward = view.findViewById(R.id.reward_catalog_page) as LinearLayout
    val basicReward = view.findViewById(R.id.reward_details_page) as LinearLayout
    val instorePage = view.findViewById(R.id.reward_barcode_page) as LinearLayout

    // Only the exact string "CatalogReward" shows the catalog page; any other value, null
    // included, shows the details page. The barcode page always starts hidden and is reached only
    // through the in-store button.
    if (rewardType == "CatalogReward") {
      catalogReward.visibility = View.VISIBLE
      instorePage.visibility = View.GONE
      basicReward.visibility = View.GONE
    } else {
      catalogReward.visibility = View.GONE
      instorePage.visibility = View.GONE
      basicReward.visibility = View.VISIBLE
    }

    //
    // Set Reward name, image, price, etc...
    //
    val views = (view as ViewGroup).getViewsByTag(arrayListOf(
      "reward_name",
      "reward_image",
      "reward_expiration",
      "reward_description",
      "reward_terms"
    ))
    // A tag may appear on several views, for example on both pages, and every view with that tag
    // gets the same value. A tag with no matching view has no map entry, so its block is skipped.
    views["reward_name"]?.forEach {
      if(rewardName != null) {
        (it as TextView).text = rewardName
      } else {
        (it as TextView).visibility = View.GONE
      }
    }
    views["reward_image"]?.forEach { imageView ->
      val picasso = Picasso.get().load(rewardImage)
      picasso.into(imageView as ImageView)
    }
    views["reward_expiration"]?.forEach {
      if(rewardExpiration != null) {
        // The input must match this pattern exactly, with six fractional-second digits and a zone
        // offset, or parseDateTime throws. The output is month/day/two-digit year without leading
        // zeros.
        var formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")
        var dt = formatter.parseDateTime(rewardExpiration)
        var dtfOut = DateTimeFormat.forPattern("M/d/yy")
        var expiration = dtfOut.print(dt)
        (it as TextView).text= "Expires ${expiration}"
      } else {
        (it as TextView).visibility = View.GONE
      }
    }
    views["reward_description"]?.forEach {
      if(rewardDescription != null) {
        (it as TextView).text = rewardDescription
      } else {
        (it as TextView).visibility = View.GONE
      }
    }
    views["reward_terms"]?.forEach {
      // Catalog rewards get an extra line; with rewardExpirationDays 30 it reads "Reward expires
      // 30 days after claiming". For other rewards with no terms, the terms view stays visible but
      // empty.
      var expiration = if(rewardType == "CatalogReward") {"\nReward expires ${rewardExpirationDays} days after claiming"} else { "" }
      if(rewardTerms != null) {
        (it as TextView).text = "${rewardTerms}${expiration}"
      } else {
        (it as TextView).text = expiration
      }
    }
    view.findViewById<TextView>(R.id.dialog_reward_points_cost).text = "${rewardPointsCost} Points"

    //
    // Draw the reward barcode
    //
    var barcodeImage = view.findViewById<View>(R.id.image_barcode)
    var barcodeWrapper = view.findViewById<View>(R.id.barcode_wrapper)

    var txtColor = ContextCompat.getColor(view.context, R.color.black)
    var bgColor = ContextCompat.getColor(view.context, R.color.white)
    // Stacked rewards show the loyalty number instead of the reward's own credential. Comparing
    // with == true treats a null flag as not stacked.
    var barcodeCredential = if(rewardStacked == true) loyaltyNumber else rewardCredential
    if (barcodeCredential != null) {
      // Only exceptions thrown while this block runs reach the catch. Bitmap generation inside the
      // layout listener happens later, outside this try.
      try {
        // The barcode size comes from the wrapper, so it needs a finished layout. When this runs
        // from onCreateView the view has not been laid out yet, so the listener branch is the
        // usual one.
        if (ViewCompat.isLaidOut(barcodeImage) && !barcodeImage.isLayoutRequested) {
          (barcodeImage as ImageView).setImageBitmap(
            generateBarcodeBitmap(
              barcodeCredential!!, txtColor, bgColor,
              (barcodeWrapper as FrameLayout).width - (32 * density).toInt(),
              (barcodeWrapper as FrameLayout).height - (32 * density).toInt()
            )
          )
        } else {
          // Wait for the first layout so the wrapper size is known
          barcodeImage.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
              // The listener removes itself first, so the bitmap is generated only on the first
              // layout and not on later size changes.
              v!!.removeOnLayoutChangeListener(this)
              (barcodeImage as ImageView).setImageBitmap(
                generateBarcodeBitmap(
                  barcodeCredential!!, txtColor, bgColor,
                  (barcodeWrapper as FrameLayout).width - (32 * density).toInt(),
                  (barcodeWrapper as FrameLayout).height - (32 * density).toInt()
                )
              )
            }
          })
        }
          (view.findViewById<TextView>(R.id.barcode_text)).text = barcodeCredential
      } catch (t: Throwable) {
        (activity as TabActivity?)?.popErrorDialog(view, "Error", "An error prevented your rewards card from being drawn.")
      }

    }

    //
    // Set up the text above the barcode
    //
    val headerTextView = view.findViewById(R.id.above_barcode) as TextView
    val contentBuilder = SpannableStringBuilder()
    val spanColor: Int = resources.getColor(R.color.colorPrimaryRed)
    val colorSpan = ForegroundColorSpan(spanColor)
    val headerPartOne = SpannableString("Are you in-store?")
    var headerPartTwo = "Show this code to your cashier"
    val headerPartThree = " and tell them which reward you want to redeem"
    val headerPartFour = " to redeem this reward"

    // Only the first sentence is red. A stacked reward reads "Are you in-store? Show this code to
    // your cashier and tell them which reward you want to redeem".
    headerPartOne.setSpan(colorSpan, 0, headerPartOne.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    contentBuilder.append(headerPartOne).append(" ${headerPartTwo}${if(rewardStacked == true) headerPartThree else headerPartFour}")
    headerTextView.text = contentBuilder

    //
    // Set the button listeners
    //
    setUIListeners(view)
  }

  /**
   * The layout must be inflated before this runs, because each view is cast directly and a missing
   * id would fail here.
   */
  fun setUIListeners(view: View) {
    //
    // Capture the views
    //
    val closeButton = view.findViewById(R.id.btn_close) as ImageButton
    val backgroundCloser = view.findViewById(R.id.background_closer) as ImageView
    val contentContainer = view.findViewById(R.id.popup_window_view_with_border) as CardView
    val claimRewardButton = view.findViewById(R.id.claim_reward_button) as AppCompatButton
    val redeemRewardInstore = view.findViewById(R.id.redeem_instore_button) as AppCompatButton
    val catalogRewardPage = view.findViewById(R.id.reward_details_page) as LinearLayout
    val instoreRewardPage = view.findViewById(R.id.reward_barcode_page) as LinearLayout

    //
    // Set the onclick listeners
    //
    closeButton.setSingleClickListener {
      dismiss()
    }

    backgroundCloser.setSingleClickListener {
      dismiss()
    }

    contentContainer.setSingleClickListener {
      // The following just captures the clicks and prevents propagation so that nothing is closed
    }

    // catalogRewardPage holds the reward_details_page view, so this button swaps the details page
    // for the barcode page without closing the dialog.
    redeemRewardInstore.setSingleClickListener {
      catalogRewardPage.visibility = View.GONE
      instoreRewardPage.visibility = View.VISIBLE
    }

    // The spinner is shown before the request starts. The claim call runs only when both programId
    // and rewardId are non-null.
    claimRewardButton.setSingleClickListener {
      toggleLocalLoader(false, view)

      // Handle the claim button
      (programId?.let { programId ->
        rewardId?.let { rewardId ->
          viewModel.claimDialogReward(programId, rewardId) { text: String, isSuccess: Boolean ->
            toggleLocalLoader(true, view)

            if (isSuccess) {
              (activity as TabActivity?)?.popSnack(text, false)
              // The dialog is dismissed before the result is posted, and only a successful claim
              // posts "reward_claim", so a listener on that key sees only success as true.
              dismiss()

              setFragmentResult("reward_claim", bundleOf(
                "success" to isSuccess
              ))
            } else {
              // On failure the snackbar is anchored to the dialog's own view, so it shows inside
              // the dialog, which stays open for another try.
              val snack = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
              snack.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
              snack.setTextColor(ContextCompat.getColor(view.context, R.color.white))
              snack.show()
            }
          }
        }
      })
    }
  }

  /**
   * The flag has inverted meaning: true hides the spinner because loading has finished, and false
   * shows it.
   */
  fun toggleLocalLoader(loaded: Boolean, view: View) {
    val loader = view.findViewById(R.id.local_loading_spinner_wrapper) as RelativeLayout

    if(loaded) {
      loader.visibility = View.GONE
    } else {
      loader.visibility = View.VISIBLE
    }

  }

  /**
   * Walks the tree depth first and maps each requested tag to the views carrying it, in tree
   * order. The receiver group's own tag is never checked. A child group's descendants are added
   * before the group itself.
   */
  fun ViewGroup.getViewsByTag(tags: ArrayList<String>): HashMap<String, ArrayList<View>> {
    var tagHash = HashMap<String, ArrayList<View>>()

    for (i in 0 until childCount) {
      val child = getChildAt(i)

      if (child is ViewGroup) {
        val moreTagHash = child.getViewsByTag(tags)

        for ((k, v) in moreTagHash.entries) {
          if (tagHash[k] == null) {
            tagHash[k] = v
          } else {
            // A second match for a tag joins the two lists into a new list instead of changing the
            // child's list in place.
            tagHash[k] = ArrayList(tagHash[k]!! + v)
          }
        }
      }

      val tag = child.tag as? String
      if (tag != null && tags.contains(tag)) {
        if (tagHash[tag] == null) tagHash[tag] = ArrayList()
        tagHash[tag]?.add(child)
      }
    }

    return tagHash
  }
}
