/*
 * Room data access for the menucategories table: read every row, clear the table, look one row up
 * by category_id, and write rows so that any row with a conflicting key is overwritten.
 */
package com.selnonex.piada.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.selnonex.piada.data.models.MenuCategory

@Dao
interface MenuCategoryDao {
    @Query("SELECT * FROM menucategories")
    fun getAll(): MutableList<MenuCategory>?

    @Query("DELETE FROM menucategories")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun insertAll(menuCategories: List<MenuCategory>?)

    @Query("SELECT * FROM menucategories WHERE category_id = :menuCategoryId")
    fun findById(menuCategoryId: String): MenuCategory

    @Insert(onConflict = REPLACE)
    fun insertItem(menuCategory: MenuCategory)
}
