/*
 * Holds everything sent to place an order: delivery and billing choice, customer contact, card
 * details, address or table, curbside vehicle and billing accounts.
 */
package com.selnonex.piada.data.models

/**
 * Each property is nullable and mutable, so a caller passes null for unknown values and can fill
 * them in later.
 */
data class Order(
    var authtoken: String?,
    var billingmethod: String?,
    var deliverymode: String?,
    var usertype: String?,
    var firstname: String?,
    var lastname: String?,
    var emailaddress: String?,
    var contactnumber: String?,
    var cardnumber: String?,
    var expiryyear: String?,
    var expirymonth: String?,
    var cvv: String?,
    var streetaddress: String?,
    var streetaddress2: String?,
    var city: String?,
    var state: String?,
    var zip: String?,
    var table: String?,
    var country: String?,
    var orderref: String?,
    var vehicle: CurbsideVehicle?,
    var billingaccounts: List<BasketBillingAccount>?,
)
