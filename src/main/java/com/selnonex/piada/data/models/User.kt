/*
 * Holds an account's identity, auth token, contact fields and a loosely typed settings map, which
 * getUserSetting reads as booleans.
 */
package com.selnonex.piada.data.models

data class User(
        val id: Int?,
        var auth_token: String,
        val basket_id:String?,
        val birthday:String?,
        val cellNumber: String?,
        var contact_number: String?,
        val email: String?,
        val email_address: String?,
        val emailaddress: String?,
        val first_name: String,
        val last_name: String ,
        var settings: HashMap<String, Any>?,
        var prompt_piada_gives_opt_in: Boolean?,
        var account_confirmed :Boolean?,
        var loyalty_id :String?

) {
    /**
     * Declared outside the constructor, so the data class's equals, hashCode and copy ignore it.
     */
    var profile: UserProfile? = null

    override fun toString(): String {
        return "$first_name $last_name auth_token: $auth_token emailaddress: $emailaddress contact_number: $contact_number cellNumber: $cellNumber settings: $settings, prompt: $prompt_piada_gives_opt_in"
    }

    /**
     * Returns false for a missing or empty map, an absent key, or a value that is neither Boolean
     * nor String.
     */
    fun getUserSetting(key:String):Boolean {

        var set = false

        if (settings != null && (settings as HashMap<String, Any>).size > 0) {
            (settings as HashMap<String, Any>)[key]?.let {
                if (it is Boolean) {
                    set =  it
                } else if(it is String) {
                    // Any String counts as set, so a stored "no" still returns true.
                    set = true
                }
            }
        }
        return set
    }

    /**
     * First and last name joined by one space.
     */
    fun getName() = "$first_name $last_name"

}
