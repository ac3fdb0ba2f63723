/*
 * Lets a logged-in user enter a session code and sends it, with the stored student id, to the
 * "session-code" endpoint. The reply either opens the home page with the returned sessions, shows
 * an all-completed dialog, or reports an error. onCreate runs init before setTypeface. init wires
 * the logout and Process buttons and creates the CompositeDisposable that holds the request, and
 * onDestroy clears it. Logging out resets the stored login flag, profile and session values, then
 * restarts at login in a fresh task. Back must be pressed twice within two seconds to close the
 * screen.
 */
package com.obvidor.nimbus.TutorialCode

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View

import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.TutorialCode.Model.CodeRequestModel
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

import kotlinx.android.synthetic.main.activity_tutorial_code.*
import kotlinx.android.synthetic.main.custom_alert_dialog.*

class TutorialCodeActivity : AppCompatActivity() {


    /* GLOBAL VARIABLES */
    private var mCompositeDisposable: CompositeDisposable? = null
    // Each showProgress call replaces this with a new dialog, and dismissProgress closes whichever
    // one was created last.
    var progressDialog: ProgressDialog? = null
    var globalClass: Global? = null
    var appController: AppController? = null
    // Reset from the edit text on every Process click; getResult sends it and, on success, stores
    // it as the session code.
    var strCode: String? = null
    // Read once in init from preferences with "" as the default; later changes to the stored id
    // are not seen by this instance.
    var strStudentId: String? = null
    private var cd: ConnectionDetector? = null
    private var typeNormal: Typeface? = null
    private var typeBold: Typeface? = null
    // Time in milliseconds of the last Back press that showed the exit hint; 0 means there has
    // been none yet.
    private var back_pressed: Long = 0
    /* GLOBAL VARIABLES */


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_code)
        init()
        setTypeface()
    }


    private fun setTypeface() {

        // The cast requires the application object to be an AppController; any other application
        // class throws ClassCastException here.
        appController = this.applicationContext as AppController

        typeNormal = appController!!.normalFont
        typeBold = appController!!.boldFont
        txtTitle.typeface = typeBold
        txtEnterCodeNote.typeface = typeNormal
        edtCode.typeface = typeNormal
        btnProcess.typeface = typeBold
        txtCode.typeface = typeNormal
    }


    /*************************************************
     * Init function
     */
    private fun init() {
        // Every request subscription is added to this container, so onDestroy can drop them all at
        // once.
        mCompositeDisposable = CompositeDisposable()
        cd = ConnectionDetector(this)
        globalClass = Global(this)

        txtTitle.text = resources.getString(R.string.tutorial_code)
        imgLogout.visibility = View.VISIBLE
        imgView.visibility = View.GONE

        // The success snackbar appears only when the launching intent carries "isFromLogin" equal
        // to "yes"; a launch from the splash shows nothing.
        if (intent.hasExtra("isFromLogin") && intent.getStringExtra("isFromLogin") == "yes") {

            val strSuccess: String = resources.getString(R.string.logged_in_success)
            Global.showSnackbar(lnrTop, strSuccess, this)
        }

        imgLogout.setOnClickListener {
            // The shared custom_alert_dialog layout is reused as a Yes/No confirmation by hiding
            // its title, subtitle and divider.
            val mDialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
            //AlertDialogBuilder
            val mBuilder = AlertDialog.Builder(this).setView(mDialogView)
            //show dialog
            val mAlertDialog = mBuilder.show()
            mAlertDialog.txtAlertMsg.text = resources.getString(R.string.logout_text)
            mAlertDialog.txtAlertTitle.visibility = View.GONE
            mAlertDialog.txtAlertSubtitle.visibility = View.GONE
            mAlertDialog.lnrDivAlert.visibility = View.GONE

            mAlertDialog.txtAlertMsg.typeface = AppController.getInstance().normalFont
            mAlertDialog.btnCancel.typeface = AppController.getInstance().boldFont
            mAlertDialog.btnProceed.typeface = AppController.getInstance().boldFont

            mAlertDialog.btnProceed.text = resources.getString(R.string.yes)

            mAlertDialog.btnCancel.text = resources.getString(R.string.no)
            mAlertDialog.btnProceed.setOnClickListener {
                //dismiss dialog
                mAlertDialog.dismiss()

                // Proceed clears the login flag and sets each stored profile and session field to
                // "", including the session code, so the next splash run routes to login.
                SharedPreferencesManager.writeBoolean(
                    this,
                    Constants.PREFS_IS_USER_LOGGED_IN,
                    false
                )
                SharedPreferencesManager.writeString(this, Constants.PREFS_STUDENT_ID, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_NAME, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_PHONE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_EMAIL_ID, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_ADDRESS, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES_TOTAL, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_ANS, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_NO, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_ISSUED_PLACE, "")
                SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_CDC_NO,
                    ""
                )
                SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_ISSUED_PLACE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_POSITION_APPLIED, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_DEPT_TYPE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_INDOS_NO, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_OVER, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_CODE, "")
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes every
                // existing screen of the task, so Back from login cannot reach signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()

            }

            mAlertDialog.btnCancel.setOnClickListener {


                //dismiss dialog
                mAlertDialog.dismiss()
            }
        }

        strStudentId = SharedPreferencesManager.getString(
            this,
            Constants.PREFS_STUDENT_ID,
            ""
        )


        /***************
         * Process Button
         */
        btnProcess.setOnClickListener {
            strCode = edtCode.text.toString()

            // An empty field only shows a prompt and sends nothing.
            if (strCode!!.length == 0) {

                val strEnter: String = resources.getString(R.string.enter_code)

                Global.showSnackbar(lnrTop, strEnter, this)
            } else {

                // The request is sent only when ConnectionDetector reports a connection; otherwise
                // a no-internet snackbar is shown.
                if (cd!!.isConnectingToInternet) {
                    getResult()

                } else {
                    val strNetwork: String = resources.getString(R.string.noInternet)
                    Global.showSnackbar(lnrTop, strNetwork, this)
                }

            }

        }

    }

    /********************************************
     * Function to call Api of session-code
     */
    private fun getResult() {
        // The progress dialog is shown before the request, and every result branch and the error
        // callback dismiss it.
        showProgress()
        val requestInterface = RequestInterface.create()

        // The request body pairs the typed code with the student id read in init.
        val codeModel = CodeRequestModel(strCode!!, strStudentId!!)

        // The network call runs on the io scheduler and its callbacks run on the main thread, so
        // they can update views and start activities.
        mCompositeDisposable?.add(
            requestInterface.sendTutorialCode(Global.DOMAIN + "session-code", codeModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->

                    var strAllCompleted = ""
                    // The status tested is the field in the response body: 200 means success, 402
                    // means an invalid code, and any other value shows the server's message.
                    if (result.status == 200) {

                        dismissProgress()

                        val size = result.data.session_array.size

                        // Example: is_completed values ["1","0","1"] set the flag to "1", then to
                        // "0" and stop, so the code is stored and home opens; ["1","1"] leave "1"
                        // and show the all-completed dialog.
                        for (i in 0..size - 1) {

                            // Any is_completed value other than "0" counts as completed, and the
                            // first incomplete session settles it. With an empty session_array the
                            // flag stays "", so the code is stored and the home page opens.
                            if (result.data.session_array.get(i).is_completed != "0") {

                                strAllCompleted = "1"
                            } else {

                                strAllCompleted = "0"
                                break
                            }

                        }

                        // When every session is complete the code is not saved and the user stays
                        // here; the dialog offers only an OK button that closes it.
                        if (strAllCompleted == "1") {

                            //all sessions completed
                            val mDialogView =
                                LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
                            //AlertDialogBuilder
                            val mBuilder = android.support.v7.app.AlertDialog.Builder(this)
                                .setView(mDialogView)
                            //show dialog
                            val mAlertDialog = mBuilder.show()
                            mAlertDialog.txtAlertMsg.text =
                                resources.getString(R.string.all_sessions_completed)

                            mAlertDialog.txtAlertSubtitle.visibility = View.GONE
                            mAlertDialog.txtAlertTitle.visibility = View.GONE

                            mAlertDialog.txtAlertMsg.typeface = AppController.getInstance().normalFont
                            mAlertDialog.btnProceed.typeface = AppController.getInstance().boldFont

                            mAlertDialog.btnCancel.visibility = View.GONE
                            mAlertDialog.lnrDivAlert.visibility = View.GONE

                            mAlertDialog.btnProceed.visibility = View.GONE

                            mAlertDialog.btnOk.visibility = View.VISIBLE

                            mAlertDialog.btnOk.setOnClickListener {
                                //dismiss dialog
                                mAlertDialog.dismiss()

                            }
                        } else {
                            // Saving the code here makes later splash launches skip this screen
                            // and open home.
                            SharedPreferencesManager.writeString(
                                this,
                                Constants.PREFS_SESSION_CODE,
                                strCode
                            )
                            //open home page with the sessions
                            val intent = Intent(this, HomePageActivity::class.java)
                            // The cast to Serializable is checked at run time and throws
                            // ClassCastException if the data type does not implement it.
                            intent.putExtra("sessions", result.data as Serializable)
                            intent.putExtra("from_code", "1")
                            startActivity(intent)
                            // Finishing removes code entry from the back stack, so Back from home
                            // does not return here.
                            finish()
                        }

                    } else if(result.status == 402) {
                        dismissProgress()

                        Global.showSnackbar(lnrTop, resources.getString(R.string.invalid_tutorial_code), this)


                    }
                    else
                    {
                        Global.showSnackbar(lnrTop, result.message, this)
                        dismissProgress()

                    }
                }, { error ->

                    dismissProgress()

                    // This callback receives any exception from the request or from the result
                    // handler, and always shows the same retry message.
                    Global.showSnackbar(lnrTop, getString(R.string.pls_try_again), this)
                })
        )

    }

    /***************************************
     * Function to show progress
     */
    private fun showProgress() {

        // The dialog is not cancelable, so the user cannot dismiss it while the request is
        // running.
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMax(100)
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.getProgress()
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    /*************************************************
     * function to dismiss progress
     */
    private fun dismissProgress() {

        // This relies on showProgress having run first; with no dialog yet created the !! throws.
        progressDialog!!.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending request, so its callbacks cannot touch views or start
        // screens after this activity is destroyed.
        mCompositeDisposable?.clear()
    }

    override fun onBackPressed() {

        // Example: a first press at 10000 ms stores 10000; a second press at 11500 passes because
        // 12000 > 11500 and closes the screen, while a press at 12500 only shows the hint again
        // and resets the time.
        if (back_pressed + 2000 > System.currentTimeMillis()) {

            super.onBackPressed()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            finish()

        } else {

            val strDoubleTap: String = resources.getString(R.string.press_back_once_again_to_close_app)
            Global.showBlackSnackbar(lnrTop, strDoubleTap, this)
            // Storing this press's time starts the two-second window for the confirming press.
            back_pressed = System.currentTimeMillis()

        }

    }
}
