/*
 * Drives the account screens end to end under Robolectric against BackendStub: log in, sign up,
 * forgot password, edit profile, log out, and leaving a screen while its request is out. Each test
 * types into real views and taps. It then lets the main looper run until the reply lands and
 * checks the snackbar, the dialog, the started intent and the preference keys the screens write.
 * AppTestSupport resets the stub and the preference cache before each test, so no test sees
 * another's writes.
 */
package com.obvidor.nimbus

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import com.obvidor.nimbus.EditProfile.EditProfileActivity
import com.obvidor.nimbus.ForgotPassword.ForgotPasswordActivity
import com.obvidor.nimbus.Home.HomePageActivity
import com.obvidor.nimbus.Login.LoginActivity
import com.obvidor.nimbus.Questionaries.QuestionariesActivity
import com.obvidor.nimbus.Register.RegisterActivity
import com.obvidor.nimbus.TutorialCode.TutorialCodeActivity
import com.obvidor.nimbus.Util.SharedPreferencesManager
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestSupport() {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Returns the texts in the order the ids are given, which the list assertions below rely on.
     */
    private fun Activity.fields(vararg ids: Int) = ids.map { findViewById<EditText>(it).text.toString() }

    /**
     * Clicks, then drains the main looper, so whatever the click posted (snackbar, dialog, started
     * intent) is in place before the next check. Backend replies need waitUntil instead.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Returns the screen right after the tap, while the request may still be out, so callers wait
     * for its result.
     */
    private fun logInAs(user: String, password: String): LoginActivity = start(LoginActivity::class.java).apply {
        type(R.id.edtUsername, user)
        type(R.id.edtPassword, password)
        tap(R.id.btnLogin)
    }

    /**
     * Fakes a logged-in student 1 with a stored profile by writing the preference keys that the
     * edit and logout checks below read, without going through the login screen.
     */
    private fun storeProfileOfAsha() {
        logIn("1")
        listOf("asdf" to "Asha Rao", "a@a.com" to "asha@nimbus.test", "9823" to "9876543210", "Address" to "12 Harbour Road")
                .forEach { (key, value) -> SharedPreferencesManager.writeString(app, key, value) }
    }

    @Test
    fun logInStoresTheProfileAndOpensTutorialCode() {
        // The key "123" receives the student id, the same key logIn writes; the name under "asdf"
        // comes from the stub's reply for this student.
        val login = logInAs("asha@nimbus.test", "secret1")
        waitForStart(login)
        assertEquals("1", stored("123"))
        assertEquals("Asha Rao", stored("asdf"))
        assertTrue(SharedPreferencesManager.getBoolean(app, "is_user_login", false))
        // follow pops the intent that waitForStart only peeked at, and fails if it names another
        // screen.
        val code = follow(login, TutorialCodeActivity::class.java)
        // The success snackbar is shown by the newly started screen, so it is read from that
        // screen and not from login.
        assertEquals("Logged in successfully", snackbar(code))
        // A session screen keeps its own state beside the profile; the profile stays whole.
        Robolectric.buildActivity(QuestionariesActivity::class.java).setup()
        // These values are read through a freshly started EditProfileActivity, so they come from
        // storage and not from any screen still open.
        assertEquals(listOf("P1234567", "C7654321", "I0001", "1"),
                start(EditProfileActivity::class.java).fields(R.id.edtPassportNo, R.id.edtCdcNo, R.id.edtIndosNo, R.id.edtDepartmentType))
    }

    @Test
    fun logInChecksSendNothing() {
        // Each of these checks fails before any request is made, so the snackbar is there right
        // after the tap. "abc" has 3 characters, under the minimum of 6.
        assertEquals("Please enter your user name", snackbar(logInAs("", "secret1")))
        assertEquals("Please enter your password", snackbar(logInAs("asha@nimbus.test", "")))
        assertEquals("Password must be at least 6 characters", snackbar(logInAs("asha@nimbus.test", "abc")))
        // This comes last because the cleared network stays cleared for the rest of the test.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = logInAs("asha@nimbus.test", "secret1")
        assertEquals("No internet connection", snackbar(offline))
        // No progress dialog and no started screen show that no request was attempted.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(offline).peekNextStartedActivity())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = logInAs("asha@nimbus.test", "wrong-password")
        // The message only arrives with the reply, so the looper runs until it appears or 10
        // seconds pass.
        waitUntil { snackbar(login) == "Invalid user name or password" }
        // The default here is false, so a flag that was never written passes too.
        assertFalse(SharedPreferencesManager.getBoolean(app, "is_user_login", false))
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun loginLinksAndBackTwiceExits() {
        val login = start(LoginActivity::class.java)
        // nextStartedActivity removes the intent it returns, so the next check sees only the
        // sign-up intent.
        login.tap(R.id.txtForgotPassowrd)
        assertEquals(ForgotPasswordActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        login.tap(R.id.txtSignUp)
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Both presses happen with the looper clock unmoved, so the second press still falls
        // within the first one's warning.
        login.onBackPressed()
        assertEquals("Press back once again to close the app", snackbar(login))
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }

    /**
     * Fills every field with valid values so that each test breaks only the one it checks. The
     * seven free-text fields get X0 to X6 in list order, so passport is X1, CDC is X3 and INDoS is
     * X6.
     */
    private fun signUpForm(email: String): RegisterActivity {
        val register = start(RegisterActivity::class.java)
        // The department list comes from the backend, and the spinner has no adapter until that
        // reply is applied.
        waitUntil { register.spinDepartment.adapter != null }
        register.edtName.setText("Meera Iyer")
        register.edtEmail.setText(email)
        register.edtPassword.setText("secret3")
        register.edtConfPassword.setText("secret3")
        register.edtPhone.setText("9000000003")
        listOf(register.edtAddress, register.edtPassportNo, register.edtPassportIssuedPlace, register.edtCdcNo,
                register.edtCdcIssedFrom, register.edtPositionApplied, register.edtIndosNo).forEachIndexed { i, field -> field.setText("X$i") }
        return register
    }

    @Test
    fun signUpStoresTheProfileAndTheNewStudentCanLogIn() {
        val register = signUpForm("meera@nimbus.test")
        // The stub supplies three departments, and the first, Deck, is shown by default.
        assertEquals(3, register.spinDepartment.adapter.count)
        assertEquals("Deck", register.edtDepartmentType.text.toString())
        // A Spinner may report a selection without an item view.
        register.spinDepartment.onItemSelectedListener!!.onItemSelected(register.spinDepartment, null, 1, 1)
        assertEquals("Engine", register.edtDepartmentType.text.toString())
        register.btnSignUp.performClick()
        waitForStart(register)
        follow(register, TutorialCodeActivity::class.java)
        // The stub assigns the new student id 3.
        assertEquals("3", stored("123"))
        assertEquals("meera@nimbus.test", stored("a@a.com"))
        // After position 1 (Engine) was chosen, the stored department reads "2"; X1, X3 and X6 are
        // signUpForm's passport, CDC and INDoS values.
        assertEquals(listOf("X1", "X3", "X6", "2"),
                start(EditProfileActivity::class.java).fields(R.id.edtPassportNo, R.id.edtCdcNo, R.id.edtIndosNo, R.id.edtDepartmentType))

        // Logging in with the new password gets the same id, so the stub kept the registration for
        // the rest of the test.
        val login = logInAs("meera@nimbus.test", "secret3")
        waitForStart(login)
        assertEquals("3", stored("123"))
    }

    @Test
    fun signUpChecksRunInOrder() {
        val register = signUpForm("meera@nimbus.test")
        // Clicks, reads the snackbar, then repairs only that fault, so the next click reports the
        // next check. All these checks run before any request, so no waiting is needed.
        fun check(expected: String, fix: () -> Unit) {
            register.btnSignUp.performClick()
            assertEquals(expected, snackbar(register))
            fix()
        }
        // Every fault is set up front; since a click reports only the first failing check, the
        // sequence of messages proves the order.
        register.edtName.setText("")
        register.edtPhone.setText("12345")
        // The confirmation differs from the later password secret3, so it fails as soon as the
        // length check passes.
        register.edtConfPassword.setText("other1")
        register.edtPassword.setText("abc")
        register.edtEmail.setText("")
        register.edtIndosNo.setText("")
        check("Please enter your name") { register.edtName.setText("Meera Iyer") }
        // A value without "@" is now rejected as invalid rather than as empty.
        check("Please enter your e-mail address") { register.edtEmail.setText("meera.at.nimbus") }
        check("Please enter a valid e-mail address") { register.edtEmail.setText("meera@nimbus.test") }
        check("Password must be at least 6 characters") { register.edtPassword.setText("secret3") }
        check("Passwords do not match") { register.edtConfPassword.setText("secret3") }
        // "12345" has 5 digits; the replacement has 10.
        check("Phone number must have 10 digits") { register.edtPhone.setText("9000000003") }
        check("Please enter your INDoS number") { register.edtIndosNo.setText("X9") }
        // The last repair is not followed by a click, so no screen was started.
        assertNull(shadowOf(register).peekNextStartedActivity())
    }

    @Test
    fun takenEmailShowsTheServersMessage() {
        val register = signUpForm("asha@nimbus.test")
        register.btnSignUp.performClick()
        waitUntil { snackbar(register) == "This e-mail address is already registered" }
        assertNull(shadowOf(register).peekNextStartedActivity())
    }

    @Test
    fun forgotPasswordChecksThenConfirms() {
        val forgot = start(ForgotPasswordActivity::class.java)
        // An empty e-mail is caught before any request is sent.
        forgot.tap(R.id.btnProcess)
        assertEquals("Please enter your e-mail address", snackbar(forgot))
        forgot.type(R.id.edtEmail, "asha.nimbus")
        forgot.tap(R.id.btnProcess)
        assertEquals("Please enter a valid e-mail address", snackbar(forgot))
        forgot.type(R.id.edtEmail, "asha@nimbus.test")
        forgot.tap(R.id.btnProcess)
        // The confirmation is an AlertDialog shown after the reply, so the test waits for that
        // dialog.
        waitForDialog()
        // The message repeats the address that was sent.
        assertEquals("A link to reset your password has been sent to asha@nimbus.test.", dialogMessage())
        click(dialog(), R.id.btnOk)
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun editProfileSendsTheAddressAndStoresWhatTheServerReturns() {
        storeProfileOfAsha()
        val edit = start(EditProfileActivity::class.java)
        assertEquals("Asha Rao", edit.findViewById<EditText>(R.id.edtName).text.toString())
        assertEquals("12 Harbour Road", edit.findViewById<EditText>(R.id.edtAddress).text.toString())
        edit.type(R.id.edtAddress, "7 Lighthouse Street")
        // Inside answering, every call gets "not json", which cannot be read as a response model,
        // and the screen shows its generic message. DOMAIN is restored when the block ends.
        answering("not json") {
            edit.tap(R.id.btnUpdate)
            waitUntil { snackbar(edit) == "Something went wrong, please try again" }
        }
        // The same tap again, which now reaches BackendStub.
        edit.tap(R.id.btnUpdate)
        waitForDialog()
        assertEquals("Your profile has been updated.", dialogMessage())
        // The address is stored only after a successful reply; in the leave test below it stays 12
        // Harbour Road.
        assertEquals("7 Lighthouse Street", stored("Address"))
        click(dialog(), R.id.btnOk)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun editProfileChecksAndThePasswordChange() {
        storeProfileOfAsha()
        val edit = start(EditProfileActivity::class.java)
        // Taps and reads the snackbar at once, because these checks are all local.
        fun update(): String? {
            edit.tap(R.id.btnUpdate)
            return snackbar(edit)
        }
        // The name is checked before the phone.
        edit.type(R.id.edtName, "")
        assertEquals("Please enter your name", update())
        edit.type(R.id.edtName, "Asha Rao")
        edit.type(R.id.edtPhone, "")
        assertEquals("Please enter your phone number", update())
        // With a current password the phone is not checked; the new one must be valid and confirmed.
        edit.type(R.id.edtPassword, "secret1")
        // "new" has 3 characters.
        edit.type(R.id.edtNewPassword, "new")
        assertEquals("Password must be at least 6 characters", update())
        edit.type(R.id.edtNewPassword, "secret7")
        edit.type(R.id.edtConfPassword, "secret8")
        assertEquals("Passwords do not match", update())
        edit.type(R.id.edtConfPassword, "secret7")
        // A wrong current password passes the local checks and is refused by the backend, so its
        // message is awaited.
        edit.type(R.id.edtPassword, "secret0")
        edit.tap(R.id.btnUpdate)
        waitUntil { snackbar(edit) == "The current password is wrong" }
        edit.type(R.id.edtPassword, "secret1")
        edit.tap(R.id.btnUpdate)
        waitForDialog()
        // Logging in with secret7 afterwards shows that the stub stored the new password;
        // waitForStart gives up after 10 seconds.
        waitForStart(logInAs("asha@nimbus.test", "secret7"))
    }

    @Test
    fun leavingAScreenWhileItsRequestIsOutDropsTheReply() {
        // The screen is paused, stopped and destroyed right after the click, while the reply is
        // still out. After the 500 ms wait, none of the reply's effects have taken place.
        val login = leaveWhileWaiting(Robolectric.buildActivity(LoginActivity::class.java).setup().apply {
            get().type(R.id.edtUsername, "asha@nimbus.test")
            get().type(R.id.edtPassword, "secret1")
            get().findViewById<View>(R.id.btnLogin).performClick()
        })
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(SharedPreferencesManager.getBoolean(app, "is_user_login", false))

        // Only create() runs before the screen is torn down, and the spinner never gets its
        // department list.
        val register = leaveWhileWaiting(Robolectric.buildActivity(RegisterActivity::class.java).create())
        assertNull(register.spinDepartment.adapter)

        leaveWhileWaiting(Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().apply {
            get().type(R.id.edtEmail, "asha@nimbus.test")
            get().findViewById<View>(R.id.btnProcess).performClick()
        })
        // The latest dialog is still the progress dialog, not the confirmation AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)

        storeProfileOfAsha()
        leaveWhileWaiting(Robolectric.buildActivity(EditProfileActivity::class.java).setup().apply {
            get().type(R.id.edtAddress, "7 Lighthouse Street")
            get().findViewById<View>(R.id.btnUpdate).performClick()
        })
        // The stored address is unchanged, so the reply was not applied.
        assertEquals("12 Harbour Road", stored("Address"))
    }

    /**
     * Taps logout, confirms, and checks the restart into the login screen in a new, cleared task.
     * It also checks that "123" and "Morgan" are emptied and the login flag is false. The flag is
     * read with default true, so it must actually be written false, while stored's default "" also
     * accepts a removed key.
     */
    private fun assertLogsOut(screen: Activity) {
        screen.tap(R.id.imgLogout)
        assertEquals("Do you want to log out?", dialogMessage())
        click(dialog(), R.id.btnProceed)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // Exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertFalse(SharedPreferencesManager.getBoolean(app, "is_user_login", true))
        assertEquals("", stored("123"))
        assertEquals("", stored("Morgan"))
    }

    @Test
    fun logoutFromTutorialCodeHomePageAndEditProfile() {
        // Logging out clears the keys, so each screen needs the profile written again first.
        storeProfileOfAsha()
        assertLogsOut(start(TutorialCodeActivity::class.java))
        storeProfileOfAsha()
        // The home page is given a tutorial code under "Morgan" before it starts.
        SharedPreferencesManager.writeString(app, "Morgan", "SAFE101")
        val home = start(HomePageActivity::class.java)
        // Null never equals false, so this waits until a dialog has been shown and then hidden,
        // not merely until none is showing.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertLogsOut(home)
        storeProfileOfAsha()
        assertLogsOut(start(EditProfileActivity::class.java))
    }
}
