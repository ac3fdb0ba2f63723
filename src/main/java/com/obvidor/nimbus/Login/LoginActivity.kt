/*
 * Runs the login screen. It checks the typed username and password, checks for a connection, and
 * then posts a LoginRequestModel to the login endpoint through RequestInterface. On status 200 it
 * copies the returned profile fields into SharedPreferencesManager, marks the user as logged in
 * and opens TutorialCodeActivity. On any other reply it shows the server's message. Every time the
 * screen is created, init clears the stored session fields, so reaching this screen leaves the
 * user logged out. The request subscription lives in a CompositeDisposable that is cleared in
 * onDestroy.
 */
package com.obvidor.nimbus.Login

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewTreeObserver

import com.obvidor.nimbus.ForgotPassword.ForgotPasswordActivity
import com.obvidor.nimbus.Login.Model.LoginRequestModel
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Register.RegisterActivity
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.ConnectionDetector
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    // Normal and bold fonts are taken from AppController in setTypeface and are not loaded here.
    private var typeNormal: Typeface? = null
    private var typeBold: Typeface? = null
    private var cd: ConnectionDetector? = null
    // Created in init and given the login subscription; onDestroy clears it so a late reply does
    // not reach a destroyed activity.
    private var mCompositeDisposable: CompositeDisposable? = null
    var globalClass: Global? = null
    // Time in milliseconds of the last back press that showed the hint. Because it starts at 0,
    // the first back press always shows the hint and never exits.
    private var back_pressed: Long = 0
    // A new dialog is made on each showProgress call; dismissProgress dereferences it with !!, so
    // showProgress must run first.
    var progressDialog: ProgressDialog? = null
    // strUsername and strPassword are filled by validation and read with !! in LoginApi, so
    // LoginApi must only run after validation.
    var strUsername: String? = null
    var strPassword: String? = null
    var appController : AppController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // init wires the click listeners and clears the stored session before any font is applied.
        init()
        setTypeface() //To initialize all the bold and normal font
    }

    private fun setTypeface() {
        // The cast requires the application object to be an AppController; any other application
        // class throws ClassCastException here.
        appController = applicationContext as AppController
        typeNormal = appController!!.normalFont
        typeBold = appController!!.boldFont
        txtTitle.typeface = typeBold
        edtUsername.typeface = typeNormal
        edtPassword.typeface = typeNormal
        txtForgotPassowrd.typeface = typeBold
        txtNewUser.typeface = typeNormal
        txtSignUp.typeface = typeBold
        txtNow.typeface = typeNormal
        btnLogin.typeface = typeBold

        txtEmail.typeface = typeNormal
        txtPassword.typeface = typeNormal


    }

    private fun init() {
        globalClass = Global(this)
        cd = ConnectionDetector(this)
        mCompositeDisposable = CompositeDisposable()

        txtTitle.text = resources.getString(R.string.login)
        btnLogin.setOnClickListener { validation() }
        imgView.visibility = View.GONE
        // The forgot-password and sign-up screens open without finishing this one, so Back returns
        // here.
        txtForgotPassowrd.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            startActivity(intent)
        })
        txtSignUp.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        // Hide the bottom bar while the soft keyboard is shown
        relMain.getViewTreeObserver()
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {


                    override fun onGlobalLayout() {
                        // The root view's height minus the layout's height shows how much space
                        // the keyboard takes. For example, 1920 minus 1100 gives 820, which is
                        // over 100, so the bottom bar is hidden.
                        val heightDiff = relMain.getRootView().getHeight() - relMain.getHeight()
                        if (heightDiff > 100) {
                            lnrBottom.visibility = View.GONE
                        } else {
                            lnrBottom.visibility = View.VISIBLE
                        }
                    }
                })
        // The logged-in flag and every profile and session field are reset, so opening this screen
        // logs the user out.
        SharedPreferencesManager.writeBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, false)
        SharedPreferencesManager.writeString(this,Constants.PREFS_STUDENT_ID,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_NAME,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_PHONE,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_EMAIL_ID,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_ADDRESS,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SESSION_TIMING,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_QUES_TOTAL,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_ANS,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_QUES,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_PASSPORT_NO,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_PASSPORT_ISSUED_PLACE,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_CDC_NO,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_CDC_ISSUED_PLACE,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_POSITION_APPLIED,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_DEPT_TYPE,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_INDOS_NO,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SESSION_OVER,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SESSION_CODE,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SESSION_TIMING,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_QUES_TOTAL,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_ANS,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_SOLVED_QUES,"")
        SharedPreferencesManager.writeString(this,Constants.PREFS_TUTORIAL_COMPLETED,"")


    }

    //To Validate required fields
    private fun validation() {
        strUsername = edtUsername.text.toString()
        strPassword = edtPassword.text.toString()
        // The checks run in order and only the first failing one shows a message. For example, an
        // empty username with a three-character password shows only the username message.
        if (strUsername!!.length == 0) {
            Global.showSnackbar(lnrTop, resources.getString(R.string.enter_username), this)
        } else if (strPassword!!.length == 0) {
            Global.showSnackbar(lnrTop, resources.getString(R.string.enter_pass), this)
        } else if (strPassword!!.length < 6) {
            Global.showSnackbar(lnrTop, resources.getString(R.string.pass_length), this)
        } else {
            // The connection is checked only after both fields pass, and nothing is sent when it
            // is offline.
            if (cd!!.isConnectingToInternet) {
                LoginApi()
            } else {
                Global.showSnackbar(lnrTop, resources.getString(R.string.noInternet), this)
            }
        }
    }


    //login api call
    private fun LoginApi() {
        // The progress dialog cannot be cancelled, so it blocks further taps until a success,
        // failure or error callback dismisses it.
        showProgress()
        val requestInterface = RequestInterface.create()
        //create model
        val userModel = LoginRequestModel(strUsername!!, strPassword!!)
        mCompositeDisposable?.add(
                //pass required parameter
                requestInterface.loginUser(Global.DOMAIN + "login", userModel)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ result ->
                            if (result.status == 200) {
                                dismissProgress()
                                // The logged-in flag is written before the profile fields, which
                                // come straight from result.data.
                                SharedPreferencesManager.writeBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, true)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_NAME,result.data.name)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_EMAIL_ID,result.data.email)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_STUDENT_ID,result.data.student_id)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_PHONE,result.data.phone)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_ADDRESS,result.data.address)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_PASSPORT_NO,result.data.passport_number)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_PASSPORT_ISSUED_PLACE,result.data.passport_issued_place)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_CDC_NO,result.data.cdc_number)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_CDC_ISSUED_PLACE,result.data.cdc_issued_place)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_POSITION_APPLIED,result.data.position_applied)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_DEPT_TYPE,result.data.department_type)
                                SharedPreferencesManager.writeString(this,Constants.PREFS_INDOS_NO,result.data.indos_number)
                                val intent = Intent(this, TutorialCodeActivity::class.java)
                                // The extra is the string "yes", not a boolean.
                                intent.putExtra("isFromLogin", "yes")
                                startActivity(intent)
                                // finish removes the login screen, so Back from the tutorial
                                // screen does not return here.
                                finish()
                            } else {
                                Global.showSnackbar(lnrTop, result.message, this)
                                dismissProgress()
                            }
                        }, {
                            // Network and parsing failures arrive here and show a generic retry
                            // message instead of a server message.
                            error ->
                            dismissProgress()
                            Global.showSnackbar(lnrTop,
                                    getString(R.string.pls_try_again), this)
                        })
        )
    }

    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        // Not cancelable, so the user cannot dismiss the spinner while a request is in flight.
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

    }

    private fun dismissProgress() {
        progressDialog!!.dismiss()
    }


    override fun onDestroy() {
        super.onDestroy()
        // clear disposes any pending login request but leaves the container usable.
        mCompositeDisposable?.clear()
    }

    override fun onBackPressed() {
        // The app exits only when two back presses fall within 2000 ms. For example, a press at
        // 10,000 ms stores that time; a press at 11,500 ms exits because 12,000 is greater than
        // 11,500, but a press at 12,500 ms shows the hint again and stores the new time.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finish()
        } else {
            Global.showBlackSnackbar(lnrTop, resources.getString(R.string.press_back_once_again_to_close_app), this)
            back_pressed = System.currentTimeMillis()
        }
    }
}
