/*
 * Gives the Robolectric tests one shared BackendStub, built with the port of the nimbus.domain
 * address and its data file. It resets the stub and the preference cache before each test. Helpers
 * build screens, follow the intents they start, and run the main looper until a condition holds,
 * since the stub's replies come back through it. Others read the snackbar and the app's alert
 * dialog, swap Global.DOMAIN for a server with one fixed reply, and fake a stored login.
 */
package com.obvidor.nimbus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.SharedPreferencesManager
import com.obvidor.nimbus.stub.BackendStub
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Paths
import java.time.Duration

/**
 * What every test shares: the backend stand-in on the address the build gives the app
 * (nimbus.domain), fresh stand-in data and a fresh preference cache for each test, and helpers to
 * let the main looper run and to read what the screens show.
 */
abstract class AppTestSupport {

    companion object {
        /**
         * The stub is created on first use and then shared by every test in the process; only the
         * port of nimbus.domain is taken from that address.
         */
        val stub: BackendStub by lazy {
            BackendStub(URI(System.getProperty("nimbus.domain")).port, Paths.get("stubs/data.json"))
        }
    }

    @Before
    fun freshState() {
        stub.reset()
        forgetPreferences()
    }

    // SharedPreferencesManager keeps the first preferences it opened; the next test has new ones.
    @After
    fun forgetPreferences() {
        // The reflective lookup must match the static field name in SharedPreferencesManager
        // exactly.
        SharedPreferencesManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the main looper run until [done] holds: replies from the stand-in arrive this way. */
    fun waitUntil(done: () -> Boolean) {
        // Allows ten seconds of real time. Sleeping 10 ms between looper runs lets network threads
        // post their replies, and the final idle runs what the last reply posted.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /**
     * setup() runs create, start, post-create and resume and makes the screen visible; idle then
     * flushes what those steps posted.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** Starts the activity [from] last asked for, with the intent it gave, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // This takes the intent off the queue, so it is followed only once, and the check fails if
        // another class was asked for.
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == type.name) { "started ${intent?.component}" }
        return start(type, intent)
    }

    fun waitForStart(from: Activity): Intent {
        var intent: Intent? = null
        // Peeks without removing, so follow() can still take the same intent afterwards.
        waitUntil { intent = shadowOf(from).peekNextStartedActivity(); intent != null }
        return intent!!
    }

    /** The text of the newest snackbar shown in [activity]. */
    fun snackbar(activity: Activity): String? {
        // Runs pending posts first, so a snackbar shown just now is in the view tree.
        idle()
        return texts(activity.window.decorView, R.id.snackbar_text).lastOrNull()
    }

    /**
     * Walks the tree depth-first and collects the text of every TextView with the id, in child
     * order. When none is found, snackbar returns null.
     */
    private fun texts(view: View, id: Int): List<String> = when {
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /** Lets layout passes run, so that lists have their rows. */
    fun layout() = idleFor(50)

    fun waitForDialog() = waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogMessage(): String = dialog().findViewById<TextView>(R.id.txtAlertMsg)!!.text.toString()

    fun click(dialog: AlertDialog, id: Int) {
        dialog.findViewById<View>(id)!!.performClick()
        idle()
    }

    /** Leaves [controller]'s screen while its request is out, then gives a reply the time to arrive. */
    fun <T : Activity> leaveWhileWaiting(controller: ActivityController<T>): T {
        // 500 ms of real time lets the reply arrive; idle then runs whatever it posted for the
        // destroyed screen.
        controller.pause().stop().destroy()
        Thread.sleep(500)
        idle()
        return controller.get()
    }

    /** Runs [block] with the app's backend replaced by one that answers every call with [json]. */
    fun answering(json: String, block: () -> Unit) {
        // Port 0 takes any free port on loopback.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 sends the body chunked, so json of any length fits, and every path and
        // method gets the same reply.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 0); exchange.responseBody.use { it.write(json.toByteArray()) } }
        server.start()
        val field = Global::class.java.getDeclaredField("DOMAIN").apply { isAccessible = true }
        val domain = Global.DOMAIN
        // The address ends in "/", so DOMAIN plus an endpoint name forms a path on this server.
        field.set(null, "http://127.0.0.1:${server.address.port}/ws/")
        try {
            block()
        } finally {
            // Restored even when block fails, so later tests reach BackendStub again.
            field.set(null, domain)
            server.stop(0)
        }
    }

    /**
     * A missing key reads as "", the same as a key written empty.
     */
    fun stored(key: String): String = SharedPreferencesManager.getString(app, key, "")

    /**
     * Writes the login flag, the student id under "123" and the code under "Morgan", which is
     * empty unless one is given.
     */
    fun logIn(studentId: String, code: String = "") {
        SharedPreferencesManager.writeBoolean(app, "is_user_login", true)
        SharedPreferencesManager.writeString(app, "123", studentId)
        SharedPreferencesManager.writeString(app, "Morgan", code)
    }
}
