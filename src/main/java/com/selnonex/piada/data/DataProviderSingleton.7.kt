package com.selnonex.piada.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.CurbsideVehicle
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.UpsellsWrapper
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj

class DataProviderSingleton {
    private var currentBasket: Basket? = null
    private var currentUser: User? = null

    fun updateBasketItem(
        itemId: String,
        basketItemId: String,
        quantity: Int,
        specialInstructions: String?,
        choices: String,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        val authToken = currentUser?.auth_token;
        // With no basket or no basket id, this returns without calling onComplete or onError.
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            OloApi.updateBasketItem(
                itemId,
                basketItemId,
                quantity,
                specialInstructions,
                choices,
                this.currentBasket!!.id,
                authToken
            ) {
                // Checks the response in this order: basket data, then the server's error message,
                // then a generic message.
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    // The server's basket replaces the current one directly, without going through
                    // buildBasket.
                    setCurrentBasket(newBasket)
                    onComplete(newBasket)
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * Expects a current basket to exist; the basket id is read with a non-null assertion.
     */
    fun addMenutItemToBasket(
        item: MenuItem, quantity: Int, specialInstructions: String?,
        choices: String, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        val authToken = currentUser?.auth_token;
        OloApi.addProduct(
            item.id,
            quantity,
            specialInstructions,
            choices,
            this.currentBasket!!.id,
            authToken
        ) {
            if (it.data != null) {
                val newBasket = Gson().fromJson(it.data, Basket::class.java)
                buildBasket(newBasket, true) {
                    onComplete(it)
                }
            } else if (it.error?.message != null) {
                onError(it.error.message!!)
            } else {
                onError("An error occurred.")
            }
        }
    }

    /**
     * With no basket or no id, the callback is never invoked.
     */
    fun removeMenuItem(itemId: String, onComplete: (Basket?) -> Unit) {
        val authToken = currentUser?.auth_token;
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            OloApi.removeProduct(itemId, this.currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    setCurrentBasket(newBasket)
                    onComplete(newBasket)
                } else {
                    // Every failure is reported as null, with no error message.
                    onComplete(null)
                }
            }
        }
    }

    /**
     * A TypeToken is used so Gson can build the wrapper type from the response data.
     */
    private fun handleBasketUpsellsResponse(onComplete: (List<MenuItem>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj?) {
        if (obj != null && obj.data != null) {
            val upsellsWrapper =
                Gson().fromJson<UpsellsWrapper>(
                    obj.data,
                    object : TypeToken<UpsellsWrapper>() {}.type
                )

            onComplete(upsellsWrapper.upsells as List<MenuItem>)
        } else if (obj!!.error?.message != null) {
            onError(obj.error.message!!)
        } else {
            onError("An error occurred.")
        }
    }

    fun getBasketUpsells(onComplete: (List<MenuItem>) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            PiadaApi.getBasketUpsells(
                this.currentBasket!!.id!!,
                fun (obj: VolleyResponseObj?) {
                    handleBasketUpsellsResponse(onComplete, onError, obj)
                }
            )
        } else {
            // Unlike the other basket calls, a missing basket is reported through onError.
            onError("No basket present.")
        }
    }

    fun setDeliveryMode(mode: String, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            OloApi.setDeliveryMode(mode, this.currentBasket!!.id) {
                if (it.data != null) {
                    val syncedBasket = Gson().fromJson(it.data, Basket::class.java)
                    // The handoff mode is stored only after the server accepts it, and before the
                    // basket is rebuilt.
                    setSharedPreferenceVal("basket_handoffmode", mode)
                    buildBasket(syncedBasket, true) {
                        onComplete(it)
                    };
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * Turns the basket into curbside: the server is set to plain "pickup", and the "curbside_real"
     * mode exists only on the local copy and in preferences.
     */
    fun setCurbsidePickup(onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            // Does nothing, and calls neither callback, when there is no current basket.
            this.setDeliveryMode("pickup", {
                // Must run here, in the success callback, because setDeliveryMode has just stored
                // "pickup" under the same key; writing first would be overwritten.
                setSharedPreferenceVal("basket_handoffmode", "curbside_real")
                it.deliverymode = "curbside_real"
                setCurrentBasket(it)
                onComplete(getCurrentBasket()!!)
            }, {
                onError(it)
            })
        }
    }

    /**
     * Returns a vehicle only when all four stored fields are non-empty; one missing field yields
     * null rather than a partial vehicle.
     */
    fun getCurbsideVehicleLocally(): CurbsideVehicle? {
        val make = getSharedPreferenceVal("curbsideMake")
        val model = getSharedPreferenceVal("curbsideModel")
        val color = getSharedPreferenceVal("curbsideColor")
        val plate = getSharedPreferenceVal("curbsidePlate")

        return if (make != "" && model != "" && color != "" && plate != "")
            CurbsideVehicle(make, model, color, plate) else null
    }

    /**
     * Every field must be non-null. The keys are written one at a time, so a null field throws
     * after the earlier keys are already saved.
     */
    fun saveCurbsideVehicleLocally(vehicle: CurbsideVehicle) {
        setSharedPreferenceVal("curbsideMake", vehicle.make!!)
        setSharedPreferenceVal("curbsideModel", vehicle.model!!)
        setSharedPreferenceVal("curbsideColor", vehicle.color!!)
        setSharedPreferenceVal("curbsidePlate", vehicle.license_plate!!)
    }

    fun setDeliveryAddress(
        id: String?,
        address1: String?,
        address2: String?,
        city: String?,
        zip: String?,
        instructions: String?,
        phonenumber: String?,
        saveAsDefault: Boolean?,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        if (this.currentBasket != null) {
            OloApi.setDeliveryAddress(
                id,
                address1,
                address2,
                city,
                zip,
                instructions,
                phonenumber,
                this.currentBasket!!.id,
                saveAsDefault
            ) {
                if (it.data != null) {
                    val syncedBasket = Gson().fromJson(it.data, Basket::class.java)
                    // A successful address update always records "dispatch" as the handoff mode,
                    // whatever mode was stored before.
                    setSharedPreferenceVal("basket_handoffmode", "dispatch")
                    buildBasket(syncedBasket, true) {
                        onComplete(it)
                    };
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * The date and time parts go to the API unchanged. Results follow the same data, error
     * message, generic order as the other basket calls.
     */
    fun setTimeWanted(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        if (this.currentBasket != null) {
            OloApi.setTimeWanted(
                year,
                month,
                day,
                hour,
                minute,
                this.currentBasket!!.id
            ) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    buildBasket(newBasket, true, fun(basket: Basket) {
                        onComplete(basket)
                    })
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    fun setBasketTip(amount: Double, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            OloApi.setBasketTip(this.currentBasket!!.id, amount) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    buildBasket(newBasket, true, fun(basket: Basket) {
                        onComplete(basket)
                    })
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }
}
