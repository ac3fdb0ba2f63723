/*
 * Runs the real app flow under Robolectric against the backend named by nimbus.domain, printing
 * each screen reached. launch() builds the manifest's launcher activity from its own launch
 * intent, lets 2.7 seconds of looper time pass, then hands over to next(), which follows whatever
 * screen opens. Each later step drives a screen and calls next() again. next() polls with real
 * sleeps because replies come from the network on other threads.
 */
package com.obvidor.nimbus

import android.app.Activity
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.Register.RegisterActivity
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.SharedPreferencesManager
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.android.synthetic.main.activity_tutorial_code.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app in its host, Robolectric: the manifest's application, then its launcher activity
 * as Android starts it, and prints each screen it reaches. Not a test (surefire's default run
 * leaves it out); the README gives the commands. The backend is whatever nimbus.domain names.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    /**
     * Advances the main looper's clock by millis and runs what falls due; with 0 it runs only what
     * is already due.
     */
    private fun run(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}, backend ${System.getProperty("nimbus.domain")}")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class named in the launch intent is loaded and built with that intent, as the system
        // would start it.
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("Screen: ${splash.javaClass.simpleName}")
        // 2700 ms of looper time lets delayed posts on the first screen run before waiting for the
        // screen it opens.
        run(2700)
        return next(splash)
    }

    /** The screen [from] opens next, once the backend has answered. */
    private fun next(from: Activity): Activity {
        // Gives the backend 10 seconds of real time. Each turn runs the looper, then sleeps 10 ms
        // so network threads can post their results.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(from).peekNextStartedActivity() == null) {
            check(System.currentTimeMillis() < deadline) { "${from.javaClass.simpleName} opened no screen" }
            run()
            Thread.sleep(10)
        }
        // The intent is popped here, so it is not followed twice.
        val intent = shadowOf(from).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        run()
        println("Screen: ${screen.javaClass.simpleName}")
        return screen
    }

    /** -Dnimbus.student=ID first stores a login of that student, as a device keeps it; -Dnimbus.code=CODE a tutorial code too. */
    @Test
    fun start() {
        // The preferences are written before launch, so the launcher screen starts already logged
        // in. Without nimbus.code, the code is stored as empty.
        System.getProperty("nimbus.student")?.let { studentId ->
            val app = RuntimeEnvironment.getApplication()
            SharedPreferencesManager.writeBoolean(app, "is_user_login", true)
            SharedPreferencesManager.writeString(app, "123", studentId)
            SharedPreferencesManager.writeString(app, "Morgan", System.getProperty("nimbus.code", ""))
        }
        launch()
    }

    /** On a fresh install: signs a new student up, logs out, and logs in with that password. */
    @Test
    fun signUpThenLogIn() {
        // A time-based address gives each run a new student unless nimbus.email is set.
        val email = System.getProperty("nimbus.email", "student${System.currentTimeMillis()}@nimbus.test")
        val login = launch() as LoginActivity
        login.findViewById<View>(R.id.txtSignUp).performClick()
        val register = next(login) as RegisterActivity
        // The departments arrive from the backend; this loop runs the looper until the spinner has
        // its list.
        while (register.spinDepartment.adapter == null) run()
        register.edtName.setText("New Student")
        register.edtEmail.setText(email)
        register.edtPassword.setText("secret9")
        register.edtConfPassword.setText("secret9")
        register.edtPhone.setText("9000000001")
        listOf(register.edtAddress, register.edtPassportNo, register.edtPassportIssuedPlace, register.edtCdcNo,
                register.edtCdcIssedFrom, register.edtPositionApplied, register.edtIndosNo).forEach { it.setText("x1") }
        register.btnSignUp.performClick()
        val code = next(register) as TutorialCodeActivity
        println("Signed up as $email")
        // Logout asks for confirmation, and run() lets the dialog show before its Proceed button
        // is clicked.
        code.imgLogout.performClick()
        run()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.btnProceed)!!.performClick()
        val again = next(code) as LoginActivity
        again.findViewById<EditText>(R.id.edtUsername).setText(email)
        again.findViewById<EditText>(R.id.edtPassword).setText("secret9")
        again.findViewById<View>(R.id.btnLogin).performClick()
        // Whatever screen the login opens counts as success.
        next(again)
        println("Logged in as $email")
    }
}
