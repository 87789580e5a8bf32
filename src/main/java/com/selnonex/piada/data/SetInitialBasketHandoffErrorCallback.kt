/*
 * Receives an error string and discards it, so invoking it does nothing.
 */
package com.selnonex.piada.data

object SetInitialBasketHandoffErrorCallback : (String) -> Unit {
  override fun invoke(it: String) {}
}
