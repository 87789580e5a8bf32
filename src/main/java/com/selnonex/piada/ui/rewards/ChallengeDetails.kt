/*
 * Shows one challenge in a full-screen dialog built entirely from string arguments read in
 * onCreate. onCreateView fills the title, description and disclaimer, then branches on whether an
 * earned timestamp was passed. If one was, it shows the formatted date and the full badge image;
 * if not, it shows the outline image, and for one visibility value it keeps replacing the title
 * with random letters on a main-thread Handler. onDestroyView stops that Handler, and onResume
 * stretches the window to fill the screen.
 */
package com.selnonex.piada.ui.rewards

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.selnonex.piada.R
import com.selnonex.piada.extensions.setSingleClickListener
import com.squareup.picasso.Picasso
import org.joda.time.format.DateTimeFormat

class ChallengeDetails : DialogFragment() {
    private lateinit var viewModel: ChallengeDetailsViewModel
    private var challengeName: String? = null
    private var challengeDisclaimer: String? = null
    private var challengeDescription: String? = null
    private var challengeImage: String? = null
    private var challengeOutlineImage: String? = null
    private var challengeEarned: String? = null
    private var challengeVisibility: String? = null
    private var dialogView: View? = null
    private var titleHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Like the tab that opens it, this takes its view model from the host activity and throws
        // if no activity is attached.
        activity?.let { fragmentActivity ->
            viewModel =
                ViewModelProviders.of(fragmentActivity).get(ChallengeDetailsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // A field stays null when its key was not put in the arguments; for challengeEarned, null
        // means the challenge is shown as not yet earned.
        val args = arguments
        challengeName = args?.getString("challengeName")
        challengeDisclaimer = args?.getString("challengeDisclaimer")
        challengeDescription = args?.getString("challengeDescription")
        challengeImage = args?.getString("challengeImage")
        challengeOutlineImage = args?.getString("challengeOutlineImage")
        challengeEarned = args?.getString("challengeEarned")
        challengeVisibility = args?.getString("challengeVisibility")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewInflater =
            inflater.inflate(R.layout.fragment_challenge_details, container, false)
        dialogView = viewInflater

        val metrics = viewInflater.context.resources.displayMetrics
        val logicalDensity = metrics.density
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
        // A transparent window background keeps the dialog's default background from showing, so
        // only the inflated layout is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val challengeImageDisplay =
            viewInflater.findViewById<ImageView>(R.id.challenge_image)
        val challengeTitleDisplay = viewInflater.findViewById<TextView>(R.id.challenge_name)
        val challengeDescriptionDisplay =
            viewInflater.findViewById<TextView>(R.id.challenge_description)
        val challengeDisclaimerDisplay =
            viewInflater.findViewById<TextView>(R.id.challenge_disclaimer)
        val challengeEarnedDisplay = viewInflater.findViewById<TextView>(R.id.challenge_earned)

        challengeTitleDisplay.text = challengeName
        challengeDescriptionDisplay.text = challengeDescription
        challengeDisclaimerDisplay.text = challengeDisclaimer


        if (challengeEarned != null) {
            // The stored timestamp must match this pattern, with six fractional-second digits and
            // a zone offset, or parseDateTime throws. It is then shown in the short M/d/yy form,
            // which drops leading zeros and keeps a two-digit year.
            val rewardEarnedDate =
                DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")
                    .parseDateTime(challengeEarned)
            challengeEarnedDisplay.text = "Earned ${
                rewardEarnedDate.toString(
                    DateTimeFormat.forPattern("M/d/yy")
                )
            }"
            challengeEarnedDisplay.visibility = View.VISIBLE
            // Earned challenges get the full image and unearned ones get the outline image, each
            // falling back to the bundled placeholder when its URL is null.
            if (challengeImage != null) {
                Picasso.get().load(challengeImage).into(challengeImageDisplay)
            } else {
                challengeImageDisplay.setImageResource(R.drawable.challenge_placeholder)
            }
        } else {
            challengeEarnedDisplay.visibility = View.GONE
            if (challengeOutlineImage != null) {
                Picasso.get().load(challengeOutlineImage).into(challengeImageDisplay)
            } else {
                challengeImageDisplay.setImageResource(R.drawable.challenge_placeholder)
            }
            if (challengeVisibility == "obfuscated") {
                // Keep scrambling the title of a hidden challenge every 10 ms
                val handler = Handler(Looper.getMainLooper())
                titleHandler = handler
                // The runnable re-posts itself after every update, so it never stops on its own;
                // only the queue clearing in onDestroyView ends it.
                handler.post(object : Runnable {
                    override fun run() {
                        updateTitle(challengeTitleDisplay)
                        handler.postDelayed(this, 10)
                    }
                })
            }
        }

        val achievementLink = viewInflater.findViewById<TextView>(R.id.challenge_link)
        achievementLink.setSingleClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://restaurant.example/faq#achievement-badge")
            startActivity(i)
        }

        val closeModalBackground = viewInflater.findViewById<ImageView>(R.id.background_closer)
        closeModalBackground.setSingleClickListener {
            dismiss()
        }

        val closeModalButton = viewInflater.findViewById<ImageButton>(R.id.btn_close)
        closeModalButton.setSingleClickListener {
            dismiss()
        }

        val challengeDetailsWindow =
            viewInflater.findViewById<CardView>(R.id.popup_window_view_with_border)
        // An empty listener makes the card consume its own taps, so they do not fall through to
        // views behind it such as the background closer.
        challengeDetailsWindow.setSingleClickListener {}


        return viewInflater
    }

    /**
     * Each of the length characters is drawn independently from the 26 uppercase Latin letters; a
     * length of 0 yields an empty string.
     */
    private fun randomString(length: Int) = (1..length)
        .map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ".random() }
        .joinToString("")

    private fun updateTitle(challengeNameDisplay: TextView) {
        // The scrambled title keeps the real name's length, so a 7-character name shows 7 random
        // letters; with no name it uses 10.
        challengeNameDisplay.text =
            randomString(if (challengeName != null) challengeName!!.length else 10)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Clearing every pending message stops the self-posting title loop, which would otherwise
        // keep running and writing to a view that has been torn down.
        titleHandler?.removeCallbacksAndMessages(null)
        titleHandler = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The size is set in onResume, once the dialog window exists, so the dialog fills the
        // screen in both directions.
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.setLayout(width, height)
    }
}
