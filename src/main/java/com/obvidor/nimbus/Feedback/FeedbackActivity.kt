/*
 * Shows the feedback step after a session: it fetches the session's feedback questions, lets the
 * user pick one of up to four options per question and write a comment, then posts everything
 * together with the session's earlier answers. init fills the string fields from the intent or
 * preferences and starts the fetch. The server reply picks one of three submit modes: list mode,
 * where the adapter's bind installs the submit handler; empty-list mode, which goes through
 * validation; and comment-only mode, which posts directly. Each mode ends in postFeedback, which
 * reads the shared fields and StringBuilders and then opens the results or home screen depending
 * on the "final" extra.
 */
package com.obvidor.nimbus.Feedback

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.obvidor.nimbus.Feedback.Model.FeedbackQuesDataModel
import com.obvidor.nimbus.Feedback.Model.PostFeedbackRequestModel
import com.obvidor.nimbus.Feedback.Model.FeedbackQuesRequestModel
import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Result.ResultActivity
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.ConnectionDetector
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity() {

    // Set only when a status 200 reply carries at least one question; it stays null in the other
    // modes.
    private var feedbackAdapter: FeedbackAdapter? = null

    // Replaced by a new dialog on each showProgress call, so dismissProgress closes the most
    // recently shown one.
    var progressDialog: ProgressDialog? = null

    // Read from the "total_questions" extra with a default of 0, and passed unchanged to the next
    // screen.
    var totalQues = 0
    // Comma-separated answers from the session, sent with the feedback; init takes them from the
    // intent or falls back to preferences.
    var strAns = ""
    var strQuesIds = ""
    // Stays "" when the intent has no "session_id"; used both to fetch the questions and to post.
    var strSessionId = ""
    var strTutorialId = ""
    var strFeedbackAnswers = ""

    // Created in init before any request is made; it holds both network subscriptions so onDestroy
    // can cancel them.
    private var mCompositeDisposable: CompositeDisposable? = null

    var appController: AppController? = null
    private var cd: ConnectionDetector? = null
    private var typeNormal: Typeface? = null
    private var typeBold: Typeface? = null
    var strStudentId = ""
    // The "final" extra; "1" leads to the results screen, and the value is also appended to the
    // post URL as the final query parameter.
    var strFinal = ""
    var arrFeedbackAns = ArrayList<String>()
    // Filled only by the list-mode submit handler and left empty in the other two modes, so
    // postFeedback then sends empty feedback lists.
    var strCommaSepAnsFeedback = StringBuilder()
    var strCommaSepQuesFeedback = StringBuilder()
    private var lastCheckedRadioGroup: RadioGroup? = null
    var strComment: String? = ""

    // init runs before setTypeface, so the fetch may already be under way when the fonts are
    // applied.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        init()
        setTypeface()
    }

    private fun init() {
        txtTitle.text = resources.getString(R.string.feedback)
        imgView.visibility = View.GONE
        mCompositeDisposable = CompositeDisposable()
        cd = ConnectionDetector(this)
        // Marks the tutorial as completed each time this screen opens.
        SharedPreferencesManager.writeString(this, Constants.PREFS_TUTORIAL_COMPLETED, "1")
        strStudentId = SharedPreferencesManager.getString(this, Constants.PREFS_STUDENT_ID, "")
        totalQues = intent.getIntExtra("total_questions", 0)
        strFinal = intent.getStringExtra("final")
        strTutorialId = SharedPreferencesManager.getString(this, Constants.PREFS_TUTORIALID, "")
        // An empty "CommaSepAns" extra falls back to the answers saved earlier, for example when
        // the screen is reopened without extras.
        if (intent.getStringExtra("CommaSepAns").equals("")) {
            strAns = SharedPreferencesManager.getString(this, Constants.PREFS_SOLVED_ANS, "")
        } else {
            strAns = intent.getStringExtra("CommaSepAns")
        }
        // Unlike the answers, the question ids also fall back to preferences when the extra is
        // missing altogether.
        if (intent.getStringExtra("CommaSepQuesIds") == null || intent.getStringExtra("CommaSepQuesIds").equals("")) {
            strQuesIds = SharedPreferencesManager.getString(this, Constants.PREFS_SOLVED_QUES, "")
        } else {
            strQuesIds = intent.getStringExtra("CommaSepQuesIds")
        }
        // Writing both values back means a later open with empty extras recovers the same values;
        // only the non-final success path in postFeedback clears them.
        SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_ANS, strAns)
        SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES, strQuesIds)
        if (intent.getStringExtra("session_id") != null) {
            strSessionId = intent.getStringExtra("session_id")
        }
        // Without a connection only a snackbar is shown; nothing retries the fetch, and lnrMain
        // keeps its visibility from the layout.
        if (cd!!.isConnectingToInternet)
            getFeedbackQuestions()
        else
            Global.showSnackbar(relMain, resources.getString(R.string.noInternet), this@FeedbackActivity)

        // Runs on every layout pass. If the root view is 1920 px tall and relMain is 1200 px, the
        // gap is 720, which is more than 100, so the bottom bar is hidden while the keyboard is
        // up. Both branches turn off nested scrolling.
        relMain.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (relMain.rootView.height - relMain.height > 100) {
                            // if more than 100 pixels, its probably a keyboard...
                            lnrBottom.visibility = View.GONE
                            rcyFeedback.isNestedScrollingEnabled = false

                        } else {
                            lnrBottom.visibility = View.VISIBLE
                            rcyFeedback.isNestedScrollingEnabled = false
                        }
                    }
                })
    }

    //set typeface
    private fun setTypeface() {
        // The application context is cast to AppController to get the shared fonts; the list rows
        // get their fonts separately in bind.
        appController = applicationContext as AppController
        typeNormal = appController!!.getNormalFont()
        typeBold = appController!!.getBoldFont()
        txtTitle.typeface = typeBold
        txtFeedbackNote.typeface = typeNormal
        edtFeedback.typeface = typeNormal
        btnSubmit.typeface = typeBold
    }

    // Posts the session id to the feedback-questions endpoint. The work runs on an io thread and
    // the result is handled on the main thread, so the callbacks can touch views. Each of the
    // callback's branches dismisses the progress dialog that was opened here.
    private fun getFeedbackQuestions() {
        showProgress()
        val requestInterface = RequestInterface.create()
        val userModel = FeedbackQuesRequestModel(strSessionId)
        if (mCompositeDisposable != null) {
            mCompositeDisposable?.add(
                    requestInterface.feedbackQuestions(Global.DOMAIN + "feedback-questions", userModel)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    { result ->
                                        if (result.status == 200) {
                                            // List mode: this branch sets no submit listener,
                                            // because each row's bind installs it on btnSubmit.
                                            if (result.data.size != 0) {
                                                lnrMain.visibility = View.VISIBLE
                                                // A grid with a single column acts as a vertical
                                                // list.
                                                val layoutManager = GridLayoutManager(this, 1)
                                                rcyFeedback!!.layoutManager = layoutManager
                                                dismissProgress()
                                                // The listener given here has an empty body; the
                                                // rows' submit handler calls it before its own
                                                // checks.
                                                feedbackAdapter = FeedbackAdapter(result.data as ArrayList<FeedbackQuesDataModel>, object : BtnClickListener {
                                                    override fun onBtnClick(position: Int) {

                                                    }
                                                })
                                                rcyFeedback!!.adapter = feedbackAdapter

                                            } else {
                                                // Empty-list mode: submit goes through validation,
                                                // and since the builders are empty its "null" check
                                                // passes, so the post carries only the comment and
                                                // the session data.
                                                rcyFeedback.visibility = View.VISIBLE
                                                // No questions: only the comment is asked for.
                                                dismissProgress()
                                                lnrMain.visibility = View.VISIBLE
                                                btnSubmit.setOnClickListener { validation() }
                                            }
                                        } else {
                                            // A non-200 reply with no items, or whose first item
                                            // has no question text, means only a comment is
                                            // wanted. Submit then needs just a non-empty
                                            // edtFeedback and posts with the feedback id and
                                            // answer builders still empty.
                                            if (result.data.firstOrNull()?.question_text==null) {
                                                dismissProgress()
                                                lnrMain.visibility = View.VISIBLE
                                                btnSubmit.setOnClickListener(object : View.OnClickListener {
                                                    override fun onClick(it: View?) {
                                                        if (edtFeedback.text.toString().length == 0) {
                                                            Global.showSnackbar(lnrMain, resources.getString(R.string.comment), this@FeedbackActivity)
                                                        } else {
                                                            postFeedback()
                                                        }
                                                    }
                                                })

                                            } else {
                                                // A non-200 reply with question text shows the
                                                // server message, and this branch installs no submit
                                                // listener.
                                                Global.showSnackbar(lnrMain, result.message, this@FeedbackActivity)
                                                lnrMain.visibility = View.VISIBLE
                                                dismissProgress()
                                            }
                                        }
                                    },
                                    { error ->
                                        dismissProgress()
                                        // lnrMain is made visible even on failure, so the screen
                                        // is not left blank behind the snackbar.
                                        lnrMain.visibility = View.VISIBLE
                                        Global.showSnackbar(lnrMain, getString(R.string.pls_try_again), this@FeedbackActivity)
                                    })
            )
        }
    }

    // clear disposes pending requests so their callbacks cannot run on a destroyed screen.
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable?.clear()
    }

    // super is never called, so Back never leaves this screen; only a successful post moves on,
    // through finish.
    override fun onBackPressed() {
        Global.showSnackbar(lnrMain, resources.getString(R.string.pls_submit_feedback), this@FeedbackActivity)
    }


    // The spinner cannot be cancelled, so the user is blocked until a request callback dismisses
    // it.
    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

    }

    fun dismissProgress() {
        if (progressDialog!! != null) {
            progressDialog!!.dismiss()
        }
    }


    // Inner class, so its rows can reach the activity's submit button, comment field and builders.
    // It keeps each chosen option in the server's data items, which the submit handler later
    // reads.
    inner class FeedbackAdapter(private val arrListFeedback: ArrayList<FeedbackQuesDataModel>, val listener: BtnClickListener) : RecyclerView.Adapter<FeedbackAdapter.ViewHolder>() {
        var mClickListener: BtnClickListener? = null

        /**
         * Every row stores the same listener, the one the adapter was built with.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(arrListFeedback, position)
            mClickListener = listener

        }

        override fun getItemCount(): Int {
            return arrListFeedback.size
        }

        /**
         * The row is inflated with attachToRoot false, because RecyclerView attaches the view
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.lv_item_feedback, parent, false)
            return ViewHolder(view, parent.context)
        }

        inner class ViewHolder(view: View, private val activity: Context) : RecyclerView.ViewHolder(view) {
            private lateinit var progressDialog: ProgressDialog
            /**
             * Rows are recycled, so every bind resets the text, fonts, visibility and listeners;
             * otherwise a reused row would keep another question's state.
             */
            fun bind(arrListFeedback: ArrayList<FeedbackQuesDataModel>, position: Int) {
                val a = arrListFeedback[position]
                itemView.findViewById<TextView>(R.id.txtQuestion1).text = a.question_text
                itemView.findViewById<TextView>(R.id.txtQ1).typeface = AppController.getInstance().getBoldFont()
                itemView.findViewById<TextView>(R.id.txtQuestion1).typeface = AppController.getInstance().getNormalFont()
                itemView.findViewById<TextView>(R.id.txtAns1).typeface = AppController.getInstance().getNormalFont()
                itemView.findViewById<TextView>(R.id.txtAns2).typeface = AppController.getInstance().getNormalFont()
                itemView.findViewById<TextView>(R.id.txtAns3).typeface = AppController.getInstance().getNormalFont()
                itemView.findViewById<TextView>(R.id.txtAns4).typeface = AppController.getInstance().getNormalFont()
                // Numbers questions from 1: position 0 gives "Q 1.", position 2 gives "Q 3.".
                itemView.findViewById<TextView>(R.id.txtQ1).text = "Q " + (position + 1).toString() + "."
                // The divider is hidden only under the last row.
                if (position != arrListFeedback.size - 1) {
                    itemView.findViewById<LinearLayout>(R.id.lnrDivItem).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.lnrDivItem).visibility = View.GONE
                }
                // An option with empty text is hidden, so it cannot be clicked and its number is
                // never stored.
                if (!a.answer_1.equals("")) {
                    itemView.findViewById<TextView>(R.id.txtAns1).text = Global.checkIfNull(a.answer_1.trim())
                    itemView.findViewById<LinearLayout>(R.id.lnrAns1).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.lnrAns1).visibility = View.GONE
                }
                if (!a.answer_2.equals("")) {
                    itemView.findViewById<TextView>(R.id.txtAns2).text = Global.checkIfNull(a.answer_2.trim())
                    itemView.findViewById<LinearLayout>(R.id.lnrAns2).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.lnrAns2).visibility = View.GONE
                }

                if (!a.answer_3.equals("")) {
                    itemView.findViewById<TextView>(R.id.txtAns3).text = Global.checkIfNull(a.answer_3.trim())
                    itemView.findViewById<LinearLayout>(R.id.lnrAns3).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.lnrAns3).visibility = View.GONE
                }

                if (!a.answer_4.equals("")) {
                    itemView.findViewById<TextView>(R.id.txtAns4).text = Global.checkIfNull(a.answer_4.trim())
                    itemView.findViewById<LinearLayout>(R.id.lnrAns4).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.lnrAns4).visibility = View.GONE
                }

                // Each option stores "1" to "4" in the item's markedAnswer and swaps the four
                // radio images by hand. The choice lives in the data item, not in the view, so the
                // submit check reads it from arrListFeedback, and a bound row shows the item's own.
                listOf(R.id.radioOption1, R.id.radioOption2, R.id.radioOption3, R.id.radioOption4).forEachIndexed { i, radio ->
                    itemView.findViewById<ImageView>(radio).setImageResource(if (a.markedAnswer == "${i + 1}") R.drawable.ic_radio_checked else R.drawable.ic_radio_unchecked)
                }
                // The listener captures the item a of this bind; rebinding a recycled row replaces
                // it, so clicks always update the item currently shown.
                itemView.findViewById<LinearLayout>(R.id.lnrAns1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        itemView.findViewById<ImageView>(R.id.radioOption1).setImageResource(R.drawable.ic_radio_checked)
                        a.markedAnswer = "1"
                        itemView.findViewById<ImageView>(R.id.radioOption2).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption3).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption4).setImageResource(R.drawable.ic_radio_unchecked)
                    }
                })
                itemView.findViewById<LinearLayout>(R.id.lnrAns2).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        itemView.findViewById<ImageView>(R.id.radioOption2).setImageResource(R.drawable.ic_radio_checked)
                        a.markedAnswer = "2"
                        itemView.findViewById<ImageView>(R.id.radioOption1).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption3).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption4).setImageResource(R.drawable.ic_radio_unchecked)
                    }
                })
                itemView.findViewById<LinearLayout>(R.id.lnrAns3).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        itemView.findViewById<ImageView>(R.id.radioOption3).setImageResource(R.drawable.ic_radio_checked)
                        a.markedAnswer = "3"
                        itemView.findViewById<ImageView>(R.id.radioOption2).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption1).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption4).setImageResource(R.drawable.ic_radio_unchecked)
                    }
                })
                itemView.findViewById<LinearLayout>(R.id.lnrAns4).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        itemView.findViewById<ImageView>(R.id.radioOption4).setImageResource(R.drawable.ic_radio_checked)
                        a.markedAnswer = "4"
                        itemView.findViewById<ImageView>(R.id.radioOption2).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption3).setImageResource(R.drawable.ic_radio_unchecked)
                        itemView.findViewById<ImageView>(R.id.radioOption1).setImageResource(R.drawable.ic_radio_unchecked)
                    }
                })

                // btnSubmit is the activity's button, and each bind replaces its listener, so the
                // one from the most recently bound row is active. Because it checks the whole
                // list, the row it came from only affects the position passed to the listener.
                btnSubmit.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (mClickListener != null) {
                            mClickListener?.onBtnClick(position)
                        }
                        mClickListener!!.onBtnClick(position)

                        // The flag turns true as soon as any item has no answer. Answers [2, null,
                        // 4] give true and the snackbar below; an empty list gives false.
                        var boolIsMarked = false
                        for (i in 0 until arrListFeedback.size) {
                            if (arrListFeedback[i].markedAnswer == null) {
                                boolIsMarked = true
                                break
                            } else
                                boolIsMarked = false
                        }

                        // Answers are checked before the comment, so a user with both missing sees
                        // only the answer prompt.
                        if (boolIsMarked) {
                            Global.showSnackbar(lnrMain, resources.getString(R.string.ans_all_ques), this@FeedbackActivity)
                        } else if (edtFeedback.text.toString().length == 0) {
                            Global.showSnackbar(lnrMain, resources.getString(R.string.comment), this@FeedbackActivity)
                        } else {
                            // The answers are joined in list order with no trailing comma. For
                            // example, answers 2, 1 and 4 give "2,1,4". Both builders start empty
                            // on each submit, so a retry after a failed post sends the same lists.
                            strCommaSepAnsFeedback.setLength(0)
                            strCommaSepQuesFeedback.setLength(0)
                            for (i in 0 until arrListFeedback.size) {
                                strCommaSepAnsFeedback.append(arrListFeedback[i].markedAnswer)
                                if (i != arrListFeedback.size - 1) {
                                    strCommaSepAnsFeedback.append(",")
                                }
                            }

                            // Ids are joined in the same list order as the answers, so the nth
                            // answer pairs with the nth id; ids 7 and 9 give "7,9".
                            for (i in 0 until arrListFeedback.size) {
                                strCommaSepQuesFeedback.append(arrListFeedback[i].feedback_question_id)
                                if (i != arrListFeedback.size - 1) {
                                    strCommaSepQuesFeedback.append(",")
                                }
                            }

                            // Among the three submit paths, only this one checks the connection
                            // before posting.
                            if (cd!!.isConnectingToInternet)
                                postFeedback()
                            else
                                Global.showSnackbar(relMain, resources.getString(R.string.noInternet), this@FeedbackActivity)

                        }

                    }
                })
            }

            //show progress dialog
            private fun showProgress() {
                progressDialog = ProgressDialog(activity)
                progressDialog.max = 100
                progressDialog.setMessage(activity.getString(R.string.loading))
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog.progress
                progressDialog.setCancelable(false)
                progressDialog.show()
            }

            //dismiss progress dialog
            private fun dismissProgress() {
                if (progressDialog != null) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    // Used only in empty-list mode. The comment must be non-empty; the "null" check looks for the
    // text a StringBuilder writes when a null value is appended to it.
    private fun validation() {
        strComment = edtFeedback.text.toString()

        if (strComment!!.length == 0) {
            Global.showSnackbar(lnrMain, resources.getString(R.string.comment), this@FeedbackActivity)
        } else {
            if (strCommaSepAnsFeedback.toString().contains("null")) {
                Global.showSnackbar(lnrMain, resources.getString(R.string.ans_all_ques), this@FeedbackActivity)
            } else {
                postFeedback()
            }
        }
    }

    // Sends the feedback ids and answers, the session's question ids and answers, the session,
    // student and tutorial ids, and the comment. The final flag goes in the URL.
    fun postFeedback() {
        strComment = edtFeedback.text.toString()
        showProgress()
        val requestInterface = RequestInterface.create()
        val feedbackModel = PostFeedbackRequestModel(strCommaSepQuesFeedback.toString(), strCommaSepAnsFeedback.toString(), strQuesIds, strAns, strSessionId, strStudentId, strTutorialId, strComment!!)
        if (mCompositeDisposable != null) {
            mCompositeDisposable?.add(
                    requestInterface.postFeedback(Global.DOMAIN + "session-feedback?final=" + strFinal, feedbackModel)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    { result ->
                                        if (result.status == 200) {
                                            dismissProgress()

                                            // A final submit opens the results and keeps the saved
                                            // session values; otherwise four saved session values
                                            // are cleared before returning home.
                                            if (strFinal.equals("1")){
                                                val intent = Intent(this@FeedbackActivity, ResultActivity::class.java)
                                                intent.putExtra("result",result.data as Serializable)
                                                intent.putExtra("total_questions", totalQues)
                                                startActivity(intent)
                                                // finish takes this screen off the back stack, so
                                                // Back from the next screen does not return here.
                                                finish()
                                            }else{
                                                SharedPreferencesManager.writeString(this@FeedbackActivity,Constants.PREFS_SESSION_TIMING,"")
                                                SharedPreferencesManager.writeString(this@FeedbackActivity,Constants.PREFS_SOLVED_QUES_TOTAL,"")
                                                SharedPreferencesManager.writeString(this@FeedbackActivity,Constants.PREFS_SOLVED_ANS,"")
                                                SharedPreferencesManager.writeString(this@FeedbackActivity,Constants.PREFS_SOLVED_QUES,"")

                                                val intent = Intent(this@FeedbackActivity, HomePageActivity::class.java)
                                                intent.putExtra("result",result.data as Serializable)
                                                intent.putExtra("total_questions", totalQues)
                                                startActivity(intent)
                                                finish()
                                            }

                                        } else {
                                            // On a non-200 reply the builders and fields are kept,
                                            // so pressing submit again sends the same data.
                                            Global.showSnackbar(lnrMain, result.message, this@FeedbackActivity)
                                            dismissProgress()
                                        }
                                    },
                                    { error ->
                                        dismissProgress()
                                        // A network error leaves the state unchanged, so the user
                                        // can simply submit again.
                                        Global.showSnackbar(lnrMain, getString(R.string.pls_try_again), this@FeedbackActivity)
                                    })
            )
        }
    }

}
