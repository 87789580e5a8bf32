package com.selnonex.piada.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.dao.RestaurantDao
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.BillingSchemeWrapper
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Order
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class DataProviderSingleton() {
  var currentUser: User? = null
  private var currentBasket: Basket? = null
  var currentLocation: Restaurant? = null

  fun submitSplitOrder(order: Order, onComplete: (OrderConfirmation?) -> Unit, onError: (String?) -> Unit){
    val authToken = getSharedPreferenceVal("auth_token")
    // Read before the request so the callback can tag the confirmation with the handoff mode.
    val mode = getSharedPreferenceVal("basket_handoffmode")

    var cellnum: String? = null;

    // Signed-in orders carry the user's details; cellNumber falls back to contact_number when
    // absent.
    if (currentUser != null) {
      cellnum = currentUser!!.cellNumber
      if (cellnum == null) {
        cellnum = currentUser!!.contact_number
      }

      order.authtoken = currentUser!!.auth_token
      order.usertype = "user"
      order.firstname = currentUser!!.first_name
      order.lastname = currentUser!!.last_name
      order.emailaddress = currentUser!!.email_address
      order.contactnumber = cellnum
    } else {
      order.usertype = "guest"
    }

    if (currentBasket != null){
      OloApi.submitSplitOrder(
        currentBasket!!.id,
        order,
        authToken
      ) {
        submitSplitOrder_handleCallback(mode, this, onComplete, onError, it)
      }
    } else {
      // Having no basket is reported as a null confirmation, not as an error.
      onComplete(null)
    }
  }

  private fun submitSplitOrder_handleCallback(mode: String?, singleton: DataProviderSingleton, onComplete: (OrderConfirmation?) -> Unit, onError: (String?) -> Unit, response: VolleyResponseObj?) {
    if (response != null && response.data != null){
      val fromJson = Gson().fromJson(
        response.data,
        OrderConfirmation::class.java
        )

      if(mode !== null && mode == "curbside_real"){
        fromJson.deliverymode = "curbside_real"
      }
      // The basket is cleared only after a successful response, before the caller sees the
      // confirmation.
      singleton.clearBasket()
      onComplete(fromJson)
    } else
    if (response!!.error != null && response!!.error!!.message != null){
      onError(response.error!!.message!!)
    }
    else {
      onError("An error occurred.")
    }
  }

  private var scope = CoroutineScope(Dispatchers.IO)
  private lateinit var restaurantDao: RestaurantDao

  fun setBasketLocation(basket: Basket, onComplete: (basket: Basket) -> Unit){
    // Runs on the IO dispatcher, so onComplete is invoked on a background thread.
    scope.launch{
      if(restaurantDao.getAll() != null){
        basket.location = restaurantDao.findById(basket.vendorid!!);
        onComplete(basket)
      }
    }
  }

  fun asyncRequestBasket(onComplete: (Basket?) -> Unit){
    val basketId: String? = getSharedPreferenceVal("basket_id")
    // A cached basket with a location returns at once; without one, its location is looked up and
    // cached.
    if(currentBasket != null){
      if(currentBasket!!.location != null) {
        onComplete(currentBasket!!)
      } else {
        setBasketLocation(currentBasket!!){
          setCurrentBasket(it)
        }
      }
    } else
    if(basketId == null || basketId == ""){
      onComplete(null)
    } else {
      persistBasket{ basket ->
        if(basket != null){
          setBasketLocation(getCurrentBasket()!!){
            setCurrentBasket(it)
            onComplete(it)
          }
        } else {
          onComplete(null)
        }
      }
    }
  }

  fun persistBasket(onComplete: (basket: Basket?) -> Unit) {
    val authToken = getSharedPreferenceVal("auth_token")
    val basketId = getSharedPreferenceVal("basket_id")

    if(authToken != null && basketId != null && basketId != ""){

      // The stored id is only restored when a user auth token also exists.
      OloApi.retrieveBasket(authToken, basketId) {
        if(it != null && it.data != null){
          val basket = Gson().fromJson(
            it.data,
            Basket::class.java
          )
          buildBasket(basket, true) { builtBasket ->
            currentBasket = builtBasket
            onComplete(builtBasket)
          }
        } else {
          onComplete(null)
          // A failed retrieval drops the stored id and handoff mode so later calls stop asking for
          // that basket.
          removeSharedPreferenceVal("basket_id")
          removeSharedPreferenceVal("basket_handoffmode")
          currentBasket = null
        }
      }

    }

  }

  fun getBasket(): Basket? {
    // The callback writes through this holder; the method returns whatever it holds once
    // persistBasket returns.
    val basketRef = Ref.ObjectRef<Basket?>()
    val basketId = getSharedPreferenceVal("basket_id")

    // A cached basket wins over the stored id, so no request is made while one is held.
    if(currentBasket != null){
      return currentBasket!!
    }

    if (basketId != null) {
      persistBasket { basketRef.element = it }
    }

    return basketRef.element
  }

  private fun validateBasket_handleCallback(singleton: DataProviderSingleton, onError: (ErrorResponse?) -> Unit, onComplete: (basket: Basket?) -> Unit, response: VolleyResponseObj?) {
    if (response!!.data != null){
      val basket = Gson().fromJson(response!!.data, Basket::class.java)
      singleton.mergeBasketPricingFromValidation(basket!!) { onComplete(it) }
    } else
    if (response!!.error != null) {
      onError(response!!.error);
    } else {
      onError(ErrorResponse(null, "An error occurred.", null))
    }
  }

  fun validateBasket(onComplete: (basket: Basket?) -> Unit, onError: (error: ErrorResponse?) -> Unit){
    if (currentBasket != null && currentBasket!!.id != null){
      PiadaApi.validateBasket(currentBasket!!.id,
        if (currentUser != null) currentUser!!.auth_token else null
        ){
        validateBasket_handleCallback(this, onError, onComplete, it)
      }
    } else {
      onError(ErrorResponse(null, "No basket exists.", null))
    }
  }

  fun mergeBasketPricingFromValidation(basket: Basket, onComplete: (basket: Basket?) -> Unit){
    // Only pricing fields are copied, so products and location of the cached basket are kept; tax
    // maps to salestax.
    if (currentBasket != null){
      currentBasket!!.fees = basket.fees
      currentBasket!!.salestax = basket.tax!!
      currentBasket!!.taxes = basket.taxes
      currentBasket!!.subtotal = basket.subtotal
      currentBasket!!.total = basket.total
      currentBasket!!.totalfees = basket.totalfees
      onComplete(currentBasket)
    }
  }

  /**
   * Counts units, not lines: 2 of one item and 3 of another give 5.
   */
  fun getBasketCount(): Int{
    var total = 0

    if(currentBasket != null && currentBasket!!.products != null){
      currentBasket!!.products!!.forEach { i ->
        total += i.quantity
      }
    }

    return total
  }

  fun getBillingSchemesForBasket(onComplete: (schemes: List<BillingScheme>?) -> Unit, onError: (error: String?) -> Unit){
    val authToken = getSharedPreferenceVal("auth_token")

    if(currentBasket != null){
      OloApi.getBillingSchemesForBasket(
        currentBasket!!.id,
        authToken
      ) {
        getBillingSchemesForBasket_handleCallback(onComplete, it)
      }
    } else {
      onComplete(null)
    }
  }

  private fun getBillingSchemesForBasket_handleCallback(onComplete: (schemes: List<BillingScheme>?) -> Unit, response: VolleyResponseObj?) {
    if(response != null && response.data != null){
      val wrapper = Gson().fromJson<BillingSchemeWrapper>(
        response.data,
        object : TypeToken<BillingSchemeWrapper>() {}.type
      )

      onComplete(wrapper.billingschemes)
    } else {
      onComplete(null)
    }
  }
  
  fun addMenuItem (item: MenuItem, quantity: Int, specialInstructions: String?, choices: String, onComplete: (basket: Basket?) -> Unit, onError: (error: String?) -> Unit){
    if (currentBasket != null && currentBasket!!.id != null) {
      addMenutItemToBasket(item, quantity, specialInstructions, choices, { onComplete(it) }, { onError(it) })
    } else {
      // Without a basket, one is created at the current location before the item is added.
      if (currentLocation != null) {
        createBasket(currentLocation!!.id){
          addMenutItemToBasket(item, quantity, specialInstructions, choices, { onComplete(it) }, { onError(it) })
        }
      }
    }
  }
}
