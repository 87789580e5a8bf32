package com.selnonex.piada

import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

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
        // a phone's clock has been running since it booted, and draws a frame each 16 ms as its clock moves
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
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

    /**
     * Lets the clock run while the network threads answer, as a phone's does: at most 100 ms a step,
     * so a slow step (a busy machine) can't carry the clock past a snackbar's 2.75 s unseen.
     */
    fun waitFor(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        do {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(minOf(now - last, 100), TimeUnit.MILLISECONDS)
            last = now
        } while (now < end)
    }

    /** Waits until the condition holds (network answers arrive on other threads). */
    fun until(what: String, timeoutMs: Long = 15000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen:\n${screen()}")
            waitFor(100)
        }
    }

    fun untilShown(text: String) = until("'$text'") { texts().any { it.contains(text) } }

    /** Shown dialogs, the latest last: each is a window above the activity. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The activity's window and each shown dialog's, the topmost last. */
    private fun roots(): List<View> = listOf(activity.window.decorView) + dialogs().mapNotNull { it.window?.decorView }

    fun views(from: View): List<View> =
        if (from is ViewGroup) listOf(from) + (0 until from.childCount).flatMap { views(from.getChildAt(it)) }
        else listOf(from)

    fun views(): List<View> = roots().flatMap { views(it) }

    fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    fun findOrNull(target: String): View? {
        val (name, n) = Regex("(.*)#(\\d+)").matchEntire(target)?.destructured
            ?.let { (t, n) -> t to n.toInt() } ?: (target to null)
        return roots().asReversed().firstNotNullOfOrNull { root ->
            val shown = views(root).filter { it.isShown }
            val matches = shown.filter { idName(it) == name }
                .ifEmpty { shown.filter { it is TextView && it.text.toString().equals(name, true) } }
            if (n == null) matches.firstOrNull()
            else matches.map { v -> v to IntArray(2).also { v.getLocationOnScreen(it) } }
                .sortedWith(compareBy({ it.second[1] }, { it.second[0] })).getOrNull(n - 1)?.first
        }
    }

    /**
     * A shown view by its id name, or else by its text; "NAME#N" takes the N-th, top to bottom. The
     * topmost window first.
     */
    fun find(target: String): View = findOrNull(target) ?: error("no view '$target' on screen:\n${screen()}")

    /**
     * Taps as a finger does: a text inside a row taps the nearest clickable view that holds it (with
     * none, a touch at its centre), and a person's taps lie more than the app's 1.5 s double-tap
     * guard apart.
     */
    fun tap(target: String) {
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val found = find(target)
        var v = found
        while (!v.isClickable && v.parent is View) {
            val list = v.parent as View
            // a list's row is picked through its list
            if (list is AdapterView<*>) {
                val position = list.getPositionForView(v)
                list.performItemClick(v, position, list.getItemIdAtPosition(position))
                return waitFor()
            }
            v = list
        }
        if (v.isClickable) v.performClick() else touch(found)
        waitFor()
    }

    /** A finger's touch (down, then up) at the view's centre, sent to its window: what lies there takes it. */
    private fun touch(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0)
            v.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    fun type(target: String, text: String) { (find(target) as EditText).setText(text); waitFor(100) }

    fun tab(itemId: String) {
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = activity.resources.getIdentifier(itemId, "id", activity.packageName)
        waitFor()
    }

    fun back() { activity.onBackPressed(); waitFor() }

    fun texts(): List<String> = views().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    private val started = mutableListOf<Intent>()

    /** Each shown view (class, id name, text), each dialog, the latest toast and the intents started. */
    fun screen(): String {
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { started += it }
        return roots().joinToString("\n") { root ->
            (if (root === activity.window.decorView) "" else "--- dialog ---\n") +
                views(root).filter { it.isShown }.joinToString("\n") { v ->
                    listOfNotNull(v.javaClass.simpleName, idName(v)?.let { "#$it" },
                        (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" }).joinToString(" ")
                }
        } + (ShadowToast.getTextOfLatestToast()?.let { "\n--- toast: \"$it\"" } ?: "") +
            started.joinToString("") { "\n--- started: ${it.action} ${it.dataString ?: it.component?.className ?: ""}" }
    }

    /** Saves a PNG of the screen with its dialogs (blank where Robolectric's graphics draw nothing). */
    fun savePng(file: File) {
        val r = activity.window.decorView
        val bitmap = Bitmap.createBitmap(r.width.coerceAtLeast(1), r.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        r.draw(canvas)
        dialogs().mapNotNull { it.window?.decorView }.forEach { d ->
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((r.width - d.width) / 2f, (r.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs "tap:x", "tap:x#2", "type:x=text", "tab:wallet", "back", "wait:2" actions. */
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
