/*
 * Room data access for user_restaurants, keyed by user_restaurant_id and also searchable by
 * user_restaurant_vendor_id, with calls to clear the table or delete a single row.
 */
package com.selnonex.piada.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.selnonex.piada.data.models.UserRestaurant

@Dao
interface UserRestaurantDao {
    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    @Query("SELECT * FROM user_restaurants")
    fun getAll(): MutableList<UserRestaurant>

    @Query("DELETE FROM user_restaurants")
    fun deleteAll()

    /**
     * REPLACE means inserting a row whose key already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(userRestaurants: MutableList<UserRestaurant>)

    @Query("SELECT * FROM user_restaurants WHERE user_restaurant_id = :userRestaurantId")
    fun findById(userRestaurantId: String): UserRestaurant?

    @Query("DELETE FROM user_restaurants WHERE user_restaurant_id = :userRestaurantId")
    fun deleteById(userRestaurantId: Int?)

    @Query("SELECT * FROM user_restaurants WHERE user_restaurant_vendor_id = :userRestaurantVendorId")
    fun findByVendorId(userRestaurantVendorId: String): UserRestaurant?

    @Insert(onConflict = REPLACE)
    fun insertLocation (userRestaurant: UserRestaurant)
}
