/*
 * Shows a single notification. Its title goes into the activity's top bar, and its body is shown
 * as rendered HTML or as plain text. onCreateView reads title, html and body from the navigation
 * arguments into fields, and onResume reads the title from them again. When there are no arguments
 * the fields stay null, so the bar gets a null title and the body shows as plain text.
 */
package com.selnonex.piada.ui.pastaPortal

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

class NotificationContentFragment : Fragment() {

    // arguments passed between NotificationsFragment and this
    private var notificationBody: String? = null
    private var notificationHtml: Boolean? = null
    private var notificationTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflate fragment_pasta_portal_notification_content.xml and do NOT attach it to the activity
        // then retrieve views
        val view = inflater.inflate(R.layout.fragment_pasta_portal_notification_content, container, false)
        // Null when the fragment was opened without arguments; the fields then keep their null
        // defaults.
        val notificationContentArg = this.arguments?.let { NotificationContentFragmentArgs.fromBundle(it)}

        // set arguments
        if (notificationContentArg != null) {
            notificationTitle = notificationContentArg.title
            notificationHtml = notificationContentArg.html
            notificationBody = notificationContentArg.body
        }

        // set top bar
        val activity = this.activity as TabActivity?
        activity?.topBarConfig(R.color.darkGrey, R.color.white, R.color.colorPrimaryRed, true, false, false, true, notificationTitle, true)

        // buildNotificationContent
        val body = view.findViewById<TextView>(R.id.notification_body)
        // html is nullable, so only an explicit true chooses HTML. Both false and null show the
        // body as plain text.
        if(notificationHtml == true) {
            body.text = Html.fromHtml(notificationBody)
        }
        else {
            body.text = notificationBody

        }

        return view
    }


    /**
     * onResume runs each time the fragment returns to the foreground, which onCreateView does not
     * do every time. Repeating the call here sets the bar again for this screen. The host must be
     * a TabActivity for the cast to succeed.
     */
    override fun onResume() {

        // set top bar
        val activity = this.activity as TabActivity?
        activity?.topBarConfig(R.color.darkGrey, R.color.white, R.color.colorPrimaryRed, true, false, false, true, notificationTitle, true)

        super.onResume()

    }
}
