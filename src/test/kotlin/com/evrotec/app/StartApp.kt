/*
 * Runs the app under Robolectric as one test: it points Prefs at a server URL, drives onboarding
 * through manual pairing, then runs the service the app asked to start, printing the activity's
 * visible text after each stage. With no evrotec.baseUrl property it starts a local StubServer and
 * takes its pending code. With that property set, server is null, so evrotec.code must be given as
 * well. Every wait idles the main looper, because Robolectric runs posted work only when the
 * looper is idled.
 */
package com.evrotec.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evrotec.app.data.Prefs
import com.evrotec.app.service.SentinelService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The README's start command: the app in its host here (Robolectric), against the stand-in server
 * of stubs/ (started here, or the one at -Devrotec.baseUrl with its -Devrotec.code). It opens
 * OnboardingActivity, pairs with the manual code as a user would, starts SentinelService once
 * location is granted, and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Walks the tree depth-first and adds one line per visible TextView with non-blank text, which
     * includes buttons and edit fields. The recursion sits inside the visibility check, so a
     * hidden group hides all of its children.
     */
    private fun dump(view: View, out: StringBuilder = StringBuilder()): StringBuilder {
        if (view.visibility == View.VISIBLE) {
            if (view is TextView && view.text.isNotBlank()) out.append("  [${view.javaClass.simpleName}] ${view.text}\n")
            if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), out)
        }
        return out
    }

    private fun show(title: String, activity: Activity) =
        println("=== $title ===\n" + dump(activity.window.decorView))

    /**
     * Idles the main looper between checks so that posted callbacks can run. It gives up after 15
     * seconds without reporting whether the condition was met.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test
    fun start() {
        val external = System.getProperty("evrotec.baseUrl")
        val server = if (external == null) StubServer().start() else null
        val baseUrl = external ?: server!!.baseUrl
        val code = System.getProperty("evrotec.code") ?: server!!.pendingCode
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).baseUrl = baseUrl
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        show("Onboarding ($baseUrl)", activity)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<EditText>(R.id.etCode)!!.setText(code)
        activity.findViewById<Button>(R.id.btnManual)!!.performClick()
        waitFor { Prefs(app).isPaired() }
        waitFor { activity.findViewById<TextView>(R.id.tvStatusInfo)?.text?.isNotBlank() == true }
        show("Paired", activity)

        // The user answers the camera dialog that the permission chain opens first.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        // Drains the started-service intents and keeps the last one; last() throws if none was
        // started.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        // Robolectric does not run a started service by itself, so it is built from that intent
        // and taken through onCreate and onStartCommand.
        val service = Robolectric.buildService(SentinelService::class.java, start).create().startCommand(0, 1)
        println("=== Service ${start.action}: foreground notification \"${shadowOf(service.get()).lastForegroundNotification?.extras?.getString("android.title")}\" ===")
        // Each round advances looper time by 200 ms and sleeps 100 ms so background threads can
        // finish, about 10 s of looper time in all.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(100) }
        show("Paired, after the service's first heartbeat", activity)
        // Only a server started here is listed and stopped.
        server?.let { println(it.command("list")) }
        service.destroy()
        server?.stop()
    }
}
