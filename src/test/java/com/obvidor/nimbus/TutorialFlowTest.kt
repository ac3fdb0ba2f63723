/*
 * Drives the tutorial path end to end under Robolectric: entering a tutorial code, the home page's
 * session rows with their lock and tick icons, answering a session's questions, the session timer,
 * the feedback screen and the result screen with its logout. The private helpers build on each
 * other: enterCode logs a student in and submits a code, homeFor follows the started intent to the
 * home page, tap reads a row's dialog, and proceed or sessionController open the questions screen
 * through that dialog's Proceed button. Outcomes that depend on a reply are read only after idling
 * or polling with waitUntil, waitForStart or waitForDialog. Feedback posted earlier in a test
 * changes what later home pages show, so the order of steps within a test matters.
 */
package com.obvidor.nimbus

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import com.obvidor.nimbus.EditProfile.EditProfileActivity
import com.obvidor.nimbus.Feedback.FeedbackActivity
import com.obvidor.nimbus.Feedback.Model.PostFeedbackRequestModel
import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.Questionaries.QuestionariesActivity
import com.obvidor.nimbus.Result.ResultActivity
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SessionTimerService
import com.obvidor.nimbus.Util.SharedPreferencesManager
import kotlinx.android.synthetic.main.activity_feedback.edtFeedback
import kotlinx.android.synthetic.main.activity_feedback.btnSubmit
import kotlinx.android.synthetic.main.activity_feedback.rcyFeedback
import kotlinx.android.synthetic.main.activity_home_page.rcySessions
import kotlinx.android.synthetic.main.activity_home_page.txtSessionNote
import kotlinx.android.synthetic.main.activity_questionaries.*
import kotlinx.android.synthetic.main.activity_result.txtResultNote
import kotlinx.android.synthetic.main.activity_tutorial_code.btnProcess
import kotlinx.android.synthetic.main.activity_tutorial_code.edtCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TutorialFlowTest : AppTestSupport() {

    /**
     * Returns the code screen right after the click; the reply may still be out, so callers wait
     * before they read the outcome.
     */
    private fun enterCode(studentId: String, code: String): TutorialCodeActivity {
        logIn(studentId)
        return start(TutorialCodeActivity::class.java).apply {
            edtCode.setText(code)
            btnProcess.performClick()
            idle()
        }
    }

    /**
     * Each call logs in and enters the code anew, so a home page built after feedback was posted
     * shows the new state. Rows are read only after layout(), because
     * findViewHolderForAdapterPosition gives null for rows that are not laid out.
     */
    private fun homeFor(studentId: String, code: String): HomePageActivity {
        val screen = enterCode(studentId, code)
        waitForStart(screen)
        return follow(screen, HomePageActivity::class.java).also { layout() }
    }

    /**
     * The !! fails the test when no laid-out row exists at that position.
     */
    private fun row(home: HomePageActivity, position: Int): View = home.rcySessions.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Compares by the resource id the drawable was created from, so assertions can name
     * R.drawable.ic_locked, ic_unlocked or ic_tick.
     */
    private fun icon(home: HomePageActivity, position: Int) =
            shadowOf(row(home, position).findViewById<ImageView>(R.id.imgLock).drawable).createdFromResId

    /**
     * Returns the message of the dialog that the row click opens, such as the lock message or the
     * session's total time.
     */
    private fun tap(home: HomePageActivity, position: Int): String {
        row(home, position).performClick()
        idle()
        return dialogMessage()
    }

    /**
     * Only rows whose dialog offers Proceed can be opened this way, as position 0 for a fresh
     * student or position 1 once session 1 is posted.
     */
    private fun proceed(home: HomePageActivity, position: Int): QuestionariesActivity {
        tap(home, position)
        click(dialog(), R.id.btnProceed)
        waitForStart(home)
        return follow(home, QuestionariesActivity::class.java).also { layout() }
    }

    private fun QuestionariesActivity.pick(answer: View) {
        answer.performClick()
        idle()
    }

    private fun QuestionariesActivity.next() {
        relNext.performClick()
        // The 600 ms of idle time let whatever the Next click schedules run before the next
        // assertion.
        idleFor(600)
    }

    private fun postedFeedbackOfSession(studentId: String, sessionId: String = "1") {
        // Posts through RequestInterface and blocks on the reply, so the student has the session
        // done before any screen is built, without going through the screens.
        RequestInterface.create().postFeedback(Global.DOMAIN + "session-feedback?final=0",
                PostFeedbackRequestModel("", "", "11,12,13", "2,3,1", sessionId, studentId, "1", "Fine")).blockingFirst()
    }

    /** Session [position] of [home], opened by its Proceed, with the controller to drive its life. */
    private fun sessionController(home: HomePageActivity, position: Int): ActivityController<QuestionariesActivity> {
        tap(home, position)
        click(dialog(), R.id.btnProceed)
        waitForStart(home)
        // Builds the questions screen from the started intent with its own controller, so a test
        // can pause, stop and destroy it; nextStartedActivity consumes that intent.
        return Robolectric.buildActivity(QuestionariesActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { layout() }
    }

    @Test
    fun tutorialCodeChecksAndOpensHomePage() {
        // An empty code is refused on the screen itself, since its snackbar is read with no wait;
        // an unknown code needs waitUntil because its message comes with the reply.
        val empty = enterCode("1", "")
        assertEquals("Please enter the tutorial code", snackbar(empty))
        val unknown = enterCode("1", "NOPE")
        waitUntil { snackbar(unknown) == "Invalid tutorial code" }
        assertNull(shadowOf(unknown).peekNextStartedActivity())

        val good = enterCode("1", "SAFE101")
        val intent = waitForStart(good)
        assertEquals(HomePageActivity::class.java.name, intent.component!!.className)
        // The home page learns it was opened from the code screen by the "from_code" extra "1".
        assertEquals("1", intent.getStringExtra("from_code"))
        // The accepted code is what stored("Morgan") reads back; a code that cannot be taken
        // leaves it empty, as the next test shows.
        assertEquals("SAFE101", stored("Morgan"))
    }

    @Test
    fun tutorialWithEverySessionCompletedShowsThatDialog() {
        // Student 2 is expected to have every session of SAFE101 done, so a dialog appears instead
        // of the home page and the stored code stays empty.
        val screen = enterCode("2", "SAFE101")
        waitForDialog()
        assertEquals("You have completed all the sessions of this tutorial.", dialogMessage())
        assertEquals("", stored("Morgan"))
        assertNull(shadowOf(screen).peekNextStartedActivity())

        // Only the last session done: the tutorial is not complete, and the code is taken.
        postedFeedbackOfSession("1", "2")
        assertEquals(HomePageActivity::class.java.name, waitForStart(enterCode("1", "SAFE101")).component!!.className)
    }

    @Test
    fun homePageRowsFollowCompletionAndTapsShowTheirDialogs() {
        val home = homeFor("1", "SAFE101")
        val note = home.txtSessionNote.text as Spanned
        assertEquals("Sessions of Sea Safety. Complete them in order to see your result.", note.toString())
        // single() fails unless the note has exactly one colour span, and that span must cover
        // only the tutorial name.
        val span = note.getSpans(0, note.length, ForegroundColorSpan::class.java).single()
        assertEquals("Sea Safety", note.subSequence(note.getSpanStart(span), note.getSpanEnd(span)).toString())
        // For a fresh student the first session is open and the second locked; tapping the locked
        // row gives the order message, and tapping the open one gives its length.
        assertEquals(R.drawable.ic_unlocked, icon(home, 0))
        assertEquals(R.drawable.ic_locked, icon(home, 1))
        assertEquals("Please complete the previous session first.", tap(home, 1))
        assertEquals("Total time: 10 minutes", tap(home, 0))

        // Once session 1 is posted, a fresh home page ticks row 0 and unlocks row 1; tapping the
        // ticked row reports it already submitted, and row 1 shows its time in hours and minutes.
        postedFeedbackOfSession("1")
        val after = homeFor("1", "SAFE101")
        assertEquals(R.drawable.ic_tick, icon(after, 0))
        assertEquals(R.drawable.ic_unlocked, icon(after, 1))
        assertEquals("You have already submitted this session.", tap(after, 0))
        assertEquals("Total time: 1 hour 5 minutes", tap(after, 1))

        // The profile icon is outside the rows, so it is found from a row's root view.
        row(after, 0).rootView.findViewById<View>(R.id.imgUserProfile).performClick()
        assertEquals(EditProfileActivity::class.java.name, shadowOf(after).nextStartedActivity.component!!.className)
        // The first back press must leave the home page open and the second must finish it.
        after.onBackPressed()
        assertFalse(after.isFinishing)
        after.onBackPressed()
        assertTrue(after.isFinishing)
    }

    @Test
    fun sessionWithoutQuestionsGivesItsMessage() {
        // NAV201's first session is expected to have no questions, so Proceed gives a snackbar and
        // opens no questions screen.
        val home = homeFor("1", "NAV201")
        tap(home, 0)
        click(dialog(), R.id.btnProceed)
        waitUntil { snackbar(home) == "No questions found for this session" }
        assertNull(shadowOf(home).peekNextStartedActivity())
    }

    @Test
    fun takingASessionReachesFeedbackWithTheAnswers() {
        val session = proceed(homeFor("1", "SAFE101"), 0)
        // 600000 ms is the 10 minutes that row 0's dialog showed, set when the session opens,
        // which also starts the timer service.
        assertEquals(600_000L, Global.SESSIONTIME)
        assertEquals(SessionTimerService::class.java.name, shadowOf(session).nextStartedService.component!!.className)
        assertEquals("Fire Fighting", session.txtTitle.text.toString())
        assertEquals("Classes of fire and the extinguisher for each.", session.txtSessionDescription.text.toString())
        assertEquals(1, session.rvMediaPdf.adapter!!.itemCount)
        assertEquals(1, session.rvMediaVideos.adapter!!.itemCount)

        // Start test shows the questions; a Next before any option is picked leaves the counter at
        // 1 of 3, so no question is passed unanswered.
        session.txtStartTest.performClick()
        assertEquals(View.VISIBLE, session.linQuestionaries.visibility)
        assertEquals("1 of 3", session.txtTitle.text.toString())
        assertEquals("Which extinguisher suits an electrical fire?", session.txtQuestion.text.toString())
        session.next()
        assertEquals("1 of 3", session.txtTitle.text.toString())
        session.pick(session.lnrAnsB)
        session.next()
        assertEquals("2 of 3", session.txtTitle.text.toString())
        session.pick(session.lnrAnsC)
        session.next()
        session.pick(session.lnrAnsA)
        // After the third answer the Finish control is visible.
        assertEquals(View.VISIBLE, session.relFinish.visibility)
        session.relFinish.performClick()
        val feedback = shadowOf(session).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
        // Answers and question ids go as parallel comma lists in question order: picks B, C, A
        // become "2,3,1" for questions 11, 12, 13, so options A to D map to 1 to 4.
        assertEquals("2,3,1", feedback.getStringExtra("CommaSepAns"))
        assertEquals("11,12,13", feedback.getStringExtra("CommaSepQuesIds"))
        assertEquals("0", feedback.getStringExtra("final"))
        assertEquals("1", feedback.getStringExtra("session_id"))
    }

    @Test
    fun timerCountsDownAndItsEndSubmitsWhatWasAnswered() {
        val session = proceed(homeFor("1", "SAFE101"), 0)
        // The service is built from the intent the session started, so its creation runs here and
        // posts the foreground notification read next.
        val service = Robolectric.buildService(SessionTimerService::class.java, shadowOf(session).nextStartedService).create().get()
        val channel = shadowOf(service).lastForegroundNotification.channelId
        // The notification's channel must exist, since from API 26 a notification on a channel
        // that was never created is not shown.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(channel))
        session.txtStartTest.performClick()
        session.pick(session.lnrAnsB)
        session.next()
        idleFor(2000)
        // Two seconds into a ten-minute countdown the timer reads 00:09:5x, as in 00:09:58, so a
        // pattern is used rather than one exact time.
        assertTrue(session.txtTimer.text.matches(Regex("00:09:5\\d")))
        // Idling past the full 600000 ms ends the time, and only what was answered is submitted:
        // answer "2" to question 11, not the two questions left open.
        idleFor(600_000)
        val feedback = shadowOf(session).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
        assertEquals("2", feedback.getStringExtra("CommaSepAns"))
        assertEquals("11", feedback.getStringExtra("CommaSepQuesIds"))
        // Either the service stopped itself or the app stopped it; both pass.
        assertTrue(shadowOf(service).isStoppedBySelf || shadowOf(app).nextStoppedService != null)
    }

    @Test
    fun leavingTheScreenSkipsTheQuestionAndTheNextStartResumes() {
        val controller = sessionController(homeFor("1", "SAFE101"), 0)
        val session = controller.get()
        session.txtStartTest.performClick()
        session.pick(session.lnrAnsB)
        session.next()
        // Destroying the screen after one answer keeps the progress: the values read back under
        // "5", "1,2,3" and "2,5,6" are "2", "2" and "11".
        controller.pause().stop().destroy()
        assertEquals("2", stored("5"))
        assertEquals("2", stored("1,2,3"))
        assertEquals("11", stored("2,5,6"))

        // The next opening goes straight to 3 of 3, not 2 of 3, because the question on screen
        // when it was left counts as skipped.
        val resumed = proceed(homeFor("1", "SAFE101"), 0)
        assertEquals(View.VISIBLE, resumed.linQuestionaries.visibility)
        assertEquals("3 of 3", resumed.txtTitle.text.toString())
        assertEquals("Which class of fire is an oil fire?", resumed.txtQuestion.text.toString())
        resumed.pick(resumed.lnrAnsA)
        resumed.relFinish.performClick()
        val feedback = shadowOf(resumed).nextStartedActivity
        // The submission joins the kept answer with the new one, "2,1" for "11,13", and leaves out
        // the skipped question 12.
        assertEquals("2,1", feedback.getStringExtra("CommaSepAns"))
        assertEquals("11,13", feedback.getStringExtra("CommaSepQuesIds"))
    }

    @Test
    fun leavingOnTheLastQuestionSubmitsOnceAndKeepsWhatItSubmitted() {
        val controller = sessionController(homeFor("1", "SAFE101"), 0)
        val session = controller.get()
        session.txtStartTest.performClick()
        // Two answers, each followed by Next, leave the screen on the third question, not yet
        // answered.
        listOf(session.lnrAnsB, session.lnrAnsC).forEach { session.pick(it); session.next() }
        // Pausing on the last question submits at once by starting the feedback screen.
        controller.pause()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(session).nextStartedActivity.component!!.className)
        controller.resume().pause().stop().destroy()
        // The second pause after the resume starts nothing more, so the submission happens once.
        assertNull(shadowOf(session).peekNextStartedActivity())
        // The unanswered third question is kept as 0 in "2,3,0", beside "3" and the ids
        // "11,12,13".
        assertEquals(listOf("3", "2,3,0", "11,12,13"), listOf("5", "1,2,3", "2,5,6").map { stored(it) })

        // Opened again with every question answered, it submits at once and keeps the same ids.
        val again = sessionController(homeFor("1", "SAFE101"), 0)
        // With every question already recorded, setup alone starts the feedback screen, with the
        // same question ids as before.
        assertEquals("11,12,13", shadowOf(again.get()).nextStartedActivity.getStringExtra("CommaSepQuesIds"))
        again.pause().stop().destroy()
        assertEquals("11,12,13", stored("2,5,6"))

        // Opened without its questions, it closes cleanly.
        Robolectric.buildActivity(QuestionariesActivity::class.java).setup().destroy()
    }

    @Test
    fun feedbackIsCheckedThenPostedAndHomeShowsTheSessionTicked() {
        val session = proceed(homeFor("1", "SAFE101"), 0)
        session.txtStartTest.performClick()
        listOf(session.lnrAnsB, session.lnrAnsC).forEach { session.pick(it); session.next() }
        session.pick(session.lnrAnsA)
        session.relFinish.performClick()
        val feedback = follow(session, FeedbackActivity::class.java)
        waitUntil { feedback.rcyFeedback.adapter != null }
        layout()
        // Session 1 is expected to have two feedback questions.
        assertEquals(2, feedback.rcyFeedback.adapter!!.itemCount)
        feedback.btnSubmit.performClick()
        // Submit is refused until every feedback question has an answer.
        assertEquals("Please answer all the questions", snackbar(feedback))
        val rows = (0..1).map { feedback.rcyFeedback.findViewHolderForAdapterPosition(it)!!.itemView }
        rows[0].findViewById<View>(R.id.lnrAns2).performClick()
        // Row 1's question has no fourth option, so that option is hidden in its row.
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.lnrAns4).visibility)
        // A row that hid an option shows it again when it is bound to a question that has it.
        val adapter = feedback.rcyFeedback.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = feedback.rcyFeedback.findViewHolderForAdapterPosition(1)!!
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.lnrAns4).visibility)
        adapter.bindViewHolder(holder, 1)
        rows[1].findViewById<View>(R.id.lnrAns1).performClick()
        feedback.btnSubmit.performClick()
        assertEquals("Please enter your comment", snackbar(feedback))
        // Back is refused here until the feedback is sent, and the screen stays open.
        feedback.onBackPressed()
        assertEquals("Please submit your feedback", snackbar(feedback))
        assertFalse(feedback.isFinishing)

        feedback.edtFeedback.setText("Clear and useful")
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the screen reports no connection before any request; restoring
        // the saved info lets the next submit go out.
        network.setActiveNetworkInfo(null)
        feedback.btnSubmit.performClick()
        assertEquals("No internet connection", snackbar(feedback))
        network.setActiveNetworkInfo(online)
        feedback.btnSubmit.performClick()
        // The feedback answers are the option numbers picked, 2 on row 0 and 1 on row 1, with
        // feedback question ids 1 and 2 in row order.
        assertEquals("2,1", feedback.strCommaSepAnsFeedback.toString())
        assertEquals("1,2", feedback.strCommaSepQuesFeedback.toString())
        waitForStart(feedback)
        val home = follow(feedback, HomePageActivity::class.java)
        waitUntil { home.rcySessions.adapter != null }
        layout()
        assertEquals(R.drawable.ic_tick, icon(home, 0))
        assertEquals(R.drawable.ic_unlocked, icon(home, 1))
        // After the post the value under "5", which held "3" while the session was open, reads
        // back empty.
        assertEquals("", stored("5"))
    }

    @Test
    fun feedbackWithNoQuestionsListedAsksForTheCommentAlone() {
        logIn("1")
        val intent = Intent(app, FeedbackActivity::class.java).putExtra("final", "0").putExtra("session_id", "1")
                .putExtra("CommaSepAns", "2,3,1").putExtra("CommaSepQuesIds", "11,12,13")
        // Both an empty data list and a failed reply must leave the screen asking only for the
        // comment.
        for (reply in listOf("""{"success":true,"status":200,"message":"","data":[]}""",
                """{"success":false,"status":400,"message":"None","data":[]}""")) {
            answering(reply) {
                val feedback = start(FeedbackActivity::class.java, intent)
                // The test waits for the latest dialog to close before it submits, so the reply
                // has been handled first.
                waitUntil { !ShadowDialog.getLatestDialog().isShowing }
                feedback.btnSubmit.performClick()
                assertEquals("Please enter your comment", snackbar(feedback))
            }
        }
    }

    @Test
    fun leavingAScreenWhileItsRequestIsOutDropsTheReply() {
        logIn("1")
        // Each screen sends its request and is left before the reply; the assertions then check
        // that it started nothing and set no adapter.
        val code = leaveWhileWaiting(Robolectric.buildActivity(TutorialCodeActivity::class.java).setup().apply {
            get().edtCode.setText("SAFE101")
            get().btnProcess.performClick()
        })
        assertNull(shadowOf(code).peekNextStartedActivity())

        logIn("1", "SAFE101")
        val home = leaveWhileWaiting(Robolectric.buildActivity(HomePageActivity::class.java).create())
        assertNull(home.rcySessions.adapter)

        val screen = enterCode("1", "SAFE101")
        waitForStart(screen)
        // In the third case the home page is left after Proceed, while the request for the
        // session's questions is out.
        val fromCode = leaveWhileWaiting(Robolectric.buildActivity(HomePageActivity::class.java, shadowOf(screen).nextStartedActivity).setup().apply {
            layout()
            tap(get(), 0)
            dialog().findViewById<View>(R.id.btnProceed)!!.performClick()
        })
        assertNull(shadowOf(fromCode).peekNextStartedActivity())
    }

    @Test
    fun lastSessionTakesACommentAloneAndOpensTheResult() {
        // Session 1 is posted first, so session 2 is unlocked.
        postedFeedbackOfSession("1")
        val session = proceed(homeFor("1", "SAFE101"), 1)
        // Session 2 has no PDF, so its PDF section is hidden.
        assertEquals(View.GONE, session.linMediaPdf.visibility)
        session.txtStartTest.performClick()
        session.pick(session.lnrAnsB)
        session.next()
        session.pick(session.lnrAnsA)
        session.relFinish.performClick()
        val feedback = follow(session, FeedbackActivity::class.java)
        // This feedback has no questions listed; once the main section shows, only the comment is
        // required.
        waitUntil { feedback.findViewById<View>(R.id.lnrMain).visibility == View.VISIBLE }
        feedback.btnSubmit.performClick()
        assertEquals("Please enter your comment", snackbar(feedback))
        feedback.edtFeedback.setText("Good")
        feedback.btnSubmit.performClick()
        waitForStart(feedback)
        // Feedback on the last session opens the result screen rather than the home page.
        val result = follow(feedback, ResultActivity::class.java)
        assertEquals("You have completed the Sea Safety tutorial. Thank you for your feedback.", result.txtResultNote.text.toString())
    }

    @Test
    fun resultLogsOutByItsDialogOrWhenLeft() {
        // The result screen may be the first to read the preferences, as when the system restores it.
        app.getSharedPreferences("dreamz", 0).edit().putString("Nimbus", "Sea Safety").commit()
        // The note is built from the tutorial name put under "Nimbus" in the "dreamz" preferences
        // above.
        val restored = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals("You have completed the Sea Safety tutorial. Thank you for your feedback.", restored.txtResultNote.text.toString())

        logIn("1", "SAFE101")
        val controller = Robolectric.buildActivity(ResultActivity::class.java).setup()
        val result = controller.get()
        result.findViewById<View>(R.id.btnLogout).performClick()
        idle()
        assertEquals("Do you want to log out?", dialogMessage())
        click(dialog(), R.id.btnProceed)
        val intent = shadowOf(result).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The login screen starts in a new task and clears the old one, so back cannot return to
        // the result.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("", stored("Morgan"))
        controller.pause()
        // After the logout a pause starts no second login screen.
        assertNull(shadowOf(result).peekNextStartedActivity())

        logIn("1", "SAFE101")
        // Pausing without using the dialog also logs out: the login screen starts, the login flag
        // is false and the stored code is empty.
        val left = Robolectric.buildActivity(ResultActivity::class.java).setup().pause().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(left).nextStartedActivity.component!!.className)
        assertFalse(SharedPreferencesManager.getBoolean(app, "is_user_login", true))
        assertEquals("", stored("Morgan"))
    }
}
