/*
 * Shows the recent orders held by a view model scoped to the host activity, and turns taps on a
 * row into either a reorder request or an order details dialog. onCreate must run first, so that
 * viewModel exists when onCreateView registers observers on mOrders, errorResponse and
 * navigateToBag and then calls getUser. The view starts with setLoader(false), and each observer
 * calls setLoader(true) when its event arrives. reorderRecent sets it back to false while the
 * request is pending. A navigateToBag event moves the user to the bag review screen of the
 * ordering graph.
 */
package com.selnonex.piada.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.ui.ordering.orderDetails.OrderDetails

class AccountOrders : Fragment() {
    var DISMISS_DIALOG_CODE = 4578
    var CANCEL_ORDER_CODE = 4581

    private lateinit var viewModel:AccountOrdersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.run {
            // ViewModelProviders.of(activity) returns the same instance to every fragment of that
            // activity that asks for this class, so the orders survive this fragment's view being
            // recreated. The throw fires if the fragment has no activity.
            viewModel = ViewModelProviders.of(this).get(AccountOrdersViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findNavController()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_account_orders, container, false)
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, true, null, true)
        (activity as TabActivity?)?.setLoader(view, false)
        // Navigation happens only when getContentIfNotHandled returns non-null. The loader is set
        // to true before leaving for the bag screen.
        viewModel.navigateToBag.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true)
                (activity as TabActivity?)?.rootNavigate(R.id.ordering,R.id.orderingReviewBag)
            }
        })

        // Turn off Loader
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(view, true)

                // Falls back to the title "Error" when mErrorTitle holds no value.
                val title = if( viewModel.mErrorTitle.value != null ) viewModel.mErrorTitle.value.toString() else "Error"
                (activity as TabActivity?)?.popErrorDialog(view,title, it)
                // Runs only after the title has been read and the dialog shown, so the dialog uses
                // the title that belongs to this error.
                viewModel.resetErrorTitle()
            }
        })
        // A null list skips the list setup, but the loader is still set to true. An empty list is
        // passed on and hides the RecyclerView.
        viewModel.mOrders.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                initializeRecentOrdersList(view, it, layoutInflater, parentFragmentManager)
            }
            (activity as TabActivity?)?.setLoader(view, true)
        })
        // Runs after all observers are registered, so any values the view model posts in response
        // reach them.
        viewModel.getUser()
        return view
    }

    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, true, false, false, true, null, true)
        super.onResume()
    }

    private fun initializeRecentOrdersList(
        view: View?,
        recentOrders: List<RecentOrder>?,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager
    ) {
        // Callers always pass the inflated fragment view, so the !! assertion holds there.
        val recyclerView: RecyclerView = view!!.findViewById(R.id.recycler_recent_orders)
        // Example: with three orders the list shows three rows. With null or zero orders it is set
        // to GONE. Every emission of mOrders builds a new layout manager and adapter.
        if(recentOrders!=null&&recentOrders.size>0) {
            recyclerView.visibility = View.VISIBLE
            val layoutManger =
                LinearLayoutManager(activity as Context?, RecyclerView.VERTICAL, false)
            recyclerView.layoutManager = layoutManger
            recyclerView.adapter =
                AccountOrdersListAdapter(recentOrders,
                    {
                        // In-store orders ignore both the reorder tap and the details tap. The
                        // view holder also makes their button not clickable.
                        if(!it.isInStore())
                            reorderRecent(view,it)
                    },
                    {
                        if(!it.isInStore())
                            renderOrderDetails(view, inflater, parentFragmentManager, it.id, it.orderref, it.readytime)
                    }
                )
        } else {
            recyclerView.visibility = View.GONE
        }
    }


    fun reorderRecent(
        view: View,
        order: RecentOrder
    ) {
        // The outcome comes back through the navigateToBag or errorResponse observer, and each of
        // these sets the loader back to true.
        viewModel.reorderRecent(order.id, order.orderref)
        (activity as TabActivity?)?.setLoader(view, false)
    }

    fun renderOrderDetails(
        view: View,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager,
        id: String,
        orderRef: String,
        readytime: String
    ) {
        val dialog = OrderDetails()
        // Passes the order's id, reference and ready time as string arguments, plus an origin
        // marker naming this screen.
        val b = Bundle()
        b.putString("id", id)
        b.putString("orderRef", orderRef)
        b.putString("originScreen", "accountOrders")
        b.putString("orderReadyTime", readytime)
        dialog.arguments = b
        // Registers this fragment as the dialog's target so that results can reach
        // onActivityResult here.
        dialog.setTargetFragment(this, DISMISS_DIALOG_CODE)
        dialog.show(parentFragmentManager, "Info")
    }

    fun onOrderCancelled() {
        (activity as TabActivity?)?.popSnack("Order has been cancelled.", true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only CANCEL_ORDER_CODE shows the snackbar. The result code and data are not inspected.
        if(requestCode==CANCEL_ORDER_CODE)
            onOrderCancelled()
    }
}
