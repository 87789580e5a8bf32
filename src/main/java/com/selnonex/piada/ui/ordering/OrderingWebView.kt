/*
 * Shows the page at the URL from the fragment's navigation arguments in a WebView, with
 * JavaScript, DOM storage and database storage enabled. onCreate reads the URL and sets the host
 * activity's top bar. onCreateView inflates the layout and starts the load. A WebViewClient passes
 * the WebView to the activity's setLoader when a page finishes. onResume repeats the top bar setup
 * when the fragment comes back.
 */
package com.selnonex.piada.ui.ordering

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

class OrderingWebView : Fragment() {

    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the URL stays null and url!! in onCreateView throws, so this fragment
        // must be opened with an OrderingWebViewArgs bundle.
        arguments?.let {
            val args = OrderingWebViewArgs.fromBundle(it)
            url = args.url
        }

        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey, R.color.white, R.color.colorPrimaryRed,
            true, false, false, true,
            "Munch Madness", true
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val webview = inflater.inflate(R.layout.fragment_pasta_portal_webview, container, false)
        val orderWebView = webview.findViewById<WebView>(R.id.link_webview)
        orderWebView.settings.javaScriptEnabled = true
        orderWebView.settings.domStorageEnabled = true
        orderWebView.settings.databaseEnabled = true
        orderWebView.loadUrl(url!!)

        orderWebView.webViewClient = object : WebViewClient() {

            // The nullable cast skips the call when no activity is attached, but a host other than
            // TabActivity would throw ClassCastException.
            override fun onPageFinished(view: WebView, url: String) {
                // loaded
                (activity as TabActivity?)?.setLoader(view, true)
            }
        }
        return webview
    }

    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey, R.color.white, R.color.colorPrimaryRed,
            true, false, false, true,
            "Munch Madness", true
        )
        super.onResume()


    }
}
