/*
 * Sends reward claims to the shared data provider and reports the outcome through a callback as a
 * message plus a success flag. It also holds error LiveData for observers.
 */
package com.selnonex.piada.ui.rewards

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.helpers.Event

class RewardDetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext
    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    var mErrorTitle = MutableLiveData<String>()
    private val mErrorResponse = MutableLiveData<Event<String>>()

    /**
     * Exposes the error stream as read-only LiveData so only this class can post to it.
     */
    fun getErrorResponse(): LiveData<Event<String>> = mErrorResponse

    fun claimDialogReward(programId: String, rewardId: Int,
                          onComplete: (String, Boolean)->Unit) {

        // The provider receives rewardId before programId. A null success message becomes an empty
        // string with true, and a failure message is passed with false.
        dataProviderS.claimCatalogReward(rewardId, programId, {
            onComplete(it ?: "", true)
        }, {
            onComplete(it, false)
        })
    }

}
