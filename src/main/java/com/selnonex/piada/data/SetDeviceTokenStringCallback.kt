/*
 * Accepts a String value and ignores it, so invoking it has no effect.
 */
package com.selnonex.piada.data

object SetDeviceTokenStringCallback : (String) -> Unit {
  override fun invoke(it: String) {}
}
