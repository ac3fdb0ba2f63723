/*
 * Gives helpers bound to one Context. Construction stores the AppController and applies the locale
 * saved under "lang_new". The font methods return asset file names, which AppController passes to
 * Typeface.createFromAsset. Only fontMediumText depends on the language argument. AlertMsg shows a
 * one-button dialog styled with AppController's normal font. The companion holds the backend and
 * placeholder-image URLs, a session value and snackbar helpers.
 */
package com.obvidor.nimbus.Util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obvidor.nimbus.R
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class Global(context: Context) {
    private val context = context
    internal var progressDialog: ProgressDialog? = null
    private var loading: Dialog? = null
    private val appController: AppController
    private var mCompositeDisposable: CompositeDisposable? = null


    /**
     * Reads "lang_new" (default "en"), makes it the default Locale and updates this context's
     * resources. AppController.changeLanguage is what writes that key.
     */
    fun setContext() {
        val locale: Locale
        val config: Configuration
        locale = Locale(SharedPreferencesManager.getString(context, "lang_new", "en"))
        Locale.setDefault(locale)
        config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(config, null)
    }

    init {
        // Throws ClassCastException if the application class is not AppController.
        appController = context.applicationContext as AppController
        setContext()
    }


    /**
     * Gives the same file name whatever language string is passed.
     */
    fun fontBold(f: String): String {
        return "Gotham-Medium.otf"
    }

    fun fontBoldDark(f: String): String {
        return "Gotham Bold.otf"

    }

    fun fontNormal(f: String): String {
        return "Gotham-Light.otf"

    }

    fun fontThin(f: String): String {
        return "Gotham-Thin.otf"

    }

    /**
     * Only the exact string "en" selects the Gotham file. "ar", "" or any other value selects the
     * Cairo file.
     */
    fun fontMediumText(f: String): String {
        var font: String
        when {
            f.equals("en") -> font = "Gotham Regular.otf"
            else -> font = "Cairo-Regular.ttf"
        }

        return font
    }


    fun fontLightText(f: String): String {
        var font = "Gotham-Light.otf"

        return font
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through the OK button. show()
     * has to come before getButton and findViewById, because the dialog's views do not exist until
     * it is shown. The fonts come from AppController.instance, so they must already be loaded.
     */
    fun AlertMsg(msg: CharSequence) {

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setMessage(msg).setCancelable(false)
                .setPositiveButton(context.resources.getString(R.string.ok)) { dialog, id -> dialog.dismiss() }
        val alertDialog = alertBuilder.create()
        alertDialog.show()
        val b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        b.setTypeface(AppController.instance.normalFont)
        val textView = alertDialog
                .findViewById(android.R.id.message) as TextView
        textView.typeface = AppController.instance.normalFont
    }

    companion object {
        private var TAG = "APP"
        // The system property "nimbus.domain" points the app at another backend.
        var DOMAIN = System.getProperty("nimbus.domain", "http://backend.example/ws/")
            private set
        var strNoImage = "http://media.example/archivo/ver/00000/noimage.png?ancho=300&largo=400"
            private set


        var SESSIONTIME: Long = 90000

        /**
         * Pins the snackbar full-width at the bottom, allows up to 3 lines at 16sp and uses a red
         * background.
         */
        fun showSnackbar(view: View, message: String, activity: Activity) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

            val snackBarView = snackbar.getView()
            val parms = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            parms.gravity = Gravity.BOTTOM
            snackBarView.setLayoutParams(parms)
            val text = snackBarView.findViewById(R.id.snackbar_text) as TextView
            text.maxLines = 3
            text.textSize = 16f
            snackBarView.setBackgroundColor(Color.parseColor("#ff0000"))

            snackbar.show()
        }

        /**
         * Same layout and text settings as showSnackbar but keeps the default background colour.
         */
        fun showBlackSnackbar(view: View, message: String, activity: Activity) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

            val snackBarView = snackbar.getView()
            val parms = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            parms.gravity = Gravity.BOTTOM
            snackBarView.setLayoutParams(parms)
            val text = snackBarView.findViewById(R.id.snackbar_text) as TextView
            text.maxLines = 3
            text.textSize = 16f

            snackbar.show()
        }

        /**
         * Same as showSnackbar except the message can use up to 5 lines, and it needs no Activity.
         */
        fun showCustomSnackbar(view: View, message: String) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

            val snackBarView = snackbar.getView()
            val parms = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            parms.gravity = Gravity.BOTTOM
            snackBarView.setLayoutParams(parms)
            val text = snackBarView.findViewById(R.id.snackbar_text) as TextView
            text.maxLines = 5
            text.textSize = 16f
            snackBarView.setBackgroundColor(Color.parseColor("#ff0000"))

            snackbar.show()
        }


        /**
         * The parameter is non-null, so a null passed from Java fails Kotlin's parameter check
         * before the body runs. An empty string is returned as "".
         */
        fun checkIfNull(strValue: String): String {
            return if (strValue.length == 0) "" else strValue
        }
    }


}
