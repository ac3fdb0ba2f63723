/*
 * Robolectric tests of where the launcher activity leads: with nothing stored it starts the login
 * screen and finishes itself, with a stored login but no code it starts the code screen, and with
 * a stored code it reaches the home page listing that tutorial's sessions.
 */
package com.obvidor.nimbus

import android.app.Activity
import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.AppController
import kotlinx.android.synthetic.main.activity_home_page.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    /** The manifest's launcher activity, started as Android starts it, then the splash delay. */
    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent, so the test follows whichever activity the
        // manifest marks as launcher rather than a fixed class.
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idleFor(2700)
        return splash
    }

    @Test
    fun freshInstallOpensLogin() {
        // The test's application object must be the same one that AppController hands out.
        assertSame(app, AppController.getInstance())
        val splash = launch()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun storedLoginWithoutCodeOpensTutorialCode() {
        logIn("1")
        assertEquals(TutorialCodeActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedCodeReopensHomePageWithItsSessions() {
        logIn("1", "SAFE101")
        val home = follow(launch(), HomePageActivity::class.java)
        // The sessions come with a request reply, so the test polls for the adapter before
        // counting; 2 is the number of sessions expected for SAFE101.
        waitUntil { home.rcySessions.adapter != null }
        assertEquals(2, home.rcySessions.adapter!!.itemCount)
        assertEquals("Sessions of Sea Safety. Complete them in order to see your result.", home.txtSessionNote.text.toString())
    }
}
