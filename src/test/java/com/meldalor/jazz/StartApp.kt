/*
 * Walks through the app by the text on screen, printing each screen. Each step acts, then idles
 * the looper for 1.5 seconds. It follows any activity started in the app's own package, keeping a
 * back stack by hand. It also reports outside intents, toasts, and the ad and error logs.
 */
package com.meldalor.jazz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in Robolectric, its host here, through the manifest's launcher activity on a
 * device with a browser, and prints what the screen shows. -Dtaps="Station;Standards;wait 11"
 * then taps, in turn, whatever shows that text (a button, a list row, a dialog's button), waits
 * N seconds, or goes "back", printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /** The views shown, less those that a later sibling filling their parent covers. */
    private fun views(view: View): List<View> {
        val children = (0 until ((view as? ViewGroup)?.childCount ?: 0)).map { (view as ViewGroup).getChildAt(it) }
        // The last shown child that has a background and the parent's full size covers the
        // children before it. The result is -1 when no child does.
        val top = children.indexOfLast { it.isShown && it.background != null && it.width == view.width && it.height == view.height }
        // drop(maxOf(top, 0)) keeps the covering child and those after it. With children a, b, c
        // and b covering, only b and c are walked; with none covering, all three are.
        return if (!view.isShown) emptyList() else listOf(view) + children.drop(maxOf(top, 0)).flatMap { views(it) }
    }

    private fun screen(activity: Activity) =
            (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window).decorView

    @Test
    fun start() {
        installBrowser()
        var activity: Activity = launchPlayer().get()
        val backStack = ArrayList<Activity>()
        // The leading empty step prints the start screen before any tap.
        for (tap in listOf("") + System.getProperty("taps", "").split(";").filter { it.isNotBlank() }) {
            // The last match is taken, since later views are drawn on top.
            val target = views(screen(activity)).lastOrNull { (it as? TextView)?.text?.toString() == tap }
            // Walks up from the match to the view whose parent is an AdapterView, which is the
            // list row holding it.
            val row = generateSequence(target) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
            when {
                tap.isEmpty() -> {}
                tap.startsWith("wait ") -> idleUntil(tap.substring(5).toLong() * 1000) { false }
                tap == "back" -> activity.onBackPressed()
                target == null -> println("nothing shows \"$tap\"")
                // List rows go through performItemClick at their position so the adapter view's
                // item listener runs.
                row != null -> (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }
                else -> target.performClick()
            }
            idleUntil(1500) { false }
            val started = shadowOf(activity).nextStartedActivity
            if (started?.component?.packageName == activity.packageName) {
                backStack.add(activity)
                @Suppress("UNCHECKED_CAST")
                val screenClass = Class.forName(started.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(screenClass, started).setup().get()
            } else if (started != null) {
                val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
                println("started: ${started.action} ${started.dataString ?: shared}")
            }
            // A finished activity returns to the one that started it, as Back does on a device.
            if (activity.isFinishing && backStack.isNotEmpty()) activity = backStack.removeAt(backStack.size - 1)
            println("\n== ${tap.ifEmpty { "start" }}: ${activity.javaClass.simpleName}")
            for (view in views(screen(activity)).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }) {
                println(if (view is Button) "  [${view.text}]" else "  ${view.text}")
            }
            ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
            // Toasts and logs are cleared after printing, so each step shows only its own.
            ShadowToast.reset()
            ShadowLog.getLogs().filter { it.tag in listOf("InterstitialAd", "mAdView", "onError") }
                    .forEach { println("  log ${it.tag}: ${it.msg}") }
            ShadowLog.clear()
        }
    }
}
