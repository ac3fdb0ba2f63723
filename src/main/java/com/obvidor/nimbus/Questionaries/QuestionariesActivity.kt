/*
 * Runs one timed multiple-choice session. It can open with an intro panel listing the session's
 * PDF and video media, then shows one question at a time with four answers, and ends by handing
 * off to FeedbackActivity. init reads the questions and any saved progress from the launching
 * intent and starts SessionTimerService. Through getQuestions it also registers a receiver for the
 * service's countdown broadcasts. Answer taps set strCurrentSelectedAnswer and reveal Next or
 * Finish, and Next goes through gotoNextQuestion and nextQuestion, which grow the shared answer
 * and question-id lists and advance intQuestionPosition. The session is submitted from Finish,
 * timer expiry, onPause on the last question, or getQuestions when the saved position is already
 * past the end; onDestroy saves progress for a session left unfinished.
 */
package com.obvidor.nimbus.Questionaries

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.obvidor.nimbus.DB.DBHelper
import com.obvidor.nimbus.DB.QuestionnariesData
import com.obvidor.nimbus.Feedback.FeedbackActivity
import com.obvidor.nimbus.Questionaries.Adapter.SessionMediaPdfAdapter
import com.obvidor.nimbus.Questionaries.Adapter.SessionMediaVideoAdapter
import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.SessionTimerService
import com.obvidor.nimbus.Util.SharedPreferencesManager
import kotlinx.android.synthetic.main.activity_questionaries.*

import java.io.Serializable

class QuestionariesActivity : AppCompatActivity() {
    /**
     * Last countdown text from the timer broadcast, empty until the first broadcast arrives; it is
     * saved as PREFS_SESSION_TIMING whenever progress is written.
     */
    var strRemainingTime: String = ""
    /**
     * Set when the countdown reaches its end value; with boolFinishClicked and isOnPauseCalled it
     * keeps onPause and onDestroy from submitting or saving progress a second time.
     */
    var boolTimerFinished = false
    /**
     * Set by Finish before it submits, so the timer receiver does not join the ids again and
     * onDestroy does not overwrite the progress Finish saved.
     */
    var boolFinishClicked = false
    var questionariesData: QuestionnariesData? = null
    var strSessionTime: Long = 0
    /**
     * Zero-based index of the question on screen. It starts at the saved total_questions value
     * when resuming and can reach arrListQuestions.size after Next on the last question, which is
     * why the display code checks bounds.
     */
    private var intQuestionPosition: Int = 0
    private lateinit var mToolbar: Toolbar
    private lateinit var globalClass: Global
    /**
     * Ids of answered questions in answer order. When resuming, the first element is the whole
     * saved comma-separated string, so joining later gives e.g. "11,12" then "13" as "11,12,13".
     */
    private var arrListQuestionsIds = ArrayList<String>()
    /**
     * One entry per recorded answer, each a snapshot of strAnswer at that moment: picking B and
     * then D gives ["2", "2,4"].
     */
    private val arrListAllAnswers = ArrayList<String>()
    /**
     * Code of the highlighted answer: "0" for none, "1" to "4" for A to D; Next and Finish ignore
     * taps while it is "0".
     */
    var strCurrentSelectedAnswer = "0"
    /**
     * Comma-separated answer codes for the whole session, saved ones first; it is sent as
     * CommaSepAns and saved as PREFS_SOLVED_ANS.
     */
    private var strAnswer = ""
    /**
     * One-based positions of the answered questions, comma-separated, e.g. "1,2,3".
     */
    private var strQuestions = ""
    var strCommaSepAns: StringBuilder = StringBuilder()
    /**
     * Built by joining arrListQuestionsIds just before a submit; it is appended to rather than
     * rebuilt, except in onDestroy, which clears it first.
     */
    val strCommaSepQues: StringBuilder = StringBuilder() //1,2,3,4
    private lateinit var arrListQuestions: ArrayList<QuestionSetResponseModel.QuestionSetDataModel>
    var strSavedTotalQuestions: String = ""
    var strSavedAnswers: String = ""
    var strSavedQuestion: String = ""
    var strSessionId: String = ""
    /**
     * True once the question panel rather than the intro panel is on screen; onPause only skips or
     * submits while it is set.
     */
    var isQuestionaryVisible: Boolean = false
    var sessionInfo: CodeResponseModel.SessionArray? = null
    var strFinal: String = ""
    var strTutorialId: String = ""
    var dbHelper = DBHelper(this)

