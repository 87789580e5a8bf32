/*
 * Holds the popover's state: the fetched holiday campaign, an order slot, an error title and
 * one-shot error events. It passes the dismissal flag on to the shared data provider.
 */
package com.selnonex.piada.ui.ordering.marketingPopover

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Campaign
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.helpers.Event

class MarketingPopoverDialogViewModel (application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used so the singleton never holds a screen.
     */
    private val context = getApplication<Application>().applicationContext!!
    private var dataProviderS : DataProviderSingleton = DataProviderSingleton.getInstance(context)
    var mOrder = MutableLiveData<OrderDetail>()
    var mErrorTitle = MutableLiveData<String>()
    var mHolidayCampaign = MutableLiveData<Campaign>()

    private val mErrorResponse = MutableLiveData<Event<String>>()
    /**
     * This exposes the error events as read-only, so only this class can post them.
     */
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    fun resetData() {
        mOrder.value = null
    }

    fun setUserDismissedMarketingPopoverPrompt() {
        dataProviderS.setUserDismissedHolidayPopover()
    }

    fun setHolidayCampaign() {
        // Assigning value requires the success callback to run on the main thread. The failure
        // callback does nothing, so the campaign keeps its previous value.
        dataProviderS.getHolidayCampaign({
            mHolidayCampaign.value = it
        }, {})
    }
}
