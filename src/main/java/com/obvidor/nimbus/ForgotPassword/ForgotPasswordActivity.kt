/*
 * Shows a screen where the user enters an email address, checks it, checks connectivity and then
 * sends a forgot-password request, ending with a confirmation dialog. onCreate calls init, which
 * sets up the toolbar and the button handler, and then setTypeface, which applies fonts and
 * creates the connection detector the handler later uses. The request runs on an RxJava io thread,
 * and its result comes back on the main thread. showProgress opens the shared progressDialog
 * before the call, and both the success and error callbacks close it. onDestroy clears the
 * CompositeDisposable that holds the subscription.
 */
package com.obvidor.nimbus.ForgotPassword

import android.app.ProgressDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.obvidor.nimbus.ForgotPassword.Model.ForgotPasswordRequestModel
import com.obvidor.nimbus.ForgotPassword.Model.ForgotPasswordResponseModel
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.ConnectionDetector
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_forgot_password.*
import kotlinx.android.synthetic.main.custom_alert_dialog.*

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var mToolbar: Toolbar
    private lateinit var typeBold: Typeface
    private lateinit var typeNormal: Typeface
    private var cd: ConnectionDetector? = null
    var appController: AppController? = null
    var globalclass: Global? = null
    // Set from the input field on each click, then read by forgotPasswordApi and by the success
    // dialog text.
    var strEmail:String ?=null
    var progressDialog: ProgressDialog? = null
    private var mCompositeDisposable: CompositeDisposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // init must come after setContentView because the synthetic view properties it uses
        // resolve against that layout.
        init()
        setTypeface()
    }

    private fun setTypeface() {
        appController = applicationContext as AppController
        typeNormal = appController!!.normalFont
        typeBold = appController!!.boldFont

        cd = ConnectionDetector(this)

        txtTitle.setTypeface(typeBold)
        edtEmail.setTypeface(typeNormal)
        txtForgotPasswordNote.setTypeface(typeNormal)
        btnProcess.setTypeface(typeBold)
        txtEmail.setTypeface(typeNormal)
    }

    private fun init() {
        globalclass = Global(this)

        mToolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // The built-in back arrow is tinted black before it becomes the toolbar's up indicator.
        val upArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material)
        upArrow.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        upArrow.setVisible(true, true)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)

        txtTitle.setText(getResources().getString(R.string.reset_pass))

        btnProcess.setOnClickListener {
           strEmail = edtEmail.text.toString()
            if (strEmail!!.length == 0) {
                val string = resources.getString(R.string.enter_email)
                Global.showSnackbar(lnrTop, string, this)

            } else if (!Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                val string = resources.getString(R.string.enter_valid_email)
                Global.showSnackbar(lnrTop, string, this)

            }else{
                // cd is assigned in setTypeface, which onCreate runs right after init, so it is
                // set before any click can arrive.
                if (cd!!.isConnectingToInternet()) {

                    forgotPasswordApi()

                } else {
                    val string = resources.getString(R.string.noInternet)
                    Global.showSnackbar(lnrTop, string, this)

                }
            }
        }

    }


    private fun forgotPasswordApi() {
        showProgress()
        // A new CompositeDisposable is created for each request and assigned to the field that
        // onDestroy clears.
        mCompositeDisposable = CompositeDisposable()
        val requestInterface = RequestInterface.create()
        val userModel =  ForgotPasswordRequestModel(strEmail!!)

        // The endpoint is Global.DOMAIN with "forgot-password" appended. subscribeOn moves the
        // call onto the io scheduler, and observeOn delivers both callbacks on the main thread so
        // they can touch views.
        mCompositeDisposable?.add(requestInterface.forgotPassword(Global.DOMAIN+"forgot-password",userModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result: ForgotPasswordResponseModel ->

                    dismissProgress()
                    val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
                    //AlertDialogBuilder
                    val dialogBuilder = android.support.v7.app.AlertDialog.Builder(this).setView(dialogView)
                    //show dialog
                    val mAlertDialog = dialogBuilder.show()
                    // forgot_pass_note is a format string, and the submitted email fills its
                    // placeholder.
                    mAlertDialog.txtAlertMsg.setText((String.format(this.resources.getString(R.string.forgot_pass_note),strEmail!!)))
                    // The shared alert layout is cut down to just the message and the Ok button by
                    // hiding the title, subtitle, cancel, divider and proceed views.
                    mAlertDialog.txtAlertSubtitle.visibility =View.GONE
                    mAlertDialog.txtAlertTitle.visibility =View.GONE
                    mAlertDialog.txtAlertMsg.setTypeface(AppController.instance.getNormalFont())
                    mAlertDialog.btnProceed.setTypeface(AppController.instance.getBoldFont())
                    mAlertDialog.btnCancel.visibility =View.GONE
                    mAlertDialog.lnrDivAlert.visibility = View.GONE
                    mAlertDialog.btnProceed.visibility = View.GONE
                    mAlertDialog.btnOk.visibility = View.VISIBLE
                    // Ok closes the dialog and also finishes the activity, which returns the user
                    // to the previous screen.
                    mAlertDialog.btnOk.setOnClickListener{
                        mAlertDialog.dismiss()
                        this.finish()
                    }

                }, { error ->

                    dismissProgress()
                    // Every error gets the same retry message, and the error value is not
                    // inspected.
                    Global.showSnackbar(lnrTop, getString(R.string.pls_try_again), this)
                }))
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes any request still pending, so its callbacks do not run after the
        // activity is destroyed.
        mCompositeDisposable?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This is the toolbar up arrow enabled in init. The keyboard is hidden before
            // finishing, and the branch falls through to return true to mark the event handled.
            android.R.id.home -> {
                hideKeyboard()
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun hideKeyboard() {
        // If nothing has focus, a fresh View stands in so there is still a view to take a window
        // token from.
        val view = currentFocus ?: View(this)
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showProgress() {
        // A new dialog is made for each request and kept in the field so dismissProgress can close
        // it. setCancelable(false) stops the user from dismissing it while the call runs.
        progressDialog = ProgressDialog(this)
        //Display Progress Bar
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

    }

    // This depends on showProgress having run first, because progressDialog is force-unwrapped
    // here.
    internal fun dismissProgress() {

        //Dismiss Progress Bar
        progressDialog!!.dismiss()

    }
}