    //FONT
    private lateinit var typeNormal: Typeface
    private lateinit var typeBold: Typeface
    /**
     * Set when onPause submits the last question, so a later onPause and onDestroy neither submit
     * nor save again.
     */
    private var isOnPauseCalled = false
    /**
     * Created while the activity is constructed on the main thread, so the delayed Next runs on
     * the UI thread and may touch views.
     */
    private val handler = Handler()
    /**
     * The move to the next question that a Next tap has scheduled and that has not run yet.
     */
    private var pendingNext: Runnable? = null
    var appController: AppController? = null


    /**
     * The layout must be set before init, onClickListeners and setTypeface, since all three reach
     * views through the synthetic properties of activity_questionaries.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            onSaveInstanceState(savedInstanceState)
        }
        setContentView(R.layout.activity_questionaries)
        init()
        onClickListeners()
        setTypeface()
    }

    /**
     * Applies the app-wide fonts from AppController: bold for the title, question number and
     * button labels, normal for question, answers and timer. The cast throws if the application
     * object is not an AppController.
     */
    private fun setTypeface() {
        appController = applicationContext as AppController
        typeNormal = appController!!.getNormalFont()
        typeBold = appController!!.getBoldFont()
        txtTitle.typeface = typeBold
        txtQuestionNo.typeface = typeBold
        txtQuestion.typeface = typeNormal
        txtA.typeface = typeNormal
        txtAnswerA.typeface = typeNormal
        txtB.typeface = typeNormal
        txtAnswerB.typeface = typeNormal
        txtC.typeface = typeNormal
        txtAnswerC.typeface = typeNormal
        txtD.typeface = typeNormal
        txtAnswerD.typeface = typeNormal
        txtTimer.typeface = typeNormal
        txtNext.typeface = typeNormal
        txtFinish.typeface = typeNormal
        txtFinishBtn.typeface = typeBold
        txtNextBtn.typeface = typeBold
        txtSessionDescription.typeface = typeNormal
        txtStartTest.typeface = appController?.getBoldFont()
        txtLabelPdf.typeface = appController?.getBoldFont()
        txtLabelVideos.typeface = appController?.getBoldFont()
    }

    /**
     * Starts the countdown and reads session state from the launching intent; absent extras keep
     * the field defaults, so a fresh session begins at question 0 with no saved answers.
     */
    private fun init() {
        txtNext.visibility = View.GONE
        txtTimer.visibility = View.VISIBLE
        imgArrow.setColorFilter(resources.getColor(R.color.white))
        imgArrowFinish.setColorFilter(resources.getColor(R.color.white))
        imgView.visibility = View.GONE

        globalClass = Global(this)
        // The service gets the session length as sessionTimeLimit and reports back through the
        // broadcast that getQuestions registers for.
        val serviceSessionTimer = Intent(applicationContext, SessionTimerService::class.java)
        // Starting the service
        serviceSessionTimer.putExtra("sessionTimeLimit", Global.SESSIONTIME)
        startService(serviceSessionTimer)
        // Marks the session as running and not completed; the receiver sets PREFS_SESSION_OVER to
        // "yes" on expiry, and onDestroy rewrites "2" unless the completion value has become "1".
        SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_OVER, "no")
        SharedPreferencesManager.writeString(
            this,
            Constants.PREFS_TUTORIAL_COMPLETED,
            "2"
        )

        lnrAnsA.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsB.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsC.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsD.setBackgroundResource(R.drawable.unselected_answer_bg)

        if (intent.getStringExtra("session_id") != null) {
            strSessionId = intent.getStringExtra("session_id")
        }

        if (intent.getStringExtra("final") != null) {
            strFinal = intent.getStringExtra("final")
        }

        if (intent.getStringExtra("saved_answers") != null && intent.getStringExtra("saved_answers") != "") {
            strSavedAnswers = intent.getStringExtra("saved_answers")
            // strAnswer is still empty here, so it simply takes the saved answers and new codes
            // are appended after them.
            strAnswer = strSavedAnswers + strAnswer
        }

