/*
 * Orders favorites by id, highest first; both arguments must be non-null.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.Favorite

class FavoriteIdComparator<T:Favorite?> : Comparator<Favorite?> {
    override fun compare(p0: Favorite?, p1: Favorite?): Int {
        return compareValues(p1!!.id,p0!!.id)
    }
}
