/*
 * Lists notifications from the view model it shares with the host activity. The list is reloaded
 * when the view is created, on every resume and on pull-to-refresh. Each mNotifications emission
 * goes through buildNotifications, which sets the refresh time, switches between the list and a
 * placeholder, and builds a new adapter and swipe helper. Swiping a row asks the model to delete
 * it by position. Tapping a row marks it read, then acts on the payload: it opens the content
 * screen for "reader" and "html-reader", a view intent for "browser", and a TabActivity
 * destination for "app-view".
 */
package com.selnonex.piada.ui.pastaPortal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.extensions.SwipeToDeleteCallback
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class NotificationsFragment : Fragment() {

    /**
     * Set in onCreate. It must be set before onCreateView observes or loads through it.
     */
    lateinit var viewModel : PastaPortalViewModel
    /**
     * Kept between rebuilds so the previous helper can be detached before a new one is attached.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: throw Exception("Invalid Activity")
        // Activity scope makes this the same instance that other fragments of the same activity
        // receive.
        this.viewModel = ViewModelProviders.of(activity!!).get(PastaPortalViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // inflate the fragment defined in the layout folder
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        requireContext()

        // Every emission, including ones replayed when the view is recreated, rebuilds the list
        // and refreshes the "Updated" time.
        this.viewModel.mNotifications.observe(viewLifecycleOwner, Observer {
            this.buildNotifications(view, it!!)
        })
        // The completion callback is empty because the result reaches the screen through the
        // observer above.
        this.viewModel.getNotifications {}

        val refreshList = view?.findViewById<SwipeRefreshLayout>(R.id.list_refresh)
        refreshList?.apply {
            setOnRefreshListener {
                // Inside apply, isRefreshing belongs to the SwipeRefreshLayout. Clearing it in the
                // completion callback stops the spinner once the load finishes.
                viewModel.getNotifications {
                    isRefreshing = false
                }
            }
        }

        return view
    }


    /**
     * Requests the notifications again every time the fragment resumes, not only when its view is
     * created.
     */
    override fun onResume() {
        super.onResume()
        viewModel.getNotifications {}
    }


    // add listener and data to fragment
    fun buildNotifications (view: View, notifications: List<Notification>?) {
        val notificationsList = view.findViewById<RecyclerView>(R.id.list_notifications)
        val notificationPlaceholder = view.findViewById<TextView>(R.id.notification_placeholder)
        val notificationRefreshTime = view.findViewById<TextView>(R.id.notification_refresh_text)

        // format refresh text
        val now = DateTime()
        // For example, 3:07 in the afternoon prints as "3:07 PM", and the line below shows it as
        // "Updated 3:07 pm".
        val fmt: DateTimeFormatter = DateTimeFormat.forPattern("h:mm a")
        notificationRefreshTime.text = "Updated " + fmt.print(now).toLowerCase()

        // A null or empty list hides the RecyclerView and shows the placeholder. The old adapter
        // stays attached but is not visible.
        if(notifications != null && notifications.size > 0) {
            notificationsList.visibility = View.VISIBLE
            notificationPlaceholder.visibility = View.GONE
            notificationsList.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
            // The root view is passed along so the click handler can find the navigation
            // controller from it.
            notificationsList.adapter = NotificationsListAdapter(notifications) { notification -> handleNotificationClick(notification, view) }
            // swipe to delete
            val swipeHandler = object : SwipeToDeleteCallback(view.context) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // adapterPosition is the row's index in the list as bound. This fragment does
                    // not change the adapter itself. The row only changes when the model emits a
                    // new list.
                    viewModel.deleteNotification(viewHolder.adapterPosition)
                }
            }
            // Detaching the old helper first keeps repeated rebuilds from attaching several swipe
            // handlers to the same RecyclerView.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper?.attachToRecyclerView(notificationsList)
        }
        else {
            notificationsList.visibility = View.GONE
            notificationPlaceholder.visibility = View.VISIBLE
        }
    }


    // handle the onClickListener passed to create the list item
    fun handleNotificationClick(notification: Notification, view: View) {
        // Runs before any payload check, so even notifications with no payload or an unhandled
        // action are marked read.
        viewModel.markNotificationRead(notification)
        val payload = notification.payload
        if (payload != null) {
            // let view notification content
            if (payload.action == "reader" && payload.body != null) {
                // The Boolean argument chooses HTML rendering on the content screen: false for
                // "reader" and true for "html-reader". The title must not be null.
                val action = PastaPortalDirections.actionPastaPortalToNotificationContent(
                    notification.title!!,
                    false,
                    payload.body!!
                )
                // Finds the controller from the view hierarchy, so the view must sit inside a
                // navigation host.
                Navigation.findNavController(view).navigate(action)
            }
            // let view notification content
            else if (payload.action == "html-reader" && payload.body != null) {
                val action = PastaPortalDirections.actionPastaPortalToNotificationContent(
                    notification.title!!,
                    true,
                    payload.body!!
                )
                Navigation.findNavController(view).navigate(action)
            }
            // open browser
            else if (payload.action == "browser" && payload.target != null) {
                // Opens the target string, parsed as a URI, with a generic view intent.
                val browserIntent = Intent("android.intent.action.VIEW")
                browserIntent.data = Uri.parse(payload.target)
                startActivity(browserIntent)
            }
            // modals are not handled
            else if (payload.action == "modal") {
            }
            // open view in app
            else if (payload.action == "app-view") {
                // Navigation happens only when the notification carries an app view link. Its root
                // and view are handed to the activity.
                notification.getAppViewLink()?.let {
                   // A null activity skips the navigation. A host that is not a TabActivity makes
                   // the cast throw.
                   val activity = this.activity as TabActivity?
                    activity?.rootNavigate(it.root, it.view)
                }
            }
        }
    }

}
