package com.selnonex.piada.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.selnonex.piada.data.models.MenuItem

@Dao
interface MenuItemDao {
    @Query("SELECT * FROM menuitems")
    fun getAll(): MutableList<MenuItem>?

    @Query("DELETE FROM menuitems")
    fun deleteAll()

    /**
     * A row with the same primary key is overwritten rather than rejected.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(menuItems: List<MenuItem>?)

    /**
     * Room hands back null when no row has this item_id, whatever the declared type.
     */
    @Query("SELECT * FROM menuitems WHERE item_id = :menuItemId")
    fun findById(menuItemId: String): MenuItem

    @Insert(onConflict = REPLACE)
    fun insertItem(menuItem: MenuItem)
}
