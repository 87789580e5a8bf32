/*
 * Suspending extension that passes a fetched Menu to saveMenuItems, so it must be called from a
 * coroutine.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Menu

internal suspend fun DataProviderSingleton.getMenuHandleCallback(
    menu: Menu,
) {
    saveMenuItems(menu)
}
