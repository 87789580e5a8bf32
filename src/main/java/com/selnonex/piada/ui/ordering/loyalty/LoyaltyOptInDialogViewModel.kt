/*
 * Holds state for a loyalty opt-in dialog: the chosen opt-in answer and the order live in
 * LiveData, and updateLoyaltyOptStatus sends the answer through DataProviderSingleton. The result
 * or error comes back as an Event posted to loyaltyOptStatusChanged or errorResponse.
 */
package com.selnonex.piada.ui.ordering.loyalty

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.helpers.Event

class LoyaltyOptInDialogViewModel(
  application: Application
) : AndroidViewModel(application) {
  private val context = getApplication<Application>().applicationContext
  private var dataProviderS: DataProviderSingleton
  var mOrder: MutableLiveData<OrderDetail> = MutableLiveData()
  var mErrorTitle: MutableLiveData<String?> = MutableLiveData()
  private val mErrorResponse: MutableLiveData<Event<String?>> = MutableLiveData()
  val errorResponse: LiveData<Event<String?>>
    get() = mErrorResponse
  private val mLoyaltyOptStatusChanged: MutableLiveData<Event<Boolean?>> = MutableLiveData()
  val loyaltyOptStatusChanged: LiveData<Event<Boolean?>>
    get() = mLoyaltyOptStatusChanged
  var mBtnSelectOptIn: MutableLiveData<Boolean?> = MutableLiveData()

  init {
    dataProviderS = DataProviderSingleton.Companion.getInstance(context)
  }

  /**
   * Clears the selection, so updateLoyaltyOptStatus does nothing until a new answer is chosen.
   */
  fun resetData() {
    mOrder.value = null
    mBtnSelectOptIn.value = null
  }

  /**
   * postValue lets the callbacks deliver results from any thread; nothing is sent while no answer
   * is selected.
   */
  fun updateLoyaltyOptStatus() {
    if(mBtnSelectOptIn.value != null) {
      dataProviderS.updateLoyaltyOptStatus(mBtnSelectOptIn.value!!,
        { loyaltyOptStatus ->
        mLoyaltyOptStatusChanged.postValue(Event(loyaltyOptStatus))
      }, { errorDetails ->
        mErrorResponse.postValue(Event(errorDetails))
      })
    }
  }
}
