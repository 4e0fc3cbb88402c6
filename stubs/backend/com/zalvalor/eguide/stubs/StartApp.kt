package com.zalvalor.eguide.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.models.Section
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app at [backend], as a setting would on a device. */
fun useBackend(backend: StubBackend) = RuntimeEnvironment.getApplication()
        .getSharedPreferences(ApiManager.PREFS, 0).edit().putString(ApiManager.PREF_BACKEND_URL, backend.url).commit()

/** Runs the main looper, as the host would, until [done] or [timeoutMs] have passed. */
fun settle(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    return false
}

/** The texts of the shown text views in [view]. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}

/** The resumed activities, the newest last. */
fun resumedActivities(): List<Activity> =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toList()

fun resumedActivity(): Activity? = resumedActivities().lastOrNull()

/**
 * The start: Robolectric is the app's host here. It starts the stub backend, launches the
 * manifest's MAIN/LAUNCHER activity the way Android does and prints what the screen shows.
 * Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = StubBackend()
        useBackend(backend)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        settle(4000)

        val activity = resumedActivity()!!
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        println("Texts: ${visibleTexts(activity.window.decorView)}")
        activity.findViewById<GridView>(com.zalvalor.eguide.R.id.grid)?.adapter?.let { grid ->
            println("Sections: ${(0 until grid.count).map { (grid.getItem(it) as Section).name }}")
        }
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()?.forEach {
            println("Dialog: ${visibleTexts(it.dialog!!.window!!.decorView)}")
        }
        shadowOf(app).nextStartedActivity?.let { println("Started: ${it.component?.className}") }
        backend.stop()
    }
}
