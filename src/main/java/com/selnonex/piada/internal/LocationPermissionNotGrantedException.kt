/*
 * Exception subclass with no message or cause; only its type carries meaning.
 */
package com.selnonex.piada.internal

class LocationPermissionNotGrantedException : Exception()
