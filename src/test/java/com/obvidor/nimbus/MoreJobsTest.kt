/*
 * Covers screens and helpers outside the account flow: a session's PDF and video rows, language
 * switching in AppController, Global's alert, the DBHelper question table, WebServices and
 * MainActivity. Session data is fetched from BackendStub through RequestInterface with
 * blockingFirst() and handed to the screens as intent extras, so they start from real reply
 * objects.
 */
package com.obvidor.nimbus

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerManager
import cn.jzvd.JZVideoPlayerStandard
import com.obvidor.nimbus.DB.DBHelper
import com.obvidor.nimbus.DB.QuestionnariesData
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.Questionaries.QuestionariesActivity
import com.obvidor.nimbus.TutorialCode.Model.CodeRequestModel
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager
import com.obvidor.nimbus.Util.WebServices
import com.obvidor.nimbus.Webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MoreJobsTest : AppTestSupport() {

    /** The intro of session 1 of SAFE101, opened with the session as the home page hands it on. */
    private fun sessionIntro(): QuestionariesActivity {
        logIn("1")
        // Blocks the test thread until the stub answers. Code SAFE101 for student 1 yields the
        // sessions, and the first one becomes the sessionInfo extra.
        val code = RequestInterface.create().sendTutorialCode(Global.DOMAIN + "session-code", CodeRequestModel("SAFE101", "1")).blockingFirst()
        val questions = RequestInterface.create().getQuestionaries(Global.DOMAIN + "question-set?session_id=1").blockingFirst()
        // The extras are the session, its question set, session_id "1" and final "0".
        val intent = Intent(app, QuestionariesActivity::class.java)
                .putExtra("sessionInfo", code.data.session_array[0])
                .putExtra("questionsData", questions.data)
                .putExtra("session_id", "1").putExtra("final", "0")
        // layout() lets the RecyclerViews bind their first rows before rowOf reads them.
        return start(QuestionariesActivity::class.java, intent).also { layout() }
    }

    /**
     * The view holder is null until position 0 is bound, and the !! turns that into a failure.
     */
    private fun rowOf(list: Int, activity: QuestionariesActivity): View =
            activity.findViewById<android.support.v7.widget.RecyclerView>(list).findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun pdfRowOpensTheViewerTitled() {
        val session = sessionIntro()
        val row = rowOf(R.id.rvMediaPdf, session)
        assertEquals("Fire fighting manual", row.findViewById<TextView>(R.id.txtPdfTitle).text.toString())
        row.findViewById<View>(R.id.txtViewPdf).performClick()
        val viewer = follow(session, WebViewActivity::class.java)
        assertEquals("Fire fighting manual", viewer.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fmedia.example%2Fnimbus%2Ffire-fighting.pdf",
                shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun videoRowSetsUpThePlayerAndATapPlaysItFullScreen() {
        val url = "https://media.example/nimbus/fire-drill.mp4"
        // Registers the clip with the shadow player as 60 000 ms long and prepared without delay,
        // so the shadow player accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val row = rowOf(R.id.rvMediaVideos, sessionIntro())
        val player = row.findViewById<JZVideoPlayerStandard>(R.id.videoPlayer)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.relVideoPlayer).visibility)
        // The player's first data source is a map whose first value is the URL.
        assertEquals(url, (player.dataSourceObjects[0] as Map<*, *>).values.first())
        assertEquals("Fire drill", row.findViewById<TextView>(R.id.txtVideoTitle).text.toString())

        // A tap on the transparent overlay starts playback full screen.
        row.findViewById<View>(R.id.viewTransparent).performClick()
        idle()
        // The row's player stays on the first floor, and the full-screen player on the second
        // floor is a separate object.
        assertSame(player, JZVideoPlayerManager.getFirstFloor())
        val fullScreen = JZVideoPlayerManager.getSecondFloor()
        assertEquals(JZVideoPlayer.SCREEN_WINDOW_FULLSCREEN, fullScreen.currentScreen)
        // Either state passes, since the shadow player may or may not have finished preparing by
        // now.
        assertTrue(fullScreen.currentState == JZVideoPlayer.CURRENT_STATE_PREPARING || fullScreen.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING)
    }

    @Test
    fun languageChangesStoreTheFlagSetTheLocaleAndReloadTheFonts() {
        val controller = app as AppController
        // The English bold font is kept so the reload can be detected by identity.
        val english = controller.boldFont
        // Switching to Arabic writes the "lang" flag true and "lang_new" as "ar", sets the default
        // locale and makes a new bold font object.
        controller.changeLanguage(true)
        assertTrue(SharedPreferencesManager.getBoolean(app, "lang", false))
        assertEquals("ar", stored("lang_new"))
        assertEquals("ar", Locale.getDefault().language)
        assertEquals("ar", controller.getLang())
        assertNotSame(english, controller.boldFont)
        // These getters are only called, so they run with the Arabic setting.
        controller.getSemiBold()
        controller.gerMediumFont()

        // Switching back to English reverts the stored code and the configuration's locale.
        controller.changeLanguage(false)
        assertEquals("en", stored("lang_new"))
        assertEquals("en", app.resources.configuration.locale.language)

        // With only the stored flag set to true, an empty configuration change brings Arabic back,
        // so onConfigurationChanged follows the flag and not the configuration it is passed.
        SharedPreferencesManager.writeBoolean(app, "lang", true)
        controller.onConfigurationChanged(Configuration())
        assertEquals("ar", Locale.getDefault().language)
        assertEquals("ar", stored("lang_new"))
    }

    @Test
    fun alertMessageShowsUntilOk() {
        // AlertMsg shows a platform AlertDialog that back and outside touches cannot cancel; only
        // its positive button closes it.
        Global(start(LoginActivity::class.java)).AlertMsg("Session saved")
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Session saved", shadowOf(alert).message.toString())
        assertFalse(shadowOf(alert).isCancelable)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(alert.isShowing)
    }

    @Test
    fun questionStoreAddsReadsAndEmpties() {
        val db = DBHelper(app)
        // The first question keeps its other fields at their defaults.
        db.addQuestionToDB(QuestionnariesData("11", "Which extinguisher?", "Water", "CO2", "Foam", "Sand"))
        db.addQuestionToDB(QuestionnariesData("12", "What does a fire need?", "Fuel", "Heat", "Both", "Water").apply {
            correctAnswer = "3"
            isAnswered = "1"
            studentID = "7"
        })
        // Rows come back in insertion order, 11 then 12.
        val all = db.getAllQuestions()
        assertEquals(listOf("11", "12"), all.map { it.questionID })
        assertEquals("Sand", all[0].answerD)
        // Fields set after construction are stored and read back as well.
        assertEquals(listOf("3", "1", "7"), all[1].run { listOf(correctAnswer, isAnswered, studentID) })
        // After deleteTable, reading gives an empty list.
        db.deleteTable(DBHelper.TABLE_QUESTIONS)
        assertEquals(0, db.getAllQuestions().size)
    }

    @Test
    fun webServicesReachTheirDomain() {
        // Pointing domain at the stub's url routes both calls there.
        val services = WebServices().apply { domain = stub.url() }
        services.editProfile()
        services.questionaries()
        // Both requests are asynchronous, so the test waits for the stub's served log, which names
        // each request as method and path.
        waitUntil { stub.served().containsAll(listOf("POST edit-profile", "GET question-set?session_id=3")) }
    }

    @Test
    fun mainActivityOpensItsLayoutForTheSessions() {
        // Code NAV201 returns the Navigation tutorial, which is passed whole as the "sessions"
        // extra.
        val sessions = RequestInterface.create().sendTutorialCode(Global.DOMAIN + "session-code", CodeRequestModel("NAV201", "1")).blockingFirst()
        val main = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("sessions", sessions))
        assertEquals("Navigation", main.codeResponseModel!!.data.tutorial_name)
        // The root of the content view is a LinearLayout once the layout is set.
        assertTrue(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is LinearLayout)
    }
}
