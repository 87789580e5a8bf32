/*
 * Builds the app's Room database over four entity tables and shares one instance across the
 * process. getDatabase creates it lazily under a lock, with Converters handling non-primitive
 * columns and a callback run in the caller's scope on each open.
 */
package com.selnonex.piada.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selnonex.piada.data.dao.MenuCategoryDao
import com.selnonex.piada.data.dao.MenuItemDao
import com.selnonex.piada.data.dao.RestaurantDao
import com.selnonex.piada.data.dao.UserRestaurantDao
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.UserRestaurant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * With the destructive fallback set below, raising this version without a Migration drops and
 * recreates every table, so stored rows are lost.
 */
@Database(entities = [
    Restaurant::class, UserRestaurant::class, MenuCategory::class,
    MenuItem::class],
    version = 20)

@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun restaurantDao(): RestaurantDao
    abstract fun userRestaurantDao(): UserRestaurantDao
    abstract fun menuItemDao(): MenuItemDao
    abstract fun menuCategoryDao(): MenuCategoryDao

    companion object {
        /**
         * Volatile makes the unlocked first read in getDatabase see an instance that another
         * thread published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {

            return INSTANCE ?: synchronized(this) {
                // Rechecks inside the lock so a thread that waited while another built the
                // database returns that instance instead of building a second one.
                INSTANCE?.let { return it }
                // Only the first caller's scope is kept in the callback; later calls return the
                // cached instance and ignore theirs.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "piada_one_db"
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(AppDatabaseCallback(scope))
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }

    private class AppDatabaseCallback(
        private val scope: CoroutineScope
    ) : RoomDatabase.Callback() {

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            INSTANCE?.let { database ->
                scope.launch {
                    database.restaurantDao()
                    database.userRestaurantDao()
                    database.menuItemDao()
                    database.menuCategoryDao()
                }
            }
        }
    }
}
