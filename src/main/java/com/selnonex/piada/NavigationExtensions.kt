package com.selnonex.piada

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * One NavHostFragment per graph in [navGraphIds], all in [containerId]; the one of the selected
 * item is attached, the others are detached and keep their own back stacks. The menu item ids
 * must equal the graph ids. Switching away from the first tab puts one entry on the activity's
 * back stack, so Back from another tab's start screen returns to the first tab. Safe to call
 * again (TabActivity does on every resume): existing hosts are found by their tags.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val graphIdToTag = LinkedHashMap<Int, String>()
    val selectedNavController = MutableLiveData<NavController>()
    var firstGraphId = 0

    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        val navHost = obtainNavHostFragment(fragmentManager, tag, navGraphId, containerId)
        val graphId = navHost.navController.graph.id
        if (index == 0) firstGraphId = graphId
        graphIdToTag[graphId] = tag
        if (selectedItemId == graphId) {
            selectedNavController.value = navHost.navController
            fragmentManager.beginTransaction()
                .attach(navHost)
                .setPrimaryNavigationFragment(navHost)
                .commitNow()
        } else {
            fragmentManager.beginTransaction().detach(navHost).commitNow()
        }
    }

    val firstTag = graphIdToTag[firstGraphId]!!
    var selectedTag = graphIdToTag[selectedItemId]

    setOnItemSelectedListener { item ->
        val newTag = graphIdToTag[item.itemId]
        if (fragmentManager.isStateSaved || newTag == null || newTag == selectedTag) {
            false
        } else {
            // Back to the first tab's state, where only the first host is attached; for another
            // tab, one entry on top of it swaps that host for the selected one. (Detaching hosts
            // that are already detached would attach them all again when the entry is popped.)
            fragmentManager.popBackStack(firstTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val selected = fragmentManager.findFragmentByTag(newTag) as NavHostFragment
            if (newTag != firstTag) {
                fragmentManager.beginTransaction()
                    .attach(selected)
                    .setPrimaryNavigationFragment(selected)
                    .detach(fragmentManager.findFragmentByTag(firstTag)!!)
                    .addToBackStack(firstTag)
                    .setReorderingAllowed(true)
                    .commit()
            }
            selectedTag = newTag
            selectedNavController.value = selected.navController
            true
        }
    }

    // Reselecting a tab goes back to the start of its graph.
    setOnItemReselectedListener { item ->
        val navHost = fragmentManager.findFragmentByTag(graphIdToTag[item.itemId]) as NavHostFragment?
        navHost?.navController?.let { it.popBackStack(it.graph.startDestination, false) }
    }

    // A deep link (e.g. a tapped notification) selects the tab whose graph handles it.
    navGraphIds.forEachIndexed { index, navGraphId ->
        val navHost = obtainNavHostFragment(fragmentManager, "bottomNavigation#$index", navGraphId, containerId)
        if (navHost.navController.handleDeepLink(intent) && selectedItemId != navHost.navController.graph.id) {
            selectedItemId = navHost.navController.graph.id
        }
    }

    // Popping the activity's back stack (Back on another tab's start screen) shows the first tab.
    // The listener of an earlier call is replaced, as the item listeners are.
    (getTag(containerId) as FragmentManager.OnBackStackChangedListener?)?.let {
        fragmentManager.removeOnBackStackChangedListener(it)
    }
    val backStackListener = FragmentManager.OnBackStackChangedListener {
        if (selectedTag != firstTag && !fragmentManager.isOnBackStack(firstTag)) {
            selectedItemId = firstGraphId
        }
        selectedNavController.value?.let { controller ->
            if (controller.currentDestination == null) controller.navigate(controller.graph.id)
        }
    }
    setTag(containerId, backStackListener)
    fragmentManager.addOnBackStackChangedListener(backStackListener)
    return selectedNavController
}

private fun FragmentManager.isOnBackStack(name: String): Boolean =
    (0 until backStackEntryCount).any { getBackStackEntryAt(it).name == name }

private fun obtainNavHostFragment(
    fragmentManager: FragmentManager,
    tag: String,
    navGraphId: Int,
    containerId: Int
): NavHostFragment {
    (fragmentManager.findFragmentByTag(tag) as NavHostFragment?)?.let { return it }
    val navHost = NavHostFragment.create(navGraphId)
    fragmentManager.beginTransaction().add(containerId, navHost, tag).commitNow()
    return navHost
}
