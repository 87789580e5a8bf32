/*
 * Wraps a non-null list of favorite locations under one property.
 */
package com.selnonex.piada.data.models

data class FaveLocationsWrapper(val favelocations: List<FaveLocation>)
