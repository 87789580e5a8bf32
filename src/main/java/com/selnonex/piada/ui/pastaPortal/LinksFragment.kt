/*
 * Shows a vertical list of links held by a view model shared with the host activity, and opens a
 * tapped link in an app that can view its URL. onCreate must run first because it fetches the
 * activity-scoped PastaPortalViewModel that onCreateView uses. onCreateView starts observing
 * mLinks for the view's lifetime, then asks the model to load through getLinks. Each non-null list
 * that arrives rebuilds the RecyclerView through buildLinks, and each card click returns here
 * through linkClicked.
 */
package com.selnonex.piada.ui.pastaPortal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.PastaPortalLink

class LinksFragment : Fragment() {

    // shared with the parent activity
    private lateinit var viewModel: PastaPortalViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment is not attached, because the view model below is scoped to the
        // activity.
        val activity = activity ?: throw Exception("Invalid Activity")
        // Scoping to the activity gives every fragment of that activity the same model instance
        // and the same loaded data.
        viewModel = ViewModelProviders.of(activity).get(PastaPortalViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // inflates the fragment defined in layout folder
        val view = inflater.inflate(R.layout.fragment_links, container, false)
        requireContext()
        // The observer is tied to the view lifecycle, so it is removed with the view. Null
        // emissions leave the current list as it is.
        viewModel.mLinks.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                this.buildLinks(view, it)
            }
        })
        // The fetch is requested after the observer is registered, so its result reaches
        // buildLinks.
        viewModel.getLinks()
        return view
    }

    // add listener and data to fragment
    fun buildLinks(view: View, links: List<PastaPortalLink>) {
        val linksList = view.findViewById<RecyclerView>(R.id.list_links)
        linksList.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
        // Each call builds a new adapter for the whole list instead of updating the old one.
        linksList.adapter = LinksListAdapter(links) { url -> linkClicked(url) }
    }

    // open link in browser
    private fun linkClicked(url : String?) {
        // A null URL does nothing. startActivity throws if no installed app handles the parsed
        // URI.
        url?.let {
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

}
