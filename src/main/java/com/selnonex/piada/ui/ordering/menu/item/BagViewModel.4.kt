package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.ApiImage
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.CurbsideVehicle
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event

class BagViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This must be assigned before any method runs. Like every lateinit field here, reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var dataProviderS: DataProviderSingleton

    private lateinit var mMenuLoaded: MutableLiveData<Boolean>

    private lateinit var mBasketHero: MutableLiveData<ApiImage>

    private lateinit var mBasketHeroImagesMap: HashMap<Int, ApiImage>
    private lateinit var mBasketHeroImages: MutableLiveData<HashMap<Int, ApiImage>>

    private lateinit var mUser: MutableLiveData<User>

    private lateinit var mHandoffModes: MutableLiveData<ArrayList<String>>

    private lateinit var mSelectedAddress: MutableLiveData<String>

    private lateinit var mSelectedHandoffMode: MutableLiveData<String>

    private lateinit var mBasketBillingAccounts: MutableLiveData<List<BasketBillingAccount>>

    private lateinit var mLocation: MutableLiveData<Restaurant>

    private lateinit var mWaitingOnHandoffMode: MutableLiveData<Boolean>

    private lateinit var mWaitingOnDeliveryAddress: MutableLiveData<Boolean>

    private lateinit var mCurbsideVehicleMake: MutableLiveData<String>

    private lateinit var mCurbsideVehicleModel: MutableLiveData<String>

    private lateinit var mCurbsideVehicleColor: MutableLiveData<String>

    private lateinit var mCurbsideVehicleLicense: MutableLiveData<String>

    private lateinit var mWaitingToNavigate: MutableLiveData<Boolean>

    private lateinit var mNavigateToCheckoutReview: MutableLiveData<Event<Boolean>>

    internal lateinit var mErrorResponse: MutableLiveData<Event<String>>

    private lateinit var mUpsellAdded: MutableLiveData<Event<String>>

    internal lateinit var mNavigateToCheckout: MutableLiveData<Event<String>>

    fun getHeaderImage() {
        // The map is cleared and the menu is marked unloaded before fetching. If the fetch finds
        // no images, getOrderedHeroImg will then reload the menu.
        mBasketHeroImagesMap.clear()
        mMenuLoaded.postValue(false)
        getProductImages()
    }

    fun getOrderedHeroImg() {
        val imageMap = mBasketHeroImages.value ?: return
        // Entries with a null image are dropped here, so a null can never be picked as the hero.
        val notNullImages = imageMap.filterValues { it != null }

        // Sort the images by their keys and use the first one as the hero image.
        if (notNullImages.size > 0) {
            // The keys are Ints, so the lowest key's image becomes the hero. For example, with
            // keys 4 and 1, the image under key 1 is chosen.
            val firstPair = notNullImages.toSortedMap().toList().first()
            mBasketHero.value = firstPair.second
        } else {
            //no hero images found for the current cart(s). Reset images map & hero and run getMenu to try to get images.
            mBasketHeroImagesMap.clear()
            mBasketHero.value = null
            // The menu is loaded at most once per reset. If the menu is already loaded and there
            // are still no images, the hero stays null and nothing more is fetched.
            if (mMenuLoaded.value != true) {
                //menu not loaded yet. Load it, then fetch the product images.
                getMenu {
                    //set menuLoaded to true
                    getMMenuLoaded().postValue(true)
                    //now we have loaded the menu, let's use it to get new images for current carts
                    getProductImages()
                }
            }
        }
    }

    fun addUpsellItem(item: MenuItem) {
        dataProviderS.addMenuItem(item,
                1, null, "",
                { basket ->
                    getBagQuantity_2()
                    getMBasket().postValue(basket)
                    mUpsellAdded.postValue(Event("Added"))
                },
                { errorMessage ->
                    getMErrorTitle().postValue("Item could not be added")
                    mErrorResponse.postValue(Event(errorMessage))
                })
    }

    fun setWaitingToNavigate(bool: Boolean) {
        mWaitingToNavigate.postValue(bool)
    }

    fun setNavigateToCheckout() {
        // The waiting flag is cleared before the navigation event is posted.
        setWaitingToNavigate(false)
        mNavigateToCheckoutReview.postValue(Event(true))
    }

    fun getUser() {
        // setValue requires the main thread, unlike the postValue calls in the callbacks.
        mUser.setValue(dataProviderS.getUser())
    }

    fun removeUserData() {
        mBasketBillingAccounts.value?.let {
            // This drops only entries whose billing method is "billingaccount" and keeps all
            // others. A null list is left unchanged.
            mBasketBillingAccounts.value = it.filter { account ->
                account.getBillingmethod() != "billingaccount"
            }.toMutableList()
        }
    }

    fun setGuestArrived(id: String) {
        dataProviderS.setGuestArrived(id,
                { //success: post the store notified event.
                    getMStoreNotified().postValue(Event("success"))
                },
                {
                    error ->
                    getMErrorTitle().postValue("There was a problem")
                    mErrorResponse.postValue(Event(error))
                })
    }

    fun getHandoffModes() {
        val lastLoadedRestaurant: Restaurant?
        lastLoadedRestaurant = mLocation.value
        if (lastLoadedRestaurant != null) {
            // With no restaurant loaded yet, this does nothing and the previous handoff modes
            // remain.
            mHandoffModes.value = lastLoadedRestaurant.getHandoffModes()
        }
    }

    fun setHandoffMode(mode: String) {
        mSelectedHandoffMode.value = mode
        // The selection is always cleared here. Passing null either matches nothing or replaces
        // the current id with null, so switching modes drops any chosen saved address.
        setAddressFromSaved(null)
    }

    fun deleteDeliveryAddress(id: String) {
        dataProviderS.deleteDeliveryAddress(id,
                { _ ->
                    //on success. Remove delivery address from list and post updated list to mUserDeliveryAddresses
                    getMUserDeliveryAddresses().value?.let { addresses ->
                        if (addresses.size > 0) {
                            // An empty list is left as it is and not reposted. Otherwise every
                            // address except the deleted id is kept.
                            getMUserDeliveryAddresses().postValue(addresses.filter { it.getId() != id })
                        }
                    }
                })
    }

    fun submitSelectedDeliveryAddress(navigate: Boolean) {
        //submit the selected saved address to the served basket
        if (mSelectedAddress.value != null) {
            // setValue must be called on the main thread. The callbacks use postValue, so they may
            // run on any thread.
            mWaitingOnDeliveryAddress.value = true
            dataProviderS.setDeliveryAddress(mSelectedAddress.value, null, null, null, null, null, null, null,
                    //Success Callback
                    { basket ->
                        if (basket.getTimewanted() == null) {
                            //No time wanted on the basket yet: set it to the earliest ready time first.
                            setTimeToNextAvailable(basket.calculatedEarliestReadyTime(), true,
                                    { _ ->
                                        getMWaitingOnDeliveryAddress().postValue(false)
                                        if (navigate) {
                                            mNavigateToCheckout.postValue(Event("handoffmode"))
                                        }
                                    })
                        } else {
                            getMBasket().postValue(basket)
                            getMWaitingOnDeliveryAddress().postValue(false)
                            if (navigate) {
                                mNavigateToCheckout.postValue(Event("handoffmode"))
                            }
                        }
                    },
                    //Error Callback
                    { error ->
                        getMWaitingOnDeliveryAddress().postValue(false)
                        getMErrorTitle().postValue("Could not set delivery address")
                        // This is an exact string match. Only that generic message is swapped for
                        // a field-check hint, and every other error is shown as received.
                        if (error == "An unknown error occurred.") {
                            mErrorResponse.postValue(Event("Please make sure you have completed all required fields and your address is correct."))
                        } else {
                            mErrorResponse.postValue(Event(error))
                        }
                    }
            )
        }
    }

    fun submitDeliveryAddress(
            address1: String,
            address2: String,
            city: String,
            zip: String,
            phonenumber: String,
            instructions: String,
            saveAsDefault: Boolean,
            navigate: Boolean
    ) {
        // setValue here means callers must be on the main thread.
        mWaitingOnDeliveryAddress.value = true
        dataProviderS.setDeliveryAddress(null, address1, address2, city, zip, instructions, phonenumber, saveAsDefault,
                //Success Callback
                { basket ->
                    getMBasket().postValue(basket)
                    getMWaitingOnDeliveryAddress().postValue(false)
                    if (navigate) {
                        mNavigateToCheckout.postValue(Event("handoffmode"))
                    }

                },
                //Error Callback
                { error ->
                    getMWaitingOnDeliveryAddress().postValue(false)
                    getMErrorTitle().setValue("Could not set delivery address")
                    // This is an exact string match, the same as in the saved-address path. Only
                    // the generic message gets the field-check hint.
                    if (error == "An unknown error occurred.") {
                        mErrorResponse.postValue(Event("Please make sure you have completed all required fields and your address is correct."))
                    } else {
                        mErrorResponse.postValue(Event(error))
                    }
                }
        )
    }

    fun getDeliveryAddresses() {
        dataProviderS.getDeliveryAddresses { addresses ->
            getMUserDeliveryAddresses().setValue(addresses)

            //Now that the addresses have been set, check if there is a default. Set it if there is one.
            if (addresses != null && addresses.size > 0) {
                // The first address whose isdefault is the string "true" is used. If none match,
                // the default becomes null. A null or empty list leaves the previous default
                // untouched.
                val defaultAddress = addresses.filter {
                    it.getIsdefault() == "true"
                }.firstOrNull()
                getMUserDefaultDeliveryAddress().value = defaultAddress
            }
        }
    }

    fun setAddressFromSaved(id: String?) {
        // Choosing the same id twice toggles it off. Any other id, including null, replaces the
        // current selection.
        if (mSelectedAddress.value != null && mSelectedAddress.value == id) {
            //the same address was selected again. set back to null
            mSelectedAddress.value = null
        } else {
            mSelectedAddress.value = id
        }
    }

    //function to pass curbside values to the served basket
    fun submitCurbside(curbsideMakeTxt: String, curbsideModelTxt: String, curbsideColorTxt: String, curbsidePlateTxt: String) {
        mWaitingOnHandoffMode.value = true
        //Update the mutable live data with the new values.
        //curbsideVehicle Make, Model, Color nor license plate should be null at this point as they are required fields.
        // The livedata fields could have been populated from the saved curbside vehicle. Update the livedata with any values that were passed.
        mCurbsideVehicleMake.value = curbsideMakeTxt
        mCurbsideVehicleModel.value = curbsideModelTxt
        mCurbsideVehicleColor.value = curbsideColorTxt
        mCurbsideVehicleLicense.value = curbsidePlateTxt
        //Save the values locally so they can be easily accessed & populated for the next order.
        saveCurbsideVehicleLocally(curbsideMakeTxt, curbsideModelTxt, curbsideColorTxt, curbsidePlateTxt)
        dataProviderS.setCurbsidePickup(
                { basket ->
                    getMBasket().postValue(basket)
                    getMWaitingOnHandoffMode().postValue(false)
                    mNavigateToCheckout.postValue(Event("handoffmode"))
                },
                //errors are ignored here
                { _ -> }
        )
    }

    fun populateCurbsideVehicle(onComplete: (CurbsideVehicle?) -> Unit) {
        //Check that there is a locally saved curbside object. If there is, then populate the livedata vehicle details based on those saved values.
        val savedCurbsideVehicle = dataProviderS.getCurbsideVehicleLocally()
        // This never overwrites values the user has already entered, because a non-null license
        // plate counts as existing input. onComplete is always called, with null when nothing is
        // saved.
        if (savedCurbsideVehicle != null && mCurbsideVehicleLicense.value == null) {
            //Populate only if the license plate value is null. If it's not, then there's already been user input and the existing values should be up to date as of the last query.
            mCurbsideVehicleMake.value = savedCurbsideVehicle.getMake()
            mCurbsideVehicleModel.value = savedCurbsideVehicle.getModel()
            mCurbsideVehicleColor.value = savedCurbsideVehicle.getColor()
            mCurbsideVehicleLicense.value = savedCurbsideVehicle.getLicense_plate()
        }
        onComplete(savedCurbsideVehicle)
    }

    fun saveCurbsideVehicleLocally(curbsideMakeTxt: String, curbsideModelTxt: String, curbsideColorTxt: String, curbsidePlateTxt: String) {
        dataProviderS.saveCurbsideVehicleLocally(
            CurbsideVehicle(
                make = curbsideMakeTxt,
                model = curbsideModelTxt,
                color = curbsideColorTxt,
                license_plate = curbsidePlateTxt
            )
        )
    }

    fun submitHandoffMode(navigate: Boolean) {
        //call service to set the selected handoff mode on the basket.
        if (mSelectedHandoffMode.value != null) {
            mWaitingOnHandoffMode.value = true
            dataProviderS.setDeliveryMode(
                    mSelectedHandoffMode.value.toString(),
                    //on success
                    { basket ->
                        getMBasket().postValue(basket)
                        getMWaitingOnHandoffMode().postValue(false)
                        if (navigate) {
                            mNavigateToCheckout.postValue(Event("handoffmode"))
                        }
                    },
                    //onError
                    { error ->
                        mErrorResponse.postValue(Event(error))
                    }
            )
        }
    }

}