        if (intent.getStringExtra("saved_questions") != null && intent.getStringExtra("saved_questions") != "") {
            strSavedQuestion = intent.getStringExtra("saved_questions")
            // The saved ids stay one unsplit element, so they remain ahead of the new ids when the
            // list is joined.
            arrListQuestionsIds.add(strSavedQuestion)
        }

        if (intent.getStringExtra("tutorial_id") != null && intent.getStringExtra("tutorial_id") != "") {
            strTutorialId = intent.getStringExtra("tutorial_id")
        }

        // A value other than "0" resumes at that index, so "3" shows the fourth question first; a
        // missing or "0" value starts at the first question.
        if (intent.getStringExtra("total_questions") != null && intent.getStringExtra("total_questions") !=
            "0"
        ) {
            strSavedTotalQuestions = intent.getStringExtra("total_questions")
            intQuestionPosition = strSavedTotalQuestions.toInt()
        } else {
            intQuestionPosition = 0
        }

        // getQuestions runs only when questions arrive, so the timer receiver is registered only
        // in that case; without them the list stays empty.
        if (intent.hasExtra("questionsData")) {
            arrListQuestions =
                intent.getSerializableExtra("questionsData") as ArrayList<QuestionSetResponseModel.QuestionSetDataModel>
            getQuestions()
        } else {
            arrListQuestions = ArrayList()
        }
        // The intro panel appears only for a fresh start; resuming at index 3 of 10 sets the title
        // to "4 of 10" and shows the questions at once.
        if (intent.hasExtra("sessionInfo") && intent.getSerializableExtra("sessionInfo") != null) {
            sessionInfo = intent.getSerializableExtra("sessionInfo") as CodeResponseModel.SessionArray
            //no any question is selected
            if (intQuestionPosition == 0) {
                linSessionInfo.visibility = View.VISIBLE
                setSessionInfo()
                linQuestionaries.visibility = View.GONE
            } else {
                linSessionInfo.visibility = View.GONE
                linQuestionaries.visibility = View.VISIBLE
                isQuestionaryVisible = true
                txtTitle.text =
                    ((intQuestionPosition + 1).toString() + " of " + arrListQuestions.size)
            }
        }
    }

    /**
     * Shows the session name and description, then splits session_media by file_type into a PDF
     * row and a video row. Items of any other type are left out, and a row with no items is
     * hidden.
     */
    private fun setSessionInfo() {
        txtTitle.text = sessionInfo?.session_name
        txtSessionDescription.text = sessionInfo?.description
        val llmVideos = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvMediaVideos.layoutManager = llmVideos
        val llm = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvMediaPdf.layoutManager = llm

        val arrList =
            ArrayList<CodeResponseModel.SessionMediaListModel>()
        val arrListVideo =
            ArrayList<CodeResponseModel.SessionMediaListModel>()

        if (sessionInfo?.session_media != null && sessionInfo?.session_media!!.size > 0) {
            // The adapters and visibilities are reset on every pass, so the state after the last
            // pass, built from the complete lists, is what remains.
            for (i in sessionInfo?.session_media!!.indices) {
                if (sessionInfo?.session_media!![i].file_type == "PDF") {
                    arrList.add(sessionInfo!!.session_media!![i])
                } else if (sessionInfo?.session_media!![i].file_type == "Video") {
                    arrListVideo.add(sessionInfo!!.session_media!![i])
                }

                if (arrList.isNotEmpty()) {
                    linMediaPdf.visibility = View.VISIBLE
                    val sessionMediaPdfAdapter =
                        SessionMediaPdfAdapter(arrList)
                    rvMediaPdf.adapter = sessionMediaPdfAdapter
                } else {
                    linMediaPdf.visibility = View.GONE
                }

                if (arrListVideo.isNotEmpty()) {
                    linMediaVideos.visibility = View.VISIBLE
                    val sessionMediaAdapter =
                        SessionMediaVideoAdapter(arrListVideo)
                    rvMediaVideos.adapter = sessionMediaAdapter
                } else {
                    linMediaVideos.visibility = View.GONE
                }
            }
        } else {
            linMediaVideos.visibility = View.GONE
            linMediaPdf.visibility = View.GONE
        }
    }

    /**
     * Wires Start, Next, Finish and the four answer rows; the state they change is shared with
     * gotoNextQuestion, onPause and the timer receiver.
     */
    private fun onClickListeners() {
        // Switches from the intro panel to the questions and marks them visible, which from then
        // on lets onPause skip or submit.
        txtStartTest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                linSessionInfo.visibility = View.GONE
                linQuestionaries.visibility = View.VISIBLE
                isQuestionaryVisible = true
                txtTitle.text =
                    ((intQuestionPosition + 1).toString() + " of " + arrListQuestions.size)
            }
        })

        relNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taps with no answer picked do nothing; disabling the button stops a repeated tap
                // from queuing a second move, and showNextBtn enables it again.
                if (strCurrentSelectedAnswer != "0") {
                    relNext.isEnabled = false
                    val animIn: Animation =
                        AnimationUtils.loadAnimation(
                            this@QuestionariesActivity,
                            animationIds[1]
                        )
                    // animationIds[1] is the fade-out.
                    relNext.startAnimation(animIn)
                    // gotoNextQuestion runs 500 ms after the tap, while relNext is still disabled,
                    // or at once if the screen is left before then.
                    pendingNext = Runnable {
                        pendingNext = null
                        gotoNextQuestion()
                    }.also { handler.postDelayed(it, 500) }
                }
            }
        })

        // Submits from the last question: records its id and the picked answer, joins the ids,
        // hands everything to FeedbackActivity, saves progress and stops the timer.
        relFinish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (strCurrentSelectedAnswer != "0") {
                    relNext.visibility = View.GONE
                    relFinish.visibility = View.GONE
                    boolFinishClicked = true
                    arrListQuestionsIds.add(
                        arrListQuestions.get(intQuestionPosition).question_id
                    )
                    if (strAnswer == "") {
                        strAnswer = strCurrentSelectedAnswer
                    } else {
                        strAnswer =
                            strAnswer + "," + strCurrentSelectedAnswer
                    }
                    arrListAllAnswers.add(strAnswer)

                    if (strQuestions == "") {
                        strQuestions =
                            (intQuestionPosition + 1).toString()
                    } else {
                        strQuestions =
                            strQuestions + "," + (intQuestionPosition + 1).toString()
                    }

                    // Joins the ids with commas and no trailing comma: ["11","12"] gives "11,12".
                    for (i in arrListQuestionsIds.indices) {
                        strCommaSepQues.append(arrListQuestionsIds[i])
                        if (i != arrListQuestionsIds.size - 1) {
                            strCommaSepQues.append(",")
                        }
                    }

                    val intent = Intent(
                        this@QuestionariesActivity,
                        FeedbackActivity::class.java
                    )
                    intent.putExtra("allAnswersData", arrListAllAnswers as Serializable)
                    intent.putExtra(
                        "CommaSepAns",
                        strAnswer
                    )
                    intent.putExtra(
                        "CommaSepQuesIds",
                        strCommaSepQues.toString()
                    )
                    intent.putExtra("total_questions", arrListQuestions.size)
                    intent.putExtra("session_id", strSessionId)
                    intent.putExtra("final", strFinal)
                    intent.putExtra("tutorial_id", strTutorialId)
                    startActivity(intent)
                    SharedPreferencesManager.writeString(
                        this@QuestionariesActivity,
                        Constants.PREFS_SESSION_TIMING,
                        strRemainingTime
                    )
                    // The finished question counts, so the saved total is position + 1: finishing
                    // on index 4 of 5 stores "5".
                    SharedPreferencesManager.writeString(
                        this@QuestionariesActivity,
                        Constants.PREFS_SOLVED_QUES_TOTAL,
                        (intQuestionPosition + 1).toString()
                    )
                    SharedPreferencesManager.writeString(
                        this@QuestionariesActivity,
                        Constants.PREFS_SOLVED_ANS,
                        strAnswer
                    )
                    SharedPreferencesManager.writeString(
                        this@QuestionariesActivity,
                        Constants.PREFS_SOLVED_QUES,
                        strCommaSepQues.toString()
                    )
                    val serviceSessionTimer =
                        Intent(
                            applicationContext,
                            SessionTimerService::class.java
                        )
                    stopService(serviceSessionTimer)
                }

            }
        })

        // Each row highlights itself, clears the other three and records its code; showNextBtn
        // runs before the code is set, but it only looks at the position.
        lnrAnsA.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lnrAnsA.setBackgroundResource(R.drawable.selected_answer_bg)
                lnrAnsB.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsC.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsD.setBackgroundResource(R.drawable.unselected_answer_bg)
                showNextBtn()
                strCurrentSelectedAnswer = "1"
            }
        })

        lnrAnsB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lnrAnsA.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsB.setBackgroundResource(R.drawable.selected_answer_bg)
                lnrAnsC.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsD.setBackgroundResource(R.drawable.unselected_answer_bg)
                showNextBtn()
                strCurrentSelectedAnswer = "2"
            }
        })

        lnrAnsC.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lnrAnsA.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsB.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsC.setBackgroundResource(R.drawable.selected_answer_bg)
                lnrAnsD.setBackgroundResource(R.drawable.unselected_answer_bg)
                showNextBtn()
                strCurrentSelectedAnswer = "3"
            }
        })

        lnrAnsD.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lnrAnsA.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsB.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsC.setBackgroundResource(R.drawable.unselected_answer_bg)
                lnrAnsD.setBackgroundResource(R.drawable.selected_answer_bg)
                showNextBtn()
                strCurrentSelectedAnswer = "4"
            }
        })
    }


    /**
     * Shows the question at intQuestionPosition after a move and hides Next until an answer is
     * picked. On the last question Finish is hidden too, and past the end the texts are left as
     * they were.
     */
    private fun nextQuestion() {
        relNext!!.visibility = View.GONE
        if (arrListQuestions.size == intQuestionPosition + 1) {
            relNext!!.visibility = View.GONE
            relFinish!!.visibility = View.GONE
        } else if (arrListQuestions.size < intQuestionPosition + 1) {

        }

        if (intQuestionPosition != arrListQuestions.size) {
            if (intQuestionPosition < arrListQuestions.size) {
                txtQuestion.text = arrListQuestions.get(intQuestionPosition).question_text
                    .trim()
                txtAnswerA!!.text = arrListQuestions.get(intQuestionPosition).answer_1
                    .trim()
                txtAnswerB!!.text = arrListQuestions.get(intQuestionPosition).answer_2
                    .trim()
                txtAnswerC!!.text = arrListQuestions.get(intQuestionPosition).answer_3
                    .trim()
                txtAnswerD!!.text = arrListQuestions.get(intQuestionPosition).answer_4
                    .trim()
            }
        }
    }

    /**
     * Called once from init when questions are present. It registers the countdown receiver, then
     * either shows the question at the resume position or, when that position is at or past the
     * end, submits at once.
     */
    private fun getQuestions() {
        registerReceiver(broadcastReceiver, IntentFilter(SessionTimerService.str_receiver))
        // Coming from init, arrListAllAnswers is still empty here, so this join adds nothing.
        if (!boolFinishClicked && !boolTimerFinished) {
            for (i in arrListAllAnswers.indices) {
                strCommaSepAns.append(arrListAllAnswers[i])
                if (i != arrListAllAnswers.size - 1) {
                    strCommaSepAns.append(",")
                }
            }
        }

        // Only the upper bound matters here; a saved index equal to the size, e.g. 10 of 10, goes
        // to the submit branch.
        if (intQuestionPosition != arrListQuestions.size && intQuestionPosition < arrListQuestions.size) {
            txtQuestion.text = arrListQuestions.get(intQuestionPosition).question_text
                .trim()
            txtAnswerA!!.text = arrListQuestions.get(intQuestionPosition).answer_1
                .trim()
            txtAnswerB!!.text = arrListQuestions.get(intQuestionPosition).answer_2
                .trim()
            txtAnswerC!!.text = arrListQuestions.get(intQuestionPosition).answer_3
                .trim()
            txtAnswerD!!.text = arrListQuestions.get(intQuestionPosition).answer_4
                .trim()
        } else {
            if (!boolFinishClicked && !boolTimerFinished) {
                for (i in arrListQuestionsIds.indices) {
                    strCommaSepQues.append(arrListQuestionsIds[i])
                    if (i != arrListQuestionsIds.size - 1) {
                        strCommaSepQues.append(",")
                    }
                }
            }
            // This submit sends the same extras as Finish but writes no progress to shared
            // preferences.
            val intent =
                Intent(
                    this@QuestionariesActivity,
                    FeedbackActivity::class.java
                )
            intent.putExtra("allAnswersData", arrListAllAnswers as Serializable)
            intent.putExtra("total_questions", arrListQuestions.size)
            intent.putExtra(
                "CommaSepQuesIds",
                strCommaSepQues.toString()
            )
            intent.putExtra("CommaSepAns", strAnswer)
            intent.putExtra("session_id", strSessionId)
            intent.putExtra("final", strFinal)
            intent.putExtra("tutorial_id", strTutorialId)
            startActivity(intent)
            val serviceSessionTimer =
                Intent(applicationContext, SessionTimerService::class.java)
            stopService(serviceSessionTimer)
        }
        // On the last question both buttons start hidden; picking an answer makes showNextBtn
        // reveal Finish.
        if (arrListQuestions.size == intQuestionPosition + 1) {
            relNext!!.visibility = View.GONE
            relFinish!!.visibility = View.GONE
        }
    }

    /**
     * Stopping the service and unregistering here keeps countdown broadcasts from reaching the
     * activity after it is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        val serviceSessionTimer =
            Intent(applicationContext, SessionTimerService::class.java)
        stopService(serviceSessionTimer)
        // getQuestions registered the receiver only when the questions came with the intent.
        if (intent.hasExtra("questionsData")) {
            unregisterReceiver(broadcastReceiver)
        }
        val strSavedValue = SharedPreferencesManager.getString(this, Constants.PREFS_TUTORIAL_COMPLETED, "")
        if (!(strSavedValue == "1")) {
            SharedPreferencesManager.writeString(
                this,
                Constants.PREFS_TUTORIAL_COMPLETED,
                "2"
            )
            // Skipped after Finish, timer expiry or a submit from onPause, since those paths have
            // already written their own progress. The ids are joined afresh, as getQuestions may
            // have joined them already.
            if (!boolFinishClicked && !boolTimerFinished && !isOnPauseCalled) {
                strCommaSepQues.setLength(0)
                for (i in arrListQuestionsIds.indices) {
                    strCommaSepQues.append(arrListQuestionsIds[i])
                    if (i != arrListQuestionsIds.size - 1) {
                        strCommaSepQues.append(",")
                    }
                }
                SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SESSION_TIMING,
                    strRemainingTime
                )
                // The question on screen has no recorded answer, so the saved total is the
                // position itself: leaving at index 2 stores "2".
                SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_QUES_TOTAL,
                    intQuestionPosition.toString()
                )
                SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_ANS,
                    strAnswer
                )
                SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_QUES,
                    strCommaSepQues.toString()
                )
            }
        }
    }

    /**
     * Index 0 is the fade-in used when a button appears, index 1 the fade-out played on a Next
     * tap.
     */
    internal var animationIds = intArrayOf(
        R.anim.fade_in,
        R.anim.fade_out,
    )

    // Back navigation is disabled while the session is running
    override fun onBackPressed() {
    }

    override fun onPause() {
        super.onPause()
        // A Next tapped just before leaving is carried out first, so its answer is kept.
        pendingNext?.let {
            handler.removeCallbacks(it)
            it.run()
        }
        // Leaving the screen skips the current question; on the last one the session is submitted
        if (isQuestionaryVisible) {
            // The pick on the current question is dropped. Away from the last question the
            // position moves on with no id or answer recorded for it, so leaving on question 3 of
            // 10 shows question 4 on return.
            strCurrentSelectedAnswer = "0"
            lnrAnsA!!.setBackgroundResource(R.drawable.unselected_answer_bg)
            lnrAnsB!!.setBackgroundResource(R.drawable.unselected_answer_bg)
            lnrAnsC!!.setBackgroundResource(R.drawable.unselected_answer_bg)
            lnrAnsD!!.setBackgroundResource(R.drawable.unselected_answer_bg)
            if (arrListQuestions.size >= intQuestionPosition + 1) {
                if (intQuestionPosition + 1 < arrListQuestions.size) {
                    intQuestionPosition += 1
                    txtTitle.text =
                        ((intQuestionPosition + 1).toString() + " of " + arrListQuestions.size)
                    nextQuestion()
                } else {
                    // The session is submitted once: not after Finish, timer expiry or an earlier
                    // submit from here.
                    if (!boolFinishClicked && !boolTimerFinished && !isOnPauseCalled) {
                        // The selection was cleared above, so the last question is submitted with
                        // code "0": answers "2,4" become "2,4,0".
                        relNext!!.visibility = View.GONE
                        relFinish!!.visibility = View.GONE
                        arrListQuestionsIds.add(
                            arrListQuestions.get(intQuestionPosition).question_id
                        )
                        if (strAnswer.equals("")) {
                            strAnswer = strCurrentSelectedAnswer
                        } else {
                            strAnswer =
                                "$strAnswer,$strCurrentSelectedAnswer"
                        }
                        arrListAllAnswers.add(strAnswer)

                        if (strQuestions.equals("")) {
                            strQuestions = (intQuestionPosition + 1).toString()
                        } else {
                            strQuestions =
                                "$strQuestions,${intQuestionPosition + 1}"
                        }
                        for (i in arrListQuestionsIds.indices) {
                            strCommaSepQues.append(arrListQuestionsIds[i])
                            if (i != arrListQuestionsIds.size - 1) {
                                strCommaSepQues.append(",")
                            }
                        }
                        // Set before the hand-off so a later onPause or onDestroy does not repeat
                        // the submit or the save.
                        isOnPauseCalled = true
                        val intent = Intent(this, FeedbackActivity::class.java)
                        intent.putExtra("allAnswersData", arrListAllAnswers as Serializable)
                        intent.putExtra(
                            "CommaSepAns", strAnswer
                        )
                        intent.putExtra("CommaSepQuesIds", strCommaSepQues.toString())
                        intent.putExtra("total_questions", arrListQuestions.size)
                        intent.putExtra("session_id", strSessionId)
                        intent.putExtra("final", strFinal)
                        intent.putExtra("tutorial_id", strTutorialId)
                        startActivity(intent)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, strRemainingTime)
                        // The last question counts here: index 9 of 10 stores "10".
                        SharedPreferencesManager.writeString(
                            this, Constants.PREFS_SOLVED_QUES_TOTAL, (intQuestionPosition + 1).toString()
                        )
                        SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_ANS, strAnswer)
                        SharedPreferencesManager.writeString(
                            this, Constants.PREFS_SOLVED_QUES, strCommaSepQues.toString()
                        )
                        val serviceSessionTimer =
                            Intent(applicationContext, SessionTimerService::class.java)
                        stopService(serviceSessionTimer)
                    }
                }
            }
        }
    }

    /**
     * Records the answer to the question on screen and moves on. The question id is added only
     * when another question follows; on the last one Finish is shown instead and Finish adds the
     * id. The answer is appended either way: "2" plus a pick of C becomes "2,3", and that snapshot
     * joins arrListAllAnswers.
     */
    fun gotoNextQuestion() {
        if (intQuestionPosition + 1 < arrListQuestions.size) {
            arrListQuestionsIds.add(
                arrListQuestions.get(intQuestionPosition).question_id
            )


        } else {
            relFinish!!.visibility = View.VISIBLE
            relNext!!.visibility = View.GONE
        }
        if (strAnswer == "") {
            strAnswer = strCurrentSelectedAnswer
        } else {
            strAnswer =
                strAnswer + "," + strCurrentSelectedAnswer
        }
        arrListAllAnswers.add(strAnswer)

        if (strQuestions == "") {
            strQuestions = (intQuestionPosition + 1).toString()
        } else {
            strQuestions =
                strQuestions + "," + (intQuestionPosition + 1).toString()
        }

        // Clears the selection so the next question starts with nothing picked, and Next and
        // Finish ignore taps until one is.
        strCurrentSelectedAnswer = "0"
        lnrAnsA!!.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsB!!.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsC!!.setBackgroundResource(R.drawable.unselected_answer_bg)
        lnrAnsD!!.setBackgroundResource(R.drawable.unselected_answer_bg)
        intQuestionPosition += 1
        // The title is left unchanged once the position has run past the last question.
        if (arrListQuestions.size >= intQuestionPosition + 1) {
            txtTitle.text =
                ((intQuestionPosition + 1).toString() + " of " + arrListQuestions.size)
        }
        nextQuestion()

    }

    /**
     * Picks the button an answer reveals. The last question gets Finish with a fade-in, and past
     * the end Finish appears with no animation; any other question gets Next.
     */
    private fun showNextBtn() {
        if (arrListQuestions.size == intQuestionPosition + 1) {
            val animIn: Animation =
                AnimationUtils.loadAnimation(
                    this@QuestionariesActivity,
                    animationIds[0]
                )
            relFinish.startAnimation(animIn)
            relNext.visibility = View.GONE
            relFinish.visibility = View.VISIBLE
        } else if (arrListQuestions.size < intQuestionPosition + 1) {
            relNext.visibility = View.GONE
            relFinish.visibility = View.VISIBLE
        } else {
            // Next is faded in and re-enabled only when hidden, so changing the pick on the same
            // question does not replay the animation; nextQuestion hides it after each move.
            if (relNext!!.visibility == View.GONE) {
                relNext.isEnabled = true
                val animIn: Animation =
                    AnimationUtils.loadAnimation(
                        this@QuestionariesActivity,
                        animationIds[0]
                    )
                relNext.startAnimation(animIn)
                relNext.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Receives countdown broadcasts from SessionTimerService while registered; each carries the
     * remaining time in the "time" extra.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            strRemainingTime = intent.getStringExtra("time")
            // The value "1" is taken as the end of the session: the timer stops and the session is
            // submitted with whatever has been answered.
            if (strRemainingTime == "1") {
                boolTimerFinished = true
                txtTimer.text = ""
                SharedPreferencesManager.writeString(this@QuestionariesActivity, Constants.PREFS_SESSION_OVER, "yes")
                val serviceSessionTimer =
                    Intent(applicationContext, SessionTimerService::class.java)
                stopService(serviceSessionTimer)
                for (i in arrListAllAnswers.indices) {
                    strCommaSepAns.append(arrListAllAnswers[i])
                    if (i != arrListAllAnswers.size - 1) {
                        strCommaSepAns.append(",")
                    }
                }
                // boolTimerFinished was just set, so this holds unless Finish was already tapped,
                // in which case the ids were joined then.
                if (!boolFinishClicked && boolTimerFinished) {
                    for (i in arrListQuestionsIds.indices) {
                        strCommaSepQues.append(arrListQuestionsIds[i])
                        if (i != arrListQuestionsIds.size - 1) {
                            strCommaSepQues.append(",")
                        }
                    }
                }
                val intent =
                    Intent(this@QuestionariesActivity, FeedbackActivity::class.java)
                intent.putExtra("allAnswersData", arrListAllAnswers as Serializable)
                intent.putExtra("total_questions", arrListQuestions.size)
                intent.putExtra(
                    "CommaSepQuesIds",
                    strCommaSepQues.toString()
                )
                intent.putExtra("CommaSepAns", strAnswer)
                intent.putExtra("session_id", strSessionId)
                intent.putExtra("final", strFinal)
                intent.putExtra("tutorial_id", strTutorialId)
                startActivity(intent)
                SharedPreferencesManager.writeString(
                    this@QuestionariesActivity,
                    Constants.PREFS_SESSION_TIMING,
                    strRemainingTime
                )
                // The question on screen has no recorded answer, so expiry on index 6 stores "6".
                SharedPreferencesManager.writeString(
                    this@QuestionariesActivity,
                    Constants.PREFS_SOLVED_QUES_TOTAL,
                    intQuestionPosition.toString()
                )
                SharedPreferencesManager.writeString(
                    this@QuestionariesActivity,
                    Constants.PREFS_SOLVED_ANS,
                    strAnswer
                )
                SharedPreferencesManager.writeString(
                    this@QuestionariesActivity,
                    Constants.PREFS_SOLVED_QUES,
                    strCommaSepQues.toString()
                )
            } else {
                // Any other value is shown as the countdown text.
                txtTimer.text = strRemainingTime
            }
        }
    }

}
