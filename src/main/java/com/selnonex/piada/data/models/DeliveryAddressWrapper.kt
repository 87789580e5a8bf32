/*
 * Wraps a nullable list of delivery addresses under one property.
 */
package com.selnonex.piada.data.models

data class DeliveryAddressWrapper(val deliveryaddresses: List<DeliveryAddress>?)
