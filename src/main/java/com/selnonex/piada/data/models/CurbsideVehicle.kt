/*
 * Mutable vehicle details; make, model, color and plate may all be null.
 */
package com.selnonex.piada.data.models

data class CurbsideVehicle(
    var make: String?,
    var model: String?,
    var color: String?,
    var license_plate: String?
)
