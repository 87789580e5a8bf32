/*
 * Accepts a Boolean result and does nothing with it, returning at once.
 */
package com.selnonex.piada.data

object SetDeviceTokenBooleanCallback : (Boolean) -> Unit {
  override fun invoke(result: Boolean) {
    return
  }
}
