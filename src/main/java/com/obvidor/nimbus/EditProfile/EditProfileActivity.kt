/*
 * Shows a form prefilled with the signed-in user's profile from shared preferences, checks the
 * edits when the update button is pressed, and posts them to the edit-profile endpoint through
 * RequestInterface with RxJava. onCreate runs init, which wires the views and listeners and reads
 * the student id, and then setTypeface. validation copies every field into the str* properties,
 * and EditProfile builds its request from those properties, so it only works after validation has
 * run. A successful response rewrites the stored profile and closes the screen. The toolbar logout
 * clears the stored session and starts the login screen in a fresh task.
 */
package com.obvidor.nimbus.EditProfile

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.obvidor.nimbus.R
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.Global
import com.obvidor.nimbus.Util.RequestInterface
import com.obvidor.nimbus.Util.SharedPreferencesManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_edit_profile.*

class EditProfileActivity : AppCompatActivity() {

    // Found and installed as the support action bar in init, so the home (up) item is handled by
    // onOptionsItemSelected.
    private lateinit var mToolbar: Toolbar

    // Both fonts are lateinit and only set in setTypeface, so reading either before onCreate has
    // called setTypeface throws UninitializedPropertyAccessException.
    private lateinit var typeNormal: Typeface
    private lateinit var typeBold: Typeface

    // Set in setTypeface by casting applicationContext; the cast throws ClassCastException if the
    // application object is not an AppController.
    var appController: AppController? = null
    var globalClass:Global?=null
    // Replaced by a new dialog on each showProgress call; dismissProgress uses !! and so throws if
    // it runs before any showProgress.
    var progressDialog: ProgressDialog?=null

    // Created in init and created again by every EditProfile call; onDestroy clears whichever
    // instance is current at that time.
    private var mCompositeDisposable: CompositeDisposable? = null

    // Snapshots of the form text taken by validation; EditProfile reads strName, strEmail,
    // strPhone, strAddress, strPass and strNewPass from here rather than from the views.
    var strName:String?=null
    var strEmail:String?=null
    var strPass:String?=null
    var strConfPass:String?=null
    var strPhone:String?=null
    var strAddress:String?=null
    var strNewPass:String?=null
    // Read from preferences at the end of init, with "" when nothing is stored; EditProfile sends
    // it with !!, which holds because init always assigns a non-null string.
    var strStudentId:String?=null

    var strPassportNo:String?=null
    var strPassportIssued:String?=null
    var strCdcNo:String?=null
    var strCdcIssued:String?=null
    var strPositionApplied:String?=null
    var strDepartmentType:String?=null
    var strIndosNo:String?=null

