/*
 * Launches the app through AppDriver and checks its first screen. The tab activity must show a
 * toolbar and a bottom bar of five tabs, with the Account tab selected.
 */
package com.selnonex.piada

import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsToItsFirstScreenWithToolbarAndFiveTabs() {
        val app = AppDriver()
        val nav = app.activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(5, nav.menu.size())
        assertTrue(nav.isShown)
        assertNotNull(app.activity.findViewById<Toolbar>(R.id.toolbar))
        // first run: the Account tab, on its welcome screen
        assertEquals(R.id.account, nav.selectedItemId)
        // texts() lists only shown TextViews, so a hidden Create Account label fails this check.
        assertTrue(app.texts().contains("Create Account"))
    }
}
