package com.selnonex.piada.data

import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.dao.MenuCategoryDao
import com.selnonex.piada.data.dao.MenuItemDao
import com.selnonex.piada.data.models.Menu
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.VolleyHandleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the logged-in user in memory only, and runs database work on an IO coroutine scope.
 */
class DataProviderSingleton private constructor(
    val menuCategoryDao: MenuCategoryDao,
    val menuItemDao: MenuItemDao
) {
    private var currentUser: User? = null

    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private fun handleMenuCallback(
        singleton: DataProviderSingleton,
        onReturn: (Menu) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        // If the server sent an error message it is passed on, otherwise a generic message is
        // used.
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            Log.d(">>DSP", response.data)
            // Menu is parsed as a whole object, including its nested categories and products.
            val menuType = object : TypeToken<Menu>() {}.type
            val gson = Gson()
            val menu: Menu = gson.fromJson(response.data, menuType)

            // Set the categories to only not hidden from app
            menu.setCategories(
                menu.getCategories().filter { !it.hiddenFromApp() }
            )
            // The save runs on the IO scope and is not awaited, so onReturn can fire before the
            // local tables hold this menu.
            singleton.scope.launch {
                singleton.saveMenuItems(menu)
            }
            onReturn(menu)
        }
    }

    /**
     * Only menu items are cleared before inserting. Categories are inserted over whatever is
     * already stored. Hidden categories were filtered out earlier, so they and their products are
     * never saved.
     */
    suspend fun saveMenuItems(menu: Menu) {
        // Save menu item data to local database
        menuItemDao.deleteAll()
        menuCategoryDao.insertAll(menu.getCategories())
        menu.getCategories().forEach { category ->
            val productList = category.products.toList()
            menuItemDao.insertAll(productList)
        }
    }

    fun getMenuCategoryById(
        id: String,
        onComplete: (MenuCategory) -> Unit
    ) {
        // onComplete runs on an IO dispatcher thread, not the main thread, so callers must switch
        // threads before touching UI.
        scope.launch {
            val menuCategory = this@DataProviderSingleton.menuCategoryDao.findById(id)
            onComplete(menuCategory)
        }
    }

    fun getMenuItemById(
        id: String,
        onComplete: (MenuItem) -> Unit
    ) {
        // As with categories, onComplete runs on an IO dispatcher thread.
        scope.launch {
            val menuItem = this@DataProviderSingleton.menuItemDao.findById(id)
            onComplete(menuItem)
        }
    }

    fun userHasRunAppBefore(): Boolean {
        val ans = getSharedPreferenceVal("app_has_run")
        // Any non-empty stored value counts as set, not just "true".
        return ans != null && ans != ""
    }

    fun setUserHasRunBefore() {
        setSharedPreferenceVal("app_has_run", "true")
    }

    fun userHasReceivedLocationError(): Boolean {
        val ans = getSharedPreferenceVal("location_has_errored")
        // Any non-empty stored value counts as set.
        return ans != null && ans != ""
    }

    fun setUserHasReceivedLocationError() {
        setSharedPreferenceVal("location_has_errored", "true")
    }

    fun getUser(): User? {
        return currentUser
    }

    fun getFullUser(
        onComplete: (User?) -> Unit
    ) {
        val authToken = getSharedPreferenceVal("auth_token")
        // A missing or empty token means no one is logged in, so the network call is skipped.
        if (authToken != null && authToken != "") {
            PiadaApi.getFullUser(authToken) { response -> handleFullUserCallback(this, onComplete, response)}
        } else {
            onComplete(null)
        }
    }

    private fun handleFullUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User?) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            val code = response?.error?.code
            // Only code 498 clears the cached user. Other failures leave currentUser as it was.
            if (code != null && code == 498) {
                // Auth token has expired.
                singleton.currentUser = null
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            if (user != null) {
                singleton.currentUser = user
                onReturn(user)
            } else {
                onReturn(null)
            }
        }
    }

    private fun handleLogInCallback(
        singleton: DataProviderSingleton,
        onReturn: (User) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            singleton.currentUser = user
            // The token is persisted so that getFullUser and persistUserFromAuth can reuse it in a
            // later session.
            singleton.setSharedPreferenceVal("auth_token", user.getAuth_token())
            onReturn(user)
        }
    }

    fun logIn(
        email: String,
        password: String,
        onComplete: (User) -> Unit,
        onError: (String) -> Unit
    ) {
        PiadaApi.logIn(email, password) { response ->
            handleLogInCallback(
                singleton = this,
                onReturn = onComplete,
                onError = onError,
                response = response
            )
        }
    }

    fun mergePersistedUser(
        user: User,
        onComplete: (User?) -> Unit
    ) {
        // A match on either stored email field counts as the same user. Only the auth token and
        // settings are taken from the incoming user, and all other cached fields are kept.
        if (currentUser != null
            && (currentUser?.getEmail() == user.getEmail() || currentUser?.getEmail_address() == user.getEmail())) {
            currentUser!!.setAuth_token(user.getAuth_token())

            currentUser!!.setSettings(user.getSettings())
            onComplete(currentUser)
        } else {
            onComplete(user)
        }
    }

    fun persistUserFromAuth(onComplete: (User?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        // A missing or empty token completes with null instead of calling onError.
        if (authToken != null && authToken != "") {
            PiadaApi.validateAuthToken(authToken) { response ->
                handlePersistUserCallback(singleton = this,
                    onReturn = onComplete,
                    onError = onError,
                    response = response
                )
            }
        } else {
            onComplete(null)
        }
    }

    private fun handlePersistUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User?) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        // Every failed token validation is reported with the same message, whatever the server
        // error was.
        if (response?.data == null) {
            onError("User is not logged in.")
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            if (user != null) {
                singleton.mergePersistedUser(user) { newUser ->
                    onReturn(newUser)
                }
            } else {
                onReturn(null)
            }
        }
    }

    private fun forgotPasswordHandler(
        onReturn: (String) -> Unit,
        onError: (String) -> Unit
    ): (VolleyResponseObj) -> Unit {
        return {
            response: VolleyResponseObj ->
            forgotPasswordCallback(onReturn, onError, response)
        }
    }

    internal fun forgotPasswordCallback(
        onReturn: (String) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            // The raw response data is returned as text, without being parsed.
            onReturn(response.data.toString())
        }
    }

    fun forgotPassword(
        email: String,
        onComplete: (result: String) -> Unit,
        onError: (String) -> Unit) {
        OloApi.forgotPassword(email, forgotPasswordHandler(onComplete, onError))
    }

    private fun handleCreateUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            singleton.currentUser = user
            singleton.setSharedPreferenceVal("auth_token", user.getAuth_token())
            // Throws if VolleyHandleRequest has no context yet.
            val context = VolleyHandleRequest.getContext()!!
            val notificationManager = NotificationManagerCompat.from(context)
            if(notificationManager.areNotificationsEnabled()) {
                // Account creation counts as finished whether or not device token registration
                // succeeds, because both paths call onReturn with the new user.
                singleton.registerDeviceToken(
                    onComplete = { onReturn(user) },
                    onError = { onReturn(user) }
                )
            } else {
                onReturn(user)
            }
        }
    }

    fun createUser(
        firstName: String,
        lastName: String,
        emailAddress: String,
        password: String,
        cellNumber: String,
        birthday: String?,
        basketId: String?,
        onComplete: (User) -> Unit,
        onError: (String) -> Unit
    ){
        PiadaApi.createUser(
            firstName,
            lastName,
            emailAddress,
            password,
            cellNumber,
            birthday,
            basketId
        ) { response ->
            handleCreateUserCallback(
                singleton = this,
                onReturn = onComplete,
                onError = onError,
                response = response
            )
        }
    }

}
