/*
 * IOException subclass with no message, so handlers catching IOException also catch it.
 */
package com.selnonex.piada.internal

import java.io.IOException

class NoConnectivityException : IOException()
