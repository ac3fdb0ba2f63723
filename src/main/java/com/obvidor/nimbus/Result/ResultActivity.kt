/*
 * Shows the result screen and ends the user's session. onCreate stops the session timer service,
 * clears the stored progress keys, marks the tutorial as completed, sets fonts and fills in the
 * result note. The logout button opens a confirmation dialog. Its proceed action wipes the login,
 * profile and session values held through SharedPreferencesManager and starts LoginActivity as a
 * fresh task. onPause does the same wipe and restart when the screen is left without that
 * confirmation; boolLogoutClicked, shared by both paths, keeps the work from running twice after a
 * confirmed logout.
 */
package com.obvidor.nimbus.Result

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Util.AppController
import com.obvidor.nimbus.Util.Constants
import com.obvidor.nimbus.Util.SessionTimerService
import com.obvidor.nimbus.Util.SharedPreferencesManager

import kotlinx.android.synthetic.main.activity_result.*

class ResultActivity : AppCompatActivity() {

    var totalMarks: Int = 0
    var totalQues: Int = 0
    var highestMarks: String = ""

    // The lazy delegate caches the first value read, so a later change to the stored tutorial name
    // is not reflected in this instance.
    val strTutorial by lazy { SharedPreferencesManager.getString(this, Constants.PREFS_TUTORIAL_NAME, "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // An explicit intent naming the service class; stopService ends that service whether or
        // not this screen started it, and has no effect if it is not running.
        var serviceSessionTimer = Intent(
                getApplicationContext(),
                SessionTimerService::class.java
        )
        stopService(serviceSessionTimer)

        // Clears the per-session question, answer and timing values as soon as the result is
        // shown. The login and profile values stay until logout or onPause.
        SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES_TOTAL, "")
        SharedPreferencesManager.writeString(
                this,
                Constants.PREFS_SOLVED_ANS,
                ""
        )
        SharedPreferencesManager.writeString(
                this,
                Constants.PREFS_SOLVED_QUES, ""
        )
        SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
        // Set to "1" here and reset to "" by both logout paths, so the completed mark only lasts
        // while this screen is active.
        SharedPreferencesManager.writeString(
                this,
                Constants.PREFS_TUTORIAL_COMPLETED, "1"
        )

        txtTitle.setText(resources.getString(R.string.result))

        imgView.visibility = View.GONE

        txtTitle.typeface = AppController.getInstance().getBoldFont()
        txtResultNote.typeface = AppController.getInstance().getNormalFont()
        txtResult.typeface = AppController.getInstance().getNormalFont()
        txtMarks.typeface = AppController.getInstance().getNormalFont()
        btnLogout.typeface = AppController.getInstance().getBoldFont()
        txtResultValue.typeface = AppController.getInstance().getBoldFont()
        txtCongrats.typeface = AppController.getInstance().getBoldFont()
        txtThankyou.typeface = AppController.getInstance().getBoldFont()

        // strTutorial is read once, here, when the activity has its context. When nothing is
        // stored under the key, the empty-string default is inserted into the message.
        txtResultNote.text = String.format(resources.getString(R.string.success_feedback), strTutorial)


        btnLogout.setOnClickListener {
            val mView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
            val mBuilder = AlertDialog.Builder(this).setView(mView)
            // The dialog's views are looked up only after show(), because the dialog's content
            // view is installed when it is first shown; looking them up earlier could return null.
            val mAlertDialog: AlertDialog = mBuilder.show()
            mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).text =
                    resources.getString(R.string.logout_text)
            // The shared custom_alert_dialog layout is reduced to a single message with yes and no
            // buttons by hiding its title, subtitle and divider.
            mAlertDialog.findViewById<TextView>(R.id.txtAlertTitle).visibility = View.GONE
            mAlertDialog.findViewById<TextView>(R.id.txtAlertSubtitle).visibility = View.GONE
            mAlertDialog.findViewById<LinearLayout>(R.id.lnrDivAlert).visibility = View.GONE
            mAlertDialog.findViewById<TextView>(R.id.txtAlertMsg).typeface =
                    AppController.getInstance().getNormalFont()
            mAlertDialog.findViewById<Button>(R.id.btnCancel).typeface =
                    AppController.getInstance().getBoldFont()
            mAlertDialog.findViewById<Button>(R.id.btnProceed).typeface =
                    AppController.getInstance().getBoldFont()

            mAlertDialog.findViewById<Button>(R.id.btnProceed).text =
                    resources.getString(R.string.yes)
            mAlertDialog.findViewById<Button>(R.id.btnCancel).text = resources.getString(R.string.no)

            // Confirming logout is the only place boolLogoutClicked becomes true.
            mAlertDialog.findViewById<Button>(R.id.btnProceed).setOnClickListener {
                mAlertDialog.dismiss()
                // Set before startActivity. Launching LoginActivity pauses this activity, and
                // without the flag onPause would repeat every write below and start LoginActivity
                // a second time.
                boolLogoutClicked = true

                // Clearing the logged-in flag and the identity fields lets LoginActivity start
                // from an empty state. The session, solved-question and tutorial keys are written
                // here as well, so both exit paths leave the same set of keys empty.
                SharedPreferencesManager.writeBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, false)
                SharedPreferencesManager.writeString(this, Constants.PREFS_STUDENT_ID, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_NAME, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_PHONE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_EMAIL_ID, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_ADDRESS, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES_TOTAL, "")
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_SOLVED_ANS,
                        ""
                )
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_SOLVED_QUES,
                        ""
                )
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_PASSPORT_NO,
                        ""
                )
                SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_ISSUED_PLACE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_NO, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_ISSUED_PLACE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_POSITION_APPLIED, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_DEPT_TYPE, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_INDOS_NO, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_OVER, "")
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_SESSION_CODE,
                        ""
                )
                SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_SOLVED_QUES_TOTAL,
                        ""
                )
                SharedPreferencesManager.writeString(
                        this,
                        Constants.PREFS_SOLVED_ANS,
                        ""
                )
                SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES, "")
                SharedPreferencesManager.writeString(this, Constants.PREFS_TUTORIAL_COMPLETED, "")

                val intent = Intent(this, LoginActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
                // Together they finish every activity in the task, including this one, so
                // LoginActivity becomes the root and Back cannot return to the result.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            // Cancel only closes the dialog, so the session and flag stay as they were and the
            // user remains on the result screen.
            mAlertDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                mAlertDialog.dismiss()
            }
        }

    }

    // Starts false for each new instance and is never reset, so after one confirmed logout every
    // later pause of this instance skips the wipe.
    var boolLogoutClicked: Boolean = false

    // Leaving the result screen without confirming logout still clears the session and returns to login
    override fun onPause() {

        // The dialog opened by btnLogout belongs to this activity's window, so showing it does not
        // pause the activity. This branch runs when the screen is left in some other way, such as
        // pressing Home or opening another app.
        super.onPause()
        if (!boolLogoutClicked) {
            // Holds the same writes, in the same order, as the proceed listener. A key added to
            // one list has to be added to the other, or logging out by leaving the screen would
            // keep that value.
            SharedPreferencesManager.writeBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, false)
            SharedPreferencesManager.writeString(this, Constants.PREFS_STUDENT_ID, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_NAME, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_PHONE, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_EMAIL_ID, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_ADDRESS, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES_TOTAL, "")
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_ANS,
                    ""
            )
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_QUES,
                    ""
            )
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_PASSPORT_NO,
                    ""
            )
            SharedPreferencesManager.writeString(this, Constants.PREFS_PASSPORT_ISSUED_PLACE, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_NO, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_CDC_ISSUED_PLACE, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_POSITION_APPLIED, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_DEPT_TYPE, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_INDOS_NO, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_OVER, "")
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SESSION_CODE,
                    ""
            )
            SharedPreferencesManager.writeString(this, Constants.PREFS_SESSION_TIMING, "")
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_QUES_TOTAL,
                    ""
            )
            SharedPreferencesManager.writeString(
                    this,
                    Constants.PREFS_SOLVED_ANS,
                    ""
            )
            SharedPreferencesManager.writeString(this, Constants.PREFS_SOLVED_QUES, "")
            SharedPreferencesManager.writeString(this, Constants.PREFS_TUTORIAL_COMPLETED, "")

            // Because this is onPause, the user is taken to the login screen on the next return to
            // the app, even after leaving only briefly. For example, a user who presses Home and
            // then reopens the app finds LoginActivity as the only activity in the task.
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
