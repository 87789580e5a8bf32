/*
 * Holds a guest's contact number, email address and first and last name as plain strings.
 */
package com.selnonex.piada.data.models

data class GuestUser(
        val contactnumber: String,
        val emailaddress: String,
        val firstname: String,
        val lastname: String)
