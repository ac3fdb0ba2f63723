/*
 * Shows one tutorial's sessions in a two-column grid and offers profile editing and logout. The
 * sessions come from one of two sources: a CodeResponseModel.Data passed in the intent when
 * from_code is "1", or a session-code request sent with the stored code and student id, whose
 * reply arrives on the main thread. Both paths set each session's submitted state from the
 * completion flags, hand the list to SessionDataAdapter and highlight the tutorial name inside the
 * note text. The RxJava subscriptions held here and in the adapter are cleared in onDestroy, and
 * the reply handler relies on settypeface having set appController.
 */
package com.obvidor.nimbus.Home

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obvidor.nimbus.EditProfile.EditProfileActivity
import com.obvidor.nimbus.Home.Adapter.SessionDataAdapter
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeRequestModel
import com.obvidor.nimbus.TutorialCode.Model.CodeResponseModel
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.ConnectionDetector
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.CustomTypefaceSpan
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home_page.*

class HomePageActivity : AppCompatActivity() {
    // Kept so onDestroy can clear the adapter's own disposables; stays null when the session list
    // is null or empty or was never loaded.
    private var sessionDataAdapter: SessionDataAdapter? = null
    // Time in milliseconds of the last back press that only showed the exit hint; it starts at 0,
    // so the first press never exits.
    private var back_pressed: Long = 0
    private var cd: ConnectionDetector? = null
    private var typebold: Typeface? = null
    private var typeNormal: Typeface? = null
    // Holds the session-code request so onDestroy can dispose it and stop a late reply from
    // touching views of a destroyed activity.
    private var mCompositeDisposable: CompositeDisposable? = null
    // Recreated on every showProgress call; dismissProgress assumes it is non-null.
    var progressDialog: ProgressDialog? = null
    private var globalClass: Global? = null
    // Sent as the code in the session-code request body; filled in init before any request is
    // made.
    var strSessionCode = ""
    // Set only on the from_code path, from the serialized sessions extra.
    private var codeResponseModel: CodeResponseModel.Data? = null
    var appController: AppController? = null
    // Read from preferences only on the network path, just before the request is sent.
    var strStudentId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_page)

        // init may start the request here, and settypeface follows in the same onCreate call,
        // before any reply can be delivered through the main thread queue.
        init()
        settypeface()
    }

    private fun settypeface() {
        // The cast throws ClassCastException unless the application object is an AppController.
        appController = applicationContext as AppController
        typeNormal = appController!!.normalFont
        typebold = appController!!.boldFont
        txtTitle.setTypeface(typebold)
        txtSessionNote.setTypeface(typeNormal)
    }

    private fun init() {
        mCompositeDisposable = CompositeDisposable()
        cd = ConnectionDetector(this@HomePageActivity)
        imgView.visibility = View.GONE
        rcySessions.isNestedScrollingEnabled = false
        globalClass = Global(this@HomePageActivity)
        // An explicit extra wins. Otherwise the code saved under "Morgan" is used, which logout
        // blanks to "".
        strSessionCode = if (intent.getStringExtra("session_code") != null) {
            intent.getStringExtra("session_code")
        } else {
            SharedPreferencesManager.getString(this@HomePageActivity, Constants.PREFS_SESSION_CODE, "")
        }

        // from_code equal to "1" means the caller already holds the session data and passes it as
        // the sessions extra, so no request is made; any other value, or no extra at all, takes
        // the network path.
        if (intent.hasExtra("from_code") && intent.getStringExtra("from_code") == "1") {
            // If from_code is "1" but sessions is missing, nothing is loaded and no request is
            // sent, so the screen stays empty.
            if (intent.getSerializableExtra("sessions") != null) {
                codeResponseModel = intent.getSerializableExtra("sessions") as CodeResponseModel.Data
                lnrMain.visibility = View.VISIBLE
                // Persists the tutorial id and name under their preference keys before the list is
                // built.
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_TUTORIALID, codeResponseModel!!.tutorial_id)
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_TUTORIAL_NAME, codeResponseModel!!.tutorial_name)
                // Derive each session's submitted state from its own completion and its neighbours'
                for (i in codeResponseModel!!.session_array.indices) {
                    // Net effect of the checks in this loop: a completed session ends as "0", an
                    // incomplete one as "1" if the session before it is completed and "2"
                    // otherwise. Flags 1,1,0,0 become 0,0,1,2; flags 0,1,0 become 2,0,1. Any flag
                    // other than "0" counts as completed.
                    if (codeResponseModel!!.session_array.size != i) {
                        if (codeResponseModel!!.session_array[i].is_completed() == "0") {
                            codeResponseModel!!.session_array[i].setStrSubmitted("2")
                        } else {
                            codeResponseModel!!.session_array[i].setStrSubmitted("0")
                        }
                    } else {
                        codeResponseModel!!.session_array[i].setStrSubmitted("0")
                    }
                    if (codeResponseModel!!.session_array.size != i) {
                        // The i + 1 bound keeps the lookahead inside the list when i is the last
                        // index.
                        if (codeResponseModel!!.session_array.size != i + 1 && codeResponseModel!!.session_array[i].is_completed() == "1" && codeResponseModel!!.session_array[i + 1].is_completed() == "0") {
                            codeResponseModel!!.session_array[i].setStrSubmitted("0")
                            continue
                        }
                    }
                    // i != 0 keeps the look-back at i - 1 inside the list, so an incomplete first
                    // session stays "2".
                    if (i != 0) {
                        if (codeResponseModel!!.session_array.size != i) {
                            if (codeResponseModel!!.session_array[i].is_completed() == "0" && codeResponseModel!!.session_array[i - 1].is_completed() == "1") {
                                codeResponseModel!!.session_array[i].setStrSubmitted("1")
                            }
                        }
                    }
                }
                val mLayoutManager = GridLayoutManager(this, 2)
                rcySessions!!.layoutManager = mLayoutManager
                // With a null or empty list no adapter is created and the grid shows nothing.
                if (codeResponseModel!!.session_array != null && !codeResponseModel!!.session_array.isEmpty()) {
                    sessionDataAdapter = SessionDataAdapter(codeResponseModel!!.session_array, lnrMain, codeResponseModel!!.tutorial_id)
                    rcySessions!!.adapter = sessionDataAdapter
                }
                val strNote = SpannableString(String.format(resources.getString(R.string.homepage_note), codeResponseModel!!.tutorial_name))
                val redColor = resources.getColor(R.color.primary_text_color)
                val redForegroundColorSpan = ForegroundColorSpan(redColor)
                // The highlight covers tutorial_name.length characters starting at offset 12 of
                // the formatted note, so it lands on the name only when the homepage_note template
                // places its argument at character 12; for a 6-letter name the span runs from 12
                // to 18. setSpan throws IndexOutOfBoundsException if that end lies past the note's
                // length.
                strNote.setSpan(
                    redForegroundColorSpan,
                    12,
                    codeResponseModel!!.tutorial_name.length + 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                txtSessionNote.setText(strNote)
            }
        } else {
            // Empty when no student id is stored; the request is still sent with that value.
            strStudentId = SharedPreferencesManager.getString(this@HomePageActivity, Constants.PREFS_STUDENT_ID, "")
            // Without connectivity only a snackbar is shown, and nothing here retries the request
            // later.
            if (cd!!.isConnectingToInternet) {
                // Reading the result property runs its getter, and that getter is what sends the
                // request; the Unit value is discarded.
                result
            } else {
                Global.showSnackbar(
                    lnrMain,
                    resources.getString(R.string.noInternet),
                    this@HomePageActivity
                )
            }
        }
        txtTitle.text = resources.getString(R.string.tutorials)
        imgLogout.visibility = View.VISIBLE
        imgUserProfile.setOnClickListener {
            val intent = Intent(this@HomePageActivity, EditProfileActivity::class.java)
            startActivity(intent)
        }
        imgLogout.setOnClickListener {
            // The dialog reuses a shared layout: the views this prompt does not need are hidden
            // below, and the two buttons are relabeled yes and no.
            val dialogView =
                LayoutInflater.from(this@HomePageActivity).inflate(R.layout.custom_alert_dialog, null)
            /* AlertDialogBuilder*/
            val dialogBuilder = AlertDialog.Builder(this@HomePageActivity).setView(dialogView)
            /* show dialog*/
            val dialog = dialogBuilder.show()

            // These lookups come after show() because the dialog's content views exist only once
            // it has been shown.
            dialog.findViewById<TextView>(R.id.txtAlertMsg).text = resources.getString(R.string.logout_text)
            dialog.findViewById<TextView>(R.id.txtAlertTitle).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility = View.GONE
            dialog.findViewById<LinearLayout>(R.id.lnrDivAlert).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.txtAlertMsg).typeface =
                AppController.getInstance().normalFont
            dialog.findViewById<Button>(R.id.btnCancel).typeface =
                AppController.getInstance().boldFont
            dialog.findViewById<Button>(R.id.btnProceed).typeface =
                AppController.getInstance().boldFont
            dialog.findViewById<Button>(R.id.btnProceed).text = resources.getString(R.string.yes)
            dialog.findViewById<Button>(R.id.btnCancel).text = resources.getString(R.string.no)
            dialog.findViewById<Button>(R.id.btnProceed).setOnClickListener {
                dialog.dismiss()
                // Logout marks the user as logged out and blanks each stored profile, progress and
                // session value below, so none of the previous user's data stays under these keys.
                SharedPreferencesManager.writeBoolean(
                    this@HomePageActivity,
                    Constants.PREFS_IS_USER_LOGGED_IN,
                    false
                )
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_STUDENT_ID, "")
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_NAME,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_PHONE,
                    ""
                )
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_EMAIL_ID, "")
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_ADDRESS, "")
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SESSION_TIMING,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SOLVED_QUES_TOTAL,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SOLVED_ANS,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SOLVED_QUES,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_PASSPORT_NO,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_PASSPORT_ISSUED_PLACE,
                    ""
                )
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_CDC_NO, "")
                SharedPreferencesManager.writeString(this@HomePageActivity, Constants.PREFS_CDC_ISSUED_PLACE, "")
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_POSITION_APPLIED,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_DEPT_TYPE,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_INDOS_NO,
                    ""
                )
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SESSION_OVER,
                    ""
                )
                // Clearing "Morgan" means a later start without a session_code extra has no code
                // to send.
                SharedPreferencesManager.writeString(
                    this@HomePageActivity,
                    Constants.PREFS_SESSION_CODE,
                    ""
                )
                val intent = Intent(
                    this@HomePageActivity,
                    LoginActivity::class.java
                )
                // CLEAR_TASK together with NEW_TASK removes this activity and everything under it
                // from the task, leaving LoginActivity as the only screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }

            dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    public override fun onBackPressed() {
        // A second press within 2000 ms of the hint exits. With the hint shown at t=10000, a press
        // at 11500 exits, while a press at 12100 shows the hint again and restarts the window.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            finish()
        } else {
            Global.showBlackSnackbar(lnrMain, resources.getString(R.string.press_back_once_again_to_close_app), this@HomePageActivity)
            back_pressed = System.currentTimeMillis()
        }
    }

    // A property whose getter does the work: each read shows the progress dialog and subscribes to
    // a new session-code request posted to Global.DOMAIN plus "session-code", carrying the code
    // and the student id.
    private val result: Unit
        get() {
            showProgress()
            val mApiInterface = RequestInterface.create()
            // subscribeOn runs the call on the IO scheduler and observeOn delivers both callbacks
            // on the main thread, where views may be changed; the disposable joins
            // mCompositeDisposable so onDestroy can cancel it.
            mCompositeDisposable?.add(
                mApiInterface.sendTutorialCode(
                    Global.DOMAIN + "session-code",
                    CodeRequestModel(strSessionCode, strStudentId)
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ result: CodeResponseModel ->
                        dismissProgress()
                        // A parsed reply with any status other than 200 shows the server's message
                        // and leaves the list untouched.
                        if (result.status == 200) {
                            // Derive each session's submitted state from its own completion and its neighbours'
                            for (i in result.data.session_array.indices) {
                                if (result.data.session_array.size != i) {
                                    if (result.data.session_array[i].is_completed() == "0") {
                                        result.data.session_array[i].setStrSubmitted("2")
                                    } else {
                                        result.data.session_array[i].setStrSubmitted("0")
                                    }
                                } else {
                                    result.data.session_array[i].setStrSubmitted("0")
                                }
                                // Same state rules as the from_code path in init, written with
                                // else instead of continue: a completed session followed by an
                                // incomplete one stays "0", and only an incomplete session after a
                                // completed one becomes "1".
                                if (result.data.session_array.size != i + 1 && result.data.session_array.size != i && result.data.session_array[i].is_completed() == "1" && result.data.session_array[i + 1].is_completed() == "0") {
                                    result.data.session_array[i].setStrSubmitted("0")
                                } else {
                                    if (i != 0) {
                                        if (result.data.session_array.size != i) {
                                            if (result.data.session_array[i].is_completed() == "0" && result.data.session_array[i - 1].is_completed() == "1") {
                                                result.data.session_array[i].setStrSubmitted("1")
                                            }
                                        }
                                    }
                                }
                            }
                            // lnrMain is made visible only on success; after a non-200 status or
                            // an error it keeps the visibility set by the layout.
                            lnrMain.visibility = View.VISIBLE
                            val strNote = SpannableString(
                                String.format(
                                    resources.getString(R.string.homepage_note),
                                    result.data.tutorial_name
                                )
                            )
                            val redColor = resources.getColor(R.color.primary_text_color)
                            val redForegroundColorSpan = ForegroundColorSpan(redColor)
                            // Same offset-12 rule as in init: the three spans below style
                            // tutorial_name.length characters from index 12, and that range must
                            // fit within the formatted note.
                            strNote.setSpan(
                                redForegroundColorSpan,
                                12,
                                result.data.tutorial_name.length + 12,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )


                            strNote.setSpan(
                                InputFilter.AllCaps(),
                                12,
                                result.data.tutorial_name.length + 12,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // The bold font comes from appController, so this line depends on
                            // settypeface having run earlier in onCreate.
                            strNote.setSpan(
                                CustomTypefaceSpan(
                                    "",
                                    appController?.boldFont!!
                                ),
                                12,
                                result.data.tutorial_name.length + 12,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            txtSessionNote.setText(strNote)
                            val mLayoutManager = GridLayoutManager(this, 2)
                            rcySessions!!.layoutManager = mLayoutManager
                            // With a null or empty list no adapter is created, so the grid stays
                            // empty even though lnrMain is now visible.
                            if (result.data.session_array != null && !result.data.session_array.isEmpty()) {
                                sessionDataAdapter = SessionDataAdapter(
                                    result.data.session_array,
                                    lnrMain,
                                    result.data.tutorial_id
                                )
                                rcySessions!!.adapter = sessionDataAdapter
                            }
                        } else {
                            Global.showSnackbar(lnrMain, result.message, this@HomePageActivity)
                        }
                    }) { error: Throwable? ->
                        dismissProgress()
                        // Any failure, whether network or parsing, closes the dialog and shows a
                        // generic retry message; the Throwable is not inspected.
                        Global.showSnackbar(lnrMain, getString(R.string.pls_try_again), this@HomePageActivity)
                    }
            )
        }

    private fun showProgress() {
        // A new spinner that cannot be cancelled, so the user waits until one of the request
        // callbacks calls dismissProgress.
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun dismissProgress() {
        // Requires showProgress to have run first; each of the two request callbacks calls this
        // once.
        progressDialog!!.dismiss()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the pending request so its callbacks no longer run against this destroyed
        // activity; the adapter's subscriptions are cleared the same way.
        mCompositeDisposable?.clear()
        sessionDataAdapter?.mCompositeDisposable?.clear()
    }
}
