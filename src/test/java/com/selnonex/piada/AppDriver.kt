package com.selnonex.piada

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import androidx.lifecycle.ViewModelProvider
import com.selnonex.piada.backend.BackendServer
import com.selnonex.piada.data.AppDatabase
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.DataProviderSingletonFactory
import com.selnonex.piada.helpers.SingletonHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Drives the app as a user would, in Robolectric: starts the backend replacement, launches the
 * launcher activity, taps, types, switches tabs, and reads what the screen shows.
 */
class AppDriver {
    val controller: ActivityController<TabActivity>
    val activity: TabActivity

    init {
        BackendServer.start()
        clearSingletons()
        startProviders()
        controller = Robolectric.buildActivity(TabActivity::class.java).setup()
        activity = controller.get()
        waitFor(1000)
    }

    companion object {
        /** A test's @Before: the backend in its seed state, and no singletons from an earlier test. */
        fun freshProcess() {
            BackendServer.start()
            BackendServer.reset()
            clearSingletons()
        }

        /** A new process has none of the singletons an earlier test's Application built. */
        private fun clearSingletons() {
            fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
            field(SingletonHolder::class.java, "instance").set(DataProviderSingleton, null)
            field(SingletonHolder::class.java, "creator").set(DataProviderSingleton, DataProviderSingletonFactory)
            field(AppDatabase::class.java, "INSTANCE").set(null, null)
            field(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance").set(null, null)
        }
    }

    /** Creates the manifest's content providers (Firebase's and Picasso's init), as a device does. */
    private fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isNotEmpty()) return
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** Runs the main looper while the network threads answer. */
    fun waitFor(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        do {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
    }

    private fun root(): View = activity.window.decorView

    fun views(from: View = root()): List<View> =
        if (from is ViewGroup) listOf(from) + (0 until from.childCount).flatMap { views(from.getChildAt(it)) }
        else listOf(from)

    private fun shown(v: View) = v.isShown

    fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** A shown view by its id name, or else by its text. */
    fun find(target: String): View =
        views().firstOrNull { shown(it) && idName(it) == target }
            ?: views().firstOrNull { shown(it) && it is TextView && it.text.toString().equals(target, true) }
            ?: error("no view '$target' on screen:\n${screen()}")

    fun tap(target: String) { find(target).performClick(); waitFor() }

    fun type(target: String, text: String) { (find(target) as EditText).setText(text); waitFor(100) }

    fun tab(itemId: String) {
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = activity.resources.getIdentifier(itemId, "id", activity.packageName)
        waitFor()
    }

    fun back() { activity.onBackPressed(); waitFor() }

    fun texts(): List<String> = views().filter { shown(it) && it is TextView }.map { (it as TextView).text.toString() }

    /** Each shown view: class, id name, text. */
    fun screen(): String = views().filter { shown(it) }.joinToString("\n") { v ->
        listOfNotNull(v.javaClass.simpleName, idName(v)?.let { "#$it" },
            (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" }).joinToString(" ")
    }

    /** Saves a PNG of the screen (blank where Robolectric's graphics draw nothing). */
    fun savePng(file: File) {
        val r = root()
        val bitmap = Bitmap.createBitmap(r.width.coerceAtLeast(1), r.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        r.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs "tap:x", "type:x=text", "tab:wallet", "back", "wait:2" actions. */
    fun run(action: String) {
        val (verb, arg) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> tap(arg)
            "type" -> arg.split("=", limit = 2).let { type(it[0], it[1]) }
            "tab" -> tab(arg)
            "back" -> back()
            "wait" -> waitFor((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            else -> error("unknown action $action")
        }
    }
}
