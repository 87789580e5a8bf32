/*
 * Shows the user's challenges on the achievements tab as one featured card above a two-column
 * grid, both filled from the activity-scoped RewardsViewModel. Each time the challenge list is
 * emitted, buildChallenges rebuilds the card and the grid. Tapping the card button or a grid item
 * calls renderChallengeModal, which opens a ChallengeDetails dialog. The dialog gets the
 * challenge's fields as string arguments, under keys it reads back in its own onCreate.
 */
package com.selnonex.piada.ui.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.extensions.setSingleClickListener
import com.squareup.picasso.Picasso

class AchievementsTabFragment : Fragment() {
    var DISMISS_DIALOG_CODE = 4578
    private lateinit var viewModel: RewardsViewModel
    /**
     * The view model comes from the host activity, so this tab shares one RewardsViewModel with
     * other fragments of that activity; with no activity attached it throws rather than
     * continuing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { fragmentActivity ->
            viewModel = ViewModelProviders.of(fragmentActivity).get(RewardsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val viewInflater = inflater.inflate(R.layout.fragment_achievements_tab, container, false)

        // Observing with viewLifecycleOwner drops the observer when this view is destroyed, so a
        // recreated view registers a fresh one; a null list is ignored.
        viewModel.mChallenges.observe(viewLifecycleOwner) { challenges ->
            challenges?.let {
                buildChallenges(viewInflater, it)
            }
        }

        return viewInflater
    }

    override fun onResume() {
        super.onResume()
    }

    fun buildChallenges(view: View, challenges: List<Challenge>) {
        val featuredChallengeHolder = view.findViewById<CardView>(R.id.featured_challenge)
        val challengeImage = view.findViewById<ImageView>(R.id.featured_challenge_image)
        val challengeTitle = view.findViewById<TextView>(R.id.challenge_title)
        val challengeDescription = view.findViewById<TextView>(R.id.challenge_description)
        val challengeButton = view.findViewById<AppCompatButton>(R.id.challenge_button)
        // The card shows the first featured challenge that is not completed, and the grid shows
        // every other challenge except uncompleted ones whose visibility is after_earned. For
        // example, take A featured and open, B after_earned and open, and C after_earned and
        // completed: A fills the card and only C appears in the grid.
        val featuredChallenge = challenges.find { it.featured && !it.completed() }
        val otherChallenges = challenges.filter {
            it != featuredChallenge && (it.completed() || it.visibility != "after_earned")
        }

        if (featuredChallenge != null) {
            featuredChallengeHolder.visibility = View.VISIBLE
            if (featuredChallenge.badge()?.outline_image != null) {
                Picasso.get().load(featuredChallenge.badge()?.outline_image).into(challengeImage)
            } else {
                challengeImage.setImageResource(R.drawable.challenge_placeholder)
            }
            challengeTitle.text = featuredChallenge.badge()?.name
            challengeDescription.text = featuredChallenge.description
            challengeButton.setSingleClickListener {
                renderChallengeModal(view, parentFragmentManager, featuredChallenge)
            }
        } else {
            featuredChallengeHolder.visibility = View.GONE
        }
        val challengesRecycler = view.findViewById<RecyclerView>(R.id.recycler_challenges)
        // A new layout manager and adapter are set on every emission, so the grid always matches
        // the latest list; the adapter's callback position indexes otherChallenges, not the full
        // list.
        challengesRecycler.layoutManager = GridLayoutManager(activity, 2)
        challengesRecycler.adapter = ChallengesListAdapter(otherChallenges) {
            renderChallengeModal(view, parentFragmentManager, otherChallenges[it])
        }
    }

    fun renderChallengeModal(
        view: View,
        parentFragmentManager: FragmentManager,
        challenge: Challenge
    ) {
        val dialogFragment = ChallengeDetails()
        val bundle = Bundle()
        bundle.putString("challengeName", challenge.badge()?.name)
        bundle.putString("challengeDescription", challenge.description)
        bundle.putString("challengeDisclaimer", challenge.disclaimer)
        bundle.putString("challengeImage", challenge.badge()?.image)
        bundle.putString("challengeOutlineImage", challenge.badge()?.outline_image)
        bundle.putString("challengeVisibility", challenge.visibility)
        // The earned timestamp is passed only for completed challenges; its presence is what makes
        // the dialog show the earned date and full image instead of the outline image.
        if (challenge.completed()) {
            bundle.putString("challengeEarned", challenge.user_challenges?.last()?.earned_at)
        }
        dialogFragment.arguments = bundle
        dialogFragment.setTargetFragment(this, DISMISS_DIALOG_CODE)
        dialogFragment.show(parentFragmentManager, "Details")
    }
}
