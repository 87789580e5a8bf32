/*
 * Room data access for restaurant_table, which can be searched by its id column or, through
 * findByStoreId, by its extref column; both single-row lookups return null when nothing matches.
 */
package com.selnonex.piada.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.selnonex.piada.data.models.Restaurant

@Dao
interface RestaurantDao {
    @Query("SELECT * FROM restaurant_table")
    fun getAll(): MutableList<Restaurant>?

    @Query("DELETE FROM restaurant_table")
    fun deleteAll()

    /**
     * A row with a conflicting key replaces the stored one instead of failing.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(restaurants: List<Restaurant>)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM restaurant_table WHERE id = :restaurantId")
    fun findById(restaurantId: String): Restaurant?

    @Query("SELECT * FROM restaurant_table WHERE extref = :storeId")
    fun findByStoreId(storeId: String): Restaurant?

    @Insert(onConflict = REPLACE)
    fun insertLocation(restaurant: Restaurant)
}
