/*
 * Checks the Room cache's DAOs by writing rows and reading them back. It covers restaurants by id
 * and by store number, a menu category with its items, and a saved user location with a generated
 * id. After each test the database is closed and its cached instance is dropped, so the next test
 * builds a new one.
 */
package com.selnonex.piada.data

import com.google.gson.Gson
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.UserRestaurant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Room cache as DataProviderSingleton uses it, through AppDatabase.getDatabase. Room refuses
 * queries on the main thread, so each job runs on Dispatchers.IO like the app's own scope.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Built once per test instance; getDatabase keeps it in AppDatabase's INSTANCE field, which
     * closeDb clears.
     */
    private val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.IO))

    @After
    fun closeDb() {
        // getDatabase keeps one instance per process; each test gets a fresh application
        db.close()
        // Without this, getDatabase would hand the next test this closed database.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * A restaurant parsed from API-shaped JSON with one business calendar range; id and extref
     * differ so that lookups by either can be told apart.
     */
    private fun restaurant(id: String, extref: String): Restaurant = Gson().fromJson(
        """{"id":"$id","name":"Store $id","extref":"$extref","latitude":39.96,"longitude":-83.0,
           "streetaddress":"1 Main St","city":"Columbus","state":"OH","zip":"43215","curbside":true,
           "curbside_enabled":true,"supportsdispatch":true,"dispatch_enabled":false,"advanceorderdays":7,
           "calendar":[{"type":"business","label":"Business","ranges":[
             {"weekday":"Mon","start":"20240101 11:00","end":"20240101 21:00"}]}]}""",
        Restaurant::class.java
    )

    @Test
    fun restaurantsCachedAndFoundByIdAndStoreNumber() = runBlocking(Dispatchers.IO) {
        val dao = db.restaurantDao()
        dao.insertAll(listOf(restaurant("101", "1001"), restaurant("102", "1002")))

        assertEquals(2, dao.getAll()!!.size)
        val byId = dao.findById("101")!!
        assertEquals("1001", byId.extref)
        // For this JSON, with curbside flags on and dispatch_enabled false, the modes are only
        // pickup and curbside_real.
        assertEquals(arrayListOf("pickup", "curbside_real"), byId.getHandoffModes())
        assertEquals("business", byId.calendar[0].type)
        // findByStoreId matches on extref, so store number 1002 finds restaurant 102.
        assertEquals("102", dao.findByStoreId("1002")!!.id)
        // An unknown id returns null rather than throwing.
        assertNull(dao.findById("999"))

        dao.deleteAll()
        assertTrue(dao.getAll()!!.isEmpty())
    }

    @Test
    fun menuCategoriesAndItemsSavedAndReadBack() = runBlocking(Dispatchers.IO) {
        val item = MenuItem("p1", "Chicken Bowl", "Bowl", 8.5, "500", "700", null, null, null, null, null, null)
        val category = MenuCategory("c1", "Bowls", null, null, arrayOf(item))
        // the order DataProviderSingleton.saveMenuItems uses
        db.menuItemDao().deleteAll()
        db.menuCategoryDao().insertAll(listOf(category))
        db.menuItemDao().insertAll(category.products.toList())

        assertEquals(category, db.menuCategoryDao().findById("c1"))
        assertEquals(item, db.menuItemDao().findById("p1"))
        // The default menu price reads back as the 8.5 the item was built with.
        assertEquals(8.5, db.menuItemDao().findById("p1").getDefaultMenuPrice(), 0.001)
    }

    @Test
    fun savedRestaurantGetsGeneratedIdAndIsRemovedById() = runBlocking(Dispatchers.IO) {
        val dao = db.userRestaurantDao()
        // as RestaurantInfoViewModel.saveLocation builds it
        dao.insertLocation(UserRestaurant(null, "Home", "101", "Store 101", true, null, null))

        val saved = dao.findByVendorId("101")!!
        assertNotNull(saved.id)
        assertEquals("Home", saved.nickname)
        assertEquals(listOf(saved), dao.getAll())

        // Deleting by the generated id removes the only row, so both lookups come back empty.
        dao.deleteById(saved.id)
        assertTrue(dao.getAll().isEmpty())
        assertNull(dao.findByVendorId("101"))
    }
}
