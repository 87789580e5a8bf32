/*
 * Holds the Piada Gives dialog's state and forwards user actions to `DataProviderSingleton`.
 * Enrollment results come back as one-shot `Event` values on `userEnrolled` or `errorResponse`,
 * which the dialog observes.
 */
package com.selnonex.piada.ui.ordering.piadaGives

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.helpers.Event

class PiadaGivesDialogViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = getApplication<Application>().applicationContext
    /**
     * A single provider instance is obtained with the application context.
     */
    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    var mOrder: MutableLiveData<OrderDetail> = MutableLiveData()
    var mErrorTitle: MutableLiveData<String> = MutableLiveData()
    private val mErrorResponse = MutableLiveData<Event<String>>()
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse
    private val mUserEnrolled = MutableLiveData<Event<String>>()
    val userEnrolled: LiveData<Event<String>>
        get() = mUserEnrolled

    fun resetData() {
        mOrder.value = null
    }

    fun setUserDismissedPiadaGivesRoundup() {
        dataProviderS.setUserDismissedPiadaGivesRoundup()
    }

    fun setUserDismissedPiadaGivesPrompt() {
        dataProviderS.setUserDismissedPiadaGivesPrompt()
    }

    fun enrollUser() {
        // Both callbacks use `postValue`, so they may run off the main thread. Success always
        // posts "Updated" and ignores the Boolean the provider passes.
        dataProviderS.enrollInPiadaGives({ piadaGivesResponse: Boolean ->
            mUserEnrolled.postValue(Event("Updated"))
        }, { error: String ->
            mErrorResponse.postValue(Event(error))
        })
    }
}
