/*
 * Runs the sign-up screen. It loads a department list from the server into a spinner, checks the
 * form fields in a fixed order and posts the registration. On success it saves the returned
 * profile to shared preferences and opens the tutorial screen. onCreate runs init, which starts
 * the department request, and then setTypeface. The string fields are filled in two ways:
 * validation copies them from the text inputs, and the spinner listener sets strDepartmentType.
 * RegisterApi then reads them all. Both requests share one CompositeDisposable and one progress
 * dialog slot.
 */
package com.obvidor.nimbus.Register

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView

import com.obvidor.nimbus.R
import com.obvidor.nimbus.Register.Model.RegisterRequestModel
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

import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : AppCompatActivity() {

    private lateinit var mToolbar: Toolbar
    private lateinit var typeNormal: Typeface
    private lateinit var typeBold: Typeface
    var appController: AppController? = null
    private lateinit var cd: ConnectionDetector

    // Holds both network subscriptions so that onDestroy can dispose them together and no callback
    // touches views after the screen is gone.
    private var mCompositeDisposable: CompositeDisposable? = null
    // Replaced on every showProgress call, so dismissProgress always closes the most recent dialog
    // only.
    var progressDialog: ProgressDialog? = null
    var globalClass: Global? = null

    // These form values are overwritten from the text inputs on each tap of the sign-up button.
    // RegisterApi reads them with non-null assertions.
    var strName: String? = null
    var strEmail: String? = null
    var strPass: String? = null
    var strConfPass: String? = null
    var strPhone: String? = null
    var strAddress: String? = null
    var strPassportNo: String? = null
    var strPassportIssued: String? = null
    var strCdcNo: String? = null
    var strCdcIssued: String? = null
    var strPositionApplied: String? = null
    // Never read from a text input. It stays null until the spinner listener assigns the selected
    // department id, and validation rejects it while null or empty.
    var strDepartmentType: String? = null
    var strIndosNo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        init()
        setTypeface()


    }

    private fun setTypeface() {
        // Requires the application object to be an AppController; otherwise the cast throws a
        // ClassCastException and the screen fails to open.
        appController = applicationContext as AppController
        typeNormal = appController!!.normalFont
        typeBold = appController!!.boldFont
        cd = ConnectionDetector(this)

        txtTitle.typeface = typeBold
        edtName.typeface = typeNormal
        txtName.typeface = typeNormal
        edtPassword.typeface = typeNormal
        edtConfPassword.typeface = typeNormal
        edtEmail.typeface = typeNormal
        edtPhone.typeface = typeNormal
        edtAddress.typeface = typeNormal
        edtPassportNo.typeface = typeNormal
        btnSignUp.typeface = typeBold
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
        txtPersonalInfo.typeface = typeBold
        txtProfessionalInfo.typeface = typeBold
        edtPassportIssuedPlace.typeface = typeNormal
        edtCdcNo.typeface = typeNormal
        edtCdcIssedFrom.typeface = typeNormal
        edtPositionApplied.typeface = typeNormal
        txtDepartmentType.typeface = typeNormal
        edtDepartmentType.typeface = typeNormal
        edtIndosNo.typeface = typeNormal
    }

    private fun init() {

        globalClass = Global(this)

        mCompositeDisposable = CompositeDisposable()

        mToolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // SRC_ATOP keeps the shape and alpha of the back arrow but replaces its colour with black
        // before it is set as the up indicator.
        val upArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material)
        upArrow.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        upArrow.setVisible(true, true)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        txtTitle.text = resources.getString(R.string.signup)

        btnSignUp.setOnClickListener {
            validation()
        }



        spinDepartment.setSelection(0, false)

        // The text field shows the chosen department's name, while the hidden choice itself comes
        // from the spinner, so tapping the field just opens the spinner's list.
        edtDepartmentType.setOnClickListener { spinDepartment.performClick() }


        // Starts loading departments during init, so a progress dialog is already showing when
        // setTypeface runs.
        getDepartmentType()
        // Hide the bottom bar while the soft keyboard takes up screen space
        relMain.viewTreeObserver.addOnGlobalLayoutListener {
            // The gap is in pixels. For example, a root height of 1920 and a layout height of 1100
            // give 820, which is above 100, so the bar is hidden. A gap of 0 shows it again.
            if (relMain.rootView.height - relMain.height > 100) {
                lnrBottom.visibility = View.GONE
            } else {
                lnrBottom.visibility = View.VISIBLE
            }
        }

    }

    private fun getDepartmentType(){
        showProgress()
        val requestInterface = RequestInterface.create()
        // subscribeOn moves the request onto the io scheduler. observeOn delivers the result on
        // the main thread, which the view updates inside the callbacks require.
        mCompositeDisposable?.add(
            requestInterface.getDepartmentType(Global.DOMAIN + "department-list")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    dismissProgress()
                    // This checks the status field of the parsed body, not the HTTP code, so a
                    // response parsed with any other status goes to the snackbar branch.
                    if (result.status == 200) {

                        // The adapter is built from result.data, so its row order matches the list
                        // order that the selection listener indexes by position.
                        val spinadapter: SpinnerAdapter = SpinnerAdapter(this, R.layout.spinner_items, result.data, resources)
                        spinDepartment.adapter = spinadapter

                        spinDepartment.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onNothingSelected(parent: AdapterView<*>?) {
                                TODO("not implemented")
                            }

                            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {

                                // Prefixing with an empty string turns the id into a String
                                // whatever its declared type, which matches the String the request
                                // model expects.
                                strDepartmentType = "" + result.data[position].department_id

                                edtDepartmentType.setText(result.data[position].name)
                            }
                        }


                    } else {
                        Global.showSnackbar(relMain, result.message, this)
                        dismissProgress()
                    }

                }) { error ->
                    dismissProgress()
                    // Any failure, whether network or parsing, gets the same generic retry
                    // message; the error object itself is not inspected.
                    Global.showSnackbar(relMain, getString(R.string.pls_try_again), this)
                }
        )
    }

    // Reads every input, then tests the rules top to bottom and stops at the first failure with a
    // single snackbar. RegisterApi is called only when every rule passes. For example, a
    // five-character password reports the length message even if the phone field is also empty.
    private fun validation() {

        strName = edtName.text.toString()
        strEmail = edtEmail.text.toString()
        strPass = edtPassword.text.toString()
        strConfPass = edtConfPassword.text.toString()
        strPhone = edtPhone.text.toString()
        strAddress = edtAddress.text.toString()
        strPassportNo = edtPassportNo.text.toString()
        strPassportIssued = edtPassportIssuedPlace.text.toString()
        strCdcNo = edtCdcNo.text.toString()
        strCdcIssued = edtCdcIssedFrom.text.toString()
        strPositionApplied = edtPositionApplied.text.toString()
        strIndosNo = edtIndosNo.text.toString()


        if (strName!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_name), this)
        } else if (strEmail!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_email), this)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_valid_email), this)
        } else if (strPass!!.length < 6) {
            Global.showSnackbar(relMain, resources.getString(R.string.pass_length), this)
        } else if (strPass != strConfPass) {
            Global.showSnackbar(relMain, resources.getString(R.string.pass_match), this)
        } else if (strPhone!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_phone), this)
        } else if (strPhone!!.length != 10) {
            Global.showSnackbar(relMain, resources.getString(R.string.phone_no_length), this)
        } else if (strAddress!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_add), this)
        } else if (strPassportNo!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_passport_no), this)
        } else if (strPassportIssued!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_passport_issued_place), this)
        } else if (strCdcNo!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_cdc_no), this)
        } else if (strCdcIssued!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_cdc_issued_from), this)
        } else if (strPositionApplied!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_position), this)
        } else if (strDepartmentType.isNullOrEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.select_department), this)
        } else if (strIndosNo!!.isEmpty()) {
            Global.showSnackbar(relMain, resources.getString(R.string.enter_indos), this)
        } else {
            RegisterApi()
        }
    }

    // Builds the request model with positional arguments, so the order here must match
    // RegisterRequestModel's constructor. The assertions hold because validation assigned every
    // field before calling this.
    private fun RegisterApi() {

        showProgress()
        val requestInterface = RequestInterface.create()
        val userModel = RegisterRequestModel(
            strName!!,
            strEmail!!,
            strPass!!,
            strPhone!!,
            strAddress!!,
            strPassportNo!!,
            strPassportIssued!!,
            strCdcNo!!,
            strCdcIssued!!,
            strPositionApplied!!,
            strDepartmentType!!,
            strIndosNo!!
        )
        // On a 200 status it saves the login flag and each returned profile field, then opens the
        // tutorial screen. Any other status keeps the user on the form with the server's message.
        mCompositeDisposable?.add(
            requestInterface.registerUser(Global.DOMAIN + "register", userModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    if (result.status == 200) {
                        dismissProgress()
                        // Marks the user as logged in using the registration response, without a
                        // separate login request.
                        SharedPreferencesManager.writeBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, true)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_NAME, result.data.name)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_EMAIL_ID, result.data.email)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_STUDENT_ID, result.data.student_id)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_PHONE, result.data.phone)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_ADDRESS, result.data.address)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_NO, result.data.passport_number)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_ISSUED_PLACE, result.data.passport_issued_place)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_NO, result.data.cdc_number)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_ISSUED_PLACE, result.data.cdc_issued_place)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_POSITION_APPLIED, result.data.position_applied)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_DEPT_TYPE, result.data.department_type)
                        SharedPreferencesManager.writeString(this, Constants.PREFS_INDOS_NO, result.data.indos_number)
                        val intent = Intent(this, TutorialCodeActivity::class.java)
                        // The flag is passed as the string "yes", not a boolean, so the receiving
                        // screen must read it as a string.
                        intent.putExtra("isFromLogin", "yes")
                        startActivity(intent)
                        // Finishing removes the form from the back stack, so pressing back from
                        // the tutorial does not return here.
                        finish()
                    } else {
                        Global.showSnackbar(relMain, result.message, this)
                        dismissProgress()
                    }

                }) { error ->
                    dismissProgress()
                    Global.showSnackbar(relMain, getString(R.string.pls_try_again), this)
                }
        )
    }

    // Creates a new non-cancelable spinner dialog each call, so the back key cannot close it and
    // only dismissProgress removes it.
    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    // Must follow at least one showProgress call; if no dialog was ever created, the assertion
    // throws.
    fun dismissProgress() {
        progressDialog!!.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending request, so a response that arrives after destruction never
        // reaches the callbacks that touch views.
        mCompositeDisposable?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow hides the keyboard first and then closes the screen,
            // returning true to mark the event as handled.
            android.R.id.home -> {
                hideKeyboard()
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // Uses the focused view's window token. When nothing has focus, a new View stands in so the
    // assertion below has an object to read. Flag 0 requests no extra hide options.
    fun hideKeyboard() {
        var view: View? = null
        view = if (currentFocus == null) {
            View(this)
        } else {
            currentFocus
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }



}
