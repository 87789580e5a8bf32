/*
 * Holds the state of one menu category screen: the category, its items that are not hidden from
 * the app, the bag count, and one-shot events for add results. A category arrives either directly
 * through setCategoryFromArg or by id through the data provider's callback. Either way it ends in
 * getItems, which filters the products and publishes the list. Adding to the cart goes through the
 * data provider, whose success callback refreshes the bag count and fires itemAdded, while its
 * failure callback fires errorResponse.
 */
package com.selnonex.piada.ui.ordering.menu.category

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.Event

class CategoryViewModel(application: Application) : AndroidViewModel(application) {
    private  val context = getApplication<Application>().applicationContext

    private var dataProviderS = DataProviderSingleton.getInstance(context)

    var mCategory = MutableLiveData<MenuCategory>()
    var mItems: List<MenuItem> = listOf()
    var mItemsLiveData = MutableLiveData<List<MenuItem>>()
    var bagQuantity = MutableLiveData<Int>()
    var mCategoryAppInstructions = MutableLiveData<String>()


    private val mItemAdded = MutableLiveData<Event<String>>()
    val itemAdded: LiveData<Event<String>>
        get() = mItemAdded

    private val mErrorResponse = MutableLiveData<Event<String?>>()
    val errorResponse: LiveData<Event<String?>>
        get() = mErrorResponse

    /**
     * Items are not rebuilt here; the fragment's mCategory observer calls getItems once the posted
     * category arrives, and postValue lets this callback run on any thread.
     */
    fun getCategoryFromId(id: String) {
        dataProviderS.getMenuCategoryById(id) {
            mCategory.postValue(it)
            it?.let { category ->
                mCategoryAppInstructions.postValue(category.getMetaDataByKey("app_instructions"))
            }

        }
    }

    fun setCategoryFromArg(category: MenuCategory) {
        mCategory.value = category
        getItems()
    }

    fun getItems() {
        // Does nothing while no category is set, so an early call leaves whatever list was last
        // posted.
        mCategory.value?.let {
            mItems = it.products.toList().filter { item ->
                !item.hiddenFromApp()
            }
            mItemsLiveData.postValue(mItems)
        }
    }

    fun addItemToCart(item: MenuItem, qty: Int) {
        dataProviderS.addMenuItem(item,
            qty,
            null,
            "",
            {
                refreshBagQuantity()
                setItemAdded(true)
            },
            {
                mErrorResponse.postValue(Event(it))
            },
        )
    }

    fun setItemAdded(bool: Boolean) {
        mItemAdded.postValue(Event("Added"))
    }

    fun refreshBagQuantity() {
        bagQuantity.postValue(dataProviderS.basketCount)
    }
}
