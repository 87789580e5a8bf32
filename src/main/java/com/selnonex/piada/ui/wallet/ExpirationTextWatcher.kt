/*
 * Formats an expiration field while the user types: once two characters are typed it appends a
 * slash or, if a slash is present, prepends a zero.
 */
package com.selnonex.piada.ui.wallet

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.Calendar

internal class ExpirationTextWatcher(private val expirationField: EditText) :
    TextWatcher {
    override fun afterTextChanged(editable: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
        val inputText = cs.toString()
        try {
            inputText.toDouble()
        } catch (e: NumberFormatException) {
        }
        // The before == 0 check limits this to insertions, so deleting back to two characters does
        // not re-add the slash. Example: "12" becomes "12/" and "1/" becomes "01/"; the setText
        // call re-enters this method with three characters, which matches no branch.
        if (inputText.length == 2 && before == 0) {
            if (inputText.contains("/")) {
                val prependZero = "0$inputText"
                expirationField.setText(prependZero)
                expirationField.setSelection(prependZero.length)
            } else {
                val appendSlash = "$inputText/"
                expirationField.setText(appendSlash)
                expirationField.setSelection(appendSlash.length)
            }
        } else if (inputText.length == 5 && before == 0) {
            runCatching {
                val twoDigitYear = inputText.substring(3)
                val year = Calendar.getInstance()[Calendar.YEAR] % 100
                val test = twoDigitYear.toInt()
            }
        } else if (inputText.length > 5) {
            // Do nothing.
        }
    }
}