    // init must run before setTypeface because init sets up the toolbar and listeners; both rely
    // on setContentView having inflated the synthetic views.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        init()
        setTypeface()
    }

    // Applies the regular font to labels and inputs and the bold font to the title, section
    // headers and update button, taking both from the AppController application object.
    private fun setTypeface() {

        appController = applicationContext as AppController
        typeNormal = appController!!.normalFont
        typeBold = appController!!.boldFont
        txtTitle.typeface = typeBold
        edtName.typeface = typeNormal
        txtName.typeface = typeNormal
        edtPassword.typeface = typeNormal
        edtConfPassword.typeface = typeNormal
        edtEmail.typeface = typeNormal
        edtPhone.typeface = typeNormal
        edtAddress.typeface = typeNormal


        edtPassportNo.typeface = typeNormal
        btnUpdate.typeface = typeBold

        txtName.typeface = typeNormal
        txtEmail.typeface = typeNormal
        txtPassword.typeface = typeNormal
        txtConfPassword.typeface = typeNormal
        txtPhone.typeface = typeNormal
        txtAddress.typeface = typeNormal

        txtPassportNo.typeface = typeNormal
        txtPassportIssuedFrom.typeface = typeNormal
        txtCdcNo.typeface = typeNormal
        txtCdcIssuedFrom.typeface = typeNormal
        txtPositionApplied.typeface = typeNormal
        txtIndosNo.typeface = typeNormal
        txtPersonalInfo.typeface  = typeBold
        txtProfessionalInfo.typeface  = typeBold
        edtPassportIssuedPlace.typeface = typeNormal
        edtCdcNo.typeface = typeNormal
        edtCdcIssedFrom.typeface = typeNormal
        edtPositionApplied.typeface = typeNormal
        txtDepartmentType.typeface = typeNormal
        edtDepartmentType.typeface = typeNormal
        edtIndosNo.typeface = typeNormal
        edtNewPassword.typeface = typeNormal
        txtNewPassword.typeface = typeNormal
    }

    // Sets up the toolbar, fills the form from stored preferences, locks the fields that can't be
    // edited here, and attaches the update, keyboard-layout and logout listeners.
    private fun init() {
        globalClass= Global(this)
        mCompositeDisposable = CompositeDisposable()
        mToolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(mToolbar)
        // The !! holds because setSupportActionBar was called just above with a real toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // SRC_ATOP keeps the arrow's shape (its alpha) and replaces its colour with black.
        var upArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material)
        upArrow.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        upArrow.setVisible(true, true)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        txtTitle.setText(resources.getString(R.string.edit_profile))

        // A missing key falls back to "", so a user with no stored value sees an empty field
        // rather than an error.
        edtName.setText(SharedPreferencesManager.getString(this,Constants.PREFS_NAME,""))
        edtEmail.setText(SharedPreferencesManager.getString(this,Constants.PREFS_EMAIL_ID,""))
        edtAddress.setText(SharedPreferencesManager.getString(this,Constants.PREFS_ADDRESS,""))
        edtCdcNo.setText(SharedPreferencesManager.getString(this,Constants.PREFS_CDC_NO,""))
        edtCdcIssedFrom.setText(SharedPreferencesManager.getString(this,Constants.PREFS_CDC_ISSUED_PLACE,""))
        edtPassportNo.setText(SharedPreferencesManager.getString(this,Constants.PREFS_PASSPORT_NO,""))
        edtPassportIssuedPlace.setText(SharedPreferencesManager.getString(this,Constants.PREFS_PASSPORT_ISSUED_PLACE,""))
        edtDepartmentType.setText(SharedPreferencesManager.getString(this,Constants.PREFS_DEPT_TYPE,""))
        edtIndosNo.setText(SharedPreferencesManager.getString(this,Constants.PREFS_INDOS_NO,"")
        )
        edtPositionApplied.setText(SharedPreferencesManager.getString(this,Constants.PREFS_POSITION_APPLIED,""))
        edtPhone.setText(SharedPreferencesManager.getString(this,Constants.PREFS_PHONE,""))

        // Disabled fields can't be typed into, but validation still reads them, so the stored
        // email must itself be non-empty and match the email pattern for any update to go through.
        edtEmail.isEnabled=false

        edtPassportNo.isEnabled=false
        edtPassportIssuedPlace.isEnabled=false
        edtCdcNo.isEnabled=false
        edtCdcIssedFrom.isEnabled=false
        edtDepartmentType.isEnabled=false
        edtPositionApplied.isEnabled=false
        edtIndosNo.isEnabled=false

        btnUpdate.setOnClickListener {
            validation()
        }

        // Hide the bottom bar while the soft keyboard takes up screen space
        relMain.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                // Worked example: if the root view is 1920 px tall and relMain is 1100 px, the gap
                // of 820 is over 100 and the bar is hidden; once the gap drops to 100 or less it
                // is shown again.
                override fun onGlobalLayout() {

                    if (relMain.getRootView().getHeight() - relMain.getHeight() > 100) {
                        lnrBottom.setVisibility(View.GONE)
                    } else {

                        lnrBottom.setVisibility(View.VISIBLE)
                    }
                }
            })

        // The logout icon asks for confirmation in the shared custom alert layout, with the title,
        // subtitle and divider hidden and the buttons relabelled Yes and No.
        imgLogout.visibility=View.VISIBLE
        imgLogout.setOnClickListener {
            val dialogView = LayoutInflater.from(this@EditProfileActivity).inflate(R.layout.custom_alert_dialog, null)
            val builder = AlertDialog.Builder(this@EditProfileActivity).setView(dialogView)
            // builder.show() returns the shown AlertDialog, and every findViewById after it looks
            // up views in that dialog, so these lookups must come after show().
            val dialog = builder.show()
            dialog.findViewById<TextView>(R.id.txtAlertMsg).setText(resources.getString(R.string.logout_text))
            dialog.findViewById<TextView>(R.id.txtAlertTitle).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility = View.GONE
            dialog.findViewById<LinearLayout>(R.id.lnrDivAlert).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.txtAlertMsg).typeface = AppController.instance.normalFont
            dialog.findViewById<Button>(R.id.btnCancel).typeface = AppController.instance.boldFont
            dialog.findViewById<Button>(R.id.btnProceed).typeface = AppController.instance.boldFont
            dialog.findViewById<Button>(R.id.btnProceed).setText(resources.getString(R.string.yes))
            dialog.findViewById<Button>(R.id.btnCancel).setText(resources.getString(R.string.no))

            // Confirming resets the logged-in flag to false and blanks every stored profile,
            // session and progress key with "" before leaving this screen.
            dialog.findViewById<Button>(R.id.btnProceed).setOnClickListener {
                dialog.dismiss()

                SharedPreferencesManager.writeBoolean(this@EditProfileActivity,Constants.PREFS_IS_USER_LOGGED_IN,false)
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_STUDENT_ID,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_NAME,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PHONE,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_EMAIL_ID,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_ADDRESS,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SESSION_TIMING,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SOLVED_QUES_TOTAL,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SOLVED_ANS,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SOLVED_QUES,"")

                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PASSPORT_NO,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PASSPORT_ISSUED_PLACE,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_CDC_NO,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_CDC_ISSUED_PLACE,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_POSITION_APPLIED,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_DEPT_TYPE,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_INDOS_NO,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SESSION_OVER,"")
                SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_SESSION_CODE,"")

                // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the
                // login screen can't return to signed-in screens; finish() also ends this
                // activity.
                val intent = Intent(this@EditProfileActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }

            dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }
        }

        strStudentId=SharedPreferencesManager.getString(this,Constants.PREFS_STUDENT_ID,"")
    }

    // Runs the checks in order and stops at the first failure, showing its message in relMain;
    // EditProfile is only called when every check in the chosen branch passes.
    private fun validation() {
        strName=edtName.text.toString()
        strEmail=edtEmail.text.toString()
        strPass=edtPassword.text.toString()
        strConfPass=edtConfPassword.text.toString()
        strPhone=edtPhone.text.toString()
        strAddress=edtAddress.text.toString()
        strPassportNo=edtPassportNo.text.toString()
        strPassportIssued=edtPassportIssuedPlace.text.toString()
        strCdcNo=edtCdcNo.text.toString()
        strCdcIssued=edtCdcIssedFrom.text.toString()
        strPositionApplied=edtPositionApplied.text.toString()
        strDepartmentType=edtDepartmentType.text.toString()
        strIndosNo=edtIndosNo.text.toString()
        strNewPass=edtNewPassword.text.toString()

        // The !! assertions hold because each str* value was just assigned from toString(), which
        // never returns null.
        if (strName!!.length==0) {
            Global.showSnackbar(relMain,resources.getString(R.string.enter_name),this)
        } else if (strEmail!!.length==0) {
            Global.showSnackbar(relMain,resources.getString(R.string.enter_email),this)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(strEmail!!).matches()) {
            Global.showSnackbar(relMain,resources.getString(R.string.enter_valid_email),this)
        } else if (strPass!!.length>0) {
            // A password change needs a valid new password that matches its confirmation
            if (strPass!!.length<6) {
                Global.showSnackbar(relMain,resources.getString(R.string.pass_length),this)
            } else if (strNewPass!!.length<6) {
                Global.showSnackbar(relMain,resources.getString(R.string.pass_length),this)
            } else if (!strNewPass!!.equals(strConfPass)) {
                Global.showSnackbar(relMain,resources.getString(R.string.pass_match),this)
            } else {
                EditProfile()
            }
        } else if (strPhone!!.length==0) {
            Global.showSnackbar(relMain,resources.getString(R.string.enter_phone),this)
        } else if (strAddress!!.length==0) {
            Global.showSnackbar(relMain,resources.getString(R.string.enter_add),this)
        } else {
            EditProfile()
        }
    }

    // Sends the snapshot taken by validation to the edit-profile endpoint and either stores the
    // returned profile and shows a success dialog, or shows a message in relMain.
    private fun EditProfile() {
        // The progress dialog is not cancelable, so the user stays on it until the success or
        // error callback calls dismissProgress.
        showProgress()

        mCompositeDisposable = CompositeDisposable()
        val requestInterface = RequestInterface.create()
        val userModel = EditProfileRequestModel(strStudentId!!,strName!!,strEmail!!,strPhone!!,strAddress!!,strPass!!,strNewPass!!)
        if (mCompositeDisposable != null) {
            // subscribeOn(io) runs the request off the main thread, and observeOn(mainThread)
            // delivers both callbacks on the UI thread so they can touch views and dialogs.
            mCompositeDisposable!!.add(requestInterface.editProfile(Global.DOMAIN+"edit-profile",userModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { result ->
                        dismissProgress()

                        // Success is judged by the status field of the parsed response body; any
                        // other value falls through to showing the server's message.
                        if (result.status==200) {
                            // Storing the server's copy of every field, not just the edited ones,
                            // keeps the preferences that init reads in line with what the server
                            // now holds.
                            SharedPreferencesManager.writeBoolean(this@EditProfileActivity,Constants.PREFS_IS_USER_LOGGED_IN,true)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_NAME,result.data.name)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_EMAIL_ID,result.data.email)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_STUDENT_ID,result.data.student_id)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PHONE,result.data.phone)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_ADDRESS,result.data.address)

                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PASSPORT_NO,result.data.passport_number)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_PASSPORT_ISSUED_PLACE,result.data.passport_issued_place)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_CDC_NO,result.data.cdc_number)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_CDC_ISSUED_PLACE,result.data.cdc_issued_place)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_POSITION_APPLIED,result.data.position_applied)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_DEPT_TYPE,result.data.department_type)
                            SharedPreferencesManager.writeString(this@EditProfileActivity,Constants.PREFS_INDOS_NO,result.data.indos_number)

                            // The success dialog hides everything but the message and a single OK
                            // button; OK dismisses it and finishes the activity.
                            val dialogView = LayoutInflater.from(this@EditProfileActivity).inflate(R.layout.custom_alert_dialog, null)
                            val builder = AlertDialog.Builder(this@EditProfileActivity).setView(dialogView)
                            val dialog = builder.show()
                            dialog.findViewById<TextView>(R.id.txtAlertMsg).setText(resources.getString(R.string.profile_update_success))
                            dialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility = View.GONE
                            dialog.findViewById<TextView>(R.id.txtAlertTitle).visibility = View.GONE
                            dialog.findViewById<TextView>(R.id.txtAlertMsg).typeface = AppController.instance.normalFont
                            dialog.findViewById<Button>(R.id.btnProceed).typeface = AppController.instance.boldFont
                            dialog.findViewById<Button>(R.id.btnCancel).visibility = View.GONE
                            dialog.findViewById<LinearLayout>(R.id.lnrDivAlert).visibility = View.GONE
                            dialog.findViewById<Button>(R.id.btnProceed).visibility = View.GONE
                            dialog.findViewById<Button>(R.id.btnOk).visibility = View.VISIBLE

                            dialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
                                dialog.dismiss()
                                finish()
                            }
                        } else {
                            // A non-200 status leaves the stored profile untouched and shows the
                            // message text from the response body.
                            Global.showSnackbar(relMain, result.message, this@EditProfileActivity)
                        }
                    },
                    { error ->
                        dismissProgress()
                        // Any request or parsing error is reduced to the generic pls_try_again
                        // message; the error object itself is not shown or stored.
                        Global.showSnackbar(relMain, getString(R.string.pls_try_again), this@EditProfileActivity)
                    }
                )
            )
        }
    }

    // Clearing the current disposable container disposes its subscription, so a response that
    // arrives after destruction no longer reaches the callbacks that touch this activity's views.
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes the keyboard first and then finishes, instead of using
            // the default up navigation.
            android.R.id.home -> {
                hideKeyboard()
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // Builds a new spinner dialog for every call instead of reusing the old one, and
    // setCancelable(false) stops Back from dismissing it.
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
        progressDialog!!.dismiss()
    }

    // When nothing has focus it falls back to a new View that isn't attached to a window, whose
    // window token is null, so there is still a token argument to pass to hideSoftInputFromWindow.
    fun hideKeyboard() {
        var view: View = this.currentFocus ?: View(this)
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken,
            0)
    }
}
