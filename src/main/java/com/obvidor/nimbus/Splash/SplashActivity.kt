/*
 * Shows a full-screen splash layout for 2700 ms, then opens the login, code-entry or home screen
 * and closes itself. The choice is made when the delayed runnable fires, not at creation, so it
 * uses the preferences stored at that moment. The login flag picks login or not, and the saved
 * session code picks code entry or home.
 */
package com.obvidor.nimbus.Splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.SharedPreferencesManager
import com.obvidor.nimbus.Util.WebServices

class SplashActivity : AppCompatActivity() {


    /* GLOBAL VARIABLES */
    var webservice: WebServices? = null
    /**
     * Handler() with no arguments binds to the creating thread's Looper, here the main thread, so
     * the posted runnable can start activities and call finish.
     */
    private val handler = Handler()

    /* GLOBAL VARIABLES */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Full-screen is applied to this activity's window only; the next screens are not
        // affected.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        startSplash()
    }

    private fun startSplash() {
        /** Duration of wait  */
        val splashDisplayLength = 2700

        /* Handler to start the next activity and close this splash screen after the delay.*/

        handler.postDelayed({

            // The login flag defaults to false, so a fresh install with nothing saved goes to
            // login.
            val is_login = SharedPreferencesManager.getBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, false)

            if (is_login == true) {

                val str_current_code = SharedPreferencesManager.getString(this, Constants.PREFS_SESSION_CODE, "")
                // A logged-in user whose stored code is empty (also the default) must enter a code
                // first; any non-empty code goes straight to home.
                if (str_current_code == "") {
                    val intent = Intent(this, TutorialCodeActivity::class.java)
                    startActivity(intent)
                }
                else {

                    val intent = Intent(this, HomePageActivity::class.java)

                    startActivity(intent)

                }

            } else {
                val mainIntent = Intent(this@SplashActivity, LoginActivity::class.java)

                this@SplashActivity.startActivity(mainIntent)
            }
            // Finishing here removes the splash from the back stack, so Back on the next screen
            // does not return to it.
            finish()
        }, splashDisplayLength.toLong())
    }

    // Leaving the splash screen early drops the pending start of the next screen.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
