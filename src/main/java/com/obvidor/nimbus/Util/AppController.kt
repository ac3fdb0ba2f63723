/*
 * Acts as the Android Application object and holds app-wide state: font Typefaces loaded from
 * assets, device and version strings, and an Arabic/English flag kept in the "lang" preference.
 * onCreate sets the static instance, builds a Global, applies the stored language through
 * changeLanguage, resets the push counter and loads the fonts from file names supplied by Global.
 * changeLanguage saves both the "lang_new" and "lang" preferences, sets the default Locale and the
 * resource configuration, and then calls setFont to reload the Typefaces. globalclass must be
 * assigned before changeLanguage runs, because setFont dereferences it with !!.
 */
package com.obvidor.nimbus.Util

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import java.util.Locale

class AppController : Application() {
    /**
     * Reading either lateinit font before onCreate or setFont assigns it throws
     * UninitializedPropertyAccessException. Each language change assigns a new Typeface, so
     * callers that kept the old reference still hold the previous font.
     */
    @get:JvmName("boldFont") lateinit var boldFont: Typeface
    @get:JvmName("normalFont") lateinit var normalFont: Typeface
    var tabFont: Typeface? = null
    var buttonFont: Typeface? = null
    var fontBoldGotham: Typeface? = null
    var thinFont: Typeface? = null
    var Mediumfont: Typeface? = null
    var strPromoCode: String? = null

    var is_return: Boolean = false

    /**
     * Creates a new Typeface from assets on every call. The file is chosen by langArebic, which
     * reads the preference again each time.
     */
    fun getSemiBold(): Typeface {
        val font: Typeface
        when (langArebic) {
            false -> {
                font = Typeface.createFromAsset(assets, "Brandon_bld.otf")
            }
            else -> {
                font = Typeface.createFromAsset(assets, "Cairo-Bold.ttf")
            }
        }
        return font
    }

    val os_version = Build.VERSION.RELEASE
    val app_version = "1"
    val device_type = "Android"

    val device_model = Build.MODEL

    var device_token = ""

    private var deviceToken: String? = null

    var is_changed = false

    var left_menu_set = false

    var loc_prmisn = true
    var max_price = "0.0"

    internal var locale: Locale? = null

    // Always re-read from the stored preference.
    var langArebic: Boolean = false
        @JvmName("isLangArebic")
        get() {
            field = SharedPreferencesManager.getBoolean(this, "lang", false)
            return field
        }

    /**
     * Returns false when the login flag was never stored.
     */
    fun isLoggedIn(): Boolean {
        return SharedPreferencesManager.getBoolean(this, Constants.PREFS_IS_USER_LOGGED_IN, false)
    }



    private var langUrdu = false;

    /**
     * Maps the flag to "ar" or "en". Global.fontMediumText tests for exactly "en".
     */
    fun getLang(): String {
        return if (langArebic)
            "ar"
        else
            "en"
    }

    internal var globalclass: Global? = null
    override fun onCreate() {

        super.onCreate()

        // Set first so that code using AppController.instance, such as Global.AlertMsg, reaches
        // this running application.
        instance = this

        // Global's constructor casts applicationContext to AppController and applies the locale
        // stored under "lang_new".
        globalclass = Global(this)

        // On a first run there is no stored value, so false is read and changeLanguage saves "en"
        // and false.
        changeLanguage(langArebic)

        // commit writes synchronously, so the counter is 0 before onCreate returns.
        val editorpush = applicationContext.getSharedPreferences("push_detail", Context.MODE_PRIVATE).edit()
        editorpush.putInt("count", 0)
        editorpush.commit()


        val mgr = assets
        boldFont = Typeface.createFromAsset(mgr, globalclass!!.fontBold(getLang()))
        normalFont = Typeface.createFromAsset(mgr, globalclass!!.fontNormal(getLang()))

        Mediumfont = Typeface.createFromAsset(mgr, globalclass!!.fontMediumText(getLang()))
        thinFont = Typeface.createFromAsset(mgr, globalclass!!.fontThin(getLang()))

        fontBoldGotham = Typeface.createFromAsset(mgr, globalclass!!.fontBoldDark(getLang()))

        var fontLight = Typeface.createFromAsset(mgr, globalclass!!.fontLightText(getLang()))

        FontsOverride.setDefaultFont(this, "DEFAULT", globalclass!!.fontNormal(getLang()))

        FontsOverride.setDefaultFont(this, "MONOSPACE", globalclass!!.fontNormal(getLang()))
    }

    fun getBoldFont() = boldFont

    fun getNormalFont() = normalFont

    fun gerMediumFont(): Typeface {
        val font: Typeface
        when (langArebic) {
            false -> {
                font = Typeface.createFromAsset(assets, "Brandon_reg.otf")
            }
            else -> {
                font = Typeface.createFromAsset(assets, "Cairo-Regular.ttf")
            }
        }
        return font
    }


    /**
     * A null argument throws at lang!!. Both branches write "lang_new" and "lang" together, so
     * Global.setContext and langArebic see the same language.
     */
    fun changeLanguage(lang: Boolean?) {
        var locale: Locale? = null
        if (lang!!) {
            SharedPreferencesManager.writeString(applicationContext, "lang_new", "ar")
            SharedPreferencesManager.writeBoolean(applicationContext, "lang", true)
            locale = Locale("ar")
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            // Updating the base context's resources makes later string lookups resolve in the new
            // locale.
            baseContext.resources.updateConfiguration(config, null)
            setFont("ar")

        } else {
            SharedPreferencesManager.writeString(applicationContext, "lang_new", "en")
            SharedPreferencesManager.writeBoolean(applicationContext, "lang", false)
            locale = Locale("en")
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(config, null)
            setFont("en")

        }

    }

    /**
     * Requires globalclass to be non-null, so it can only run once onCreate has created Global.
     */
    fun setFont(lang: String) {
        val mgr = assets
        FontsOverride.setDefaultFont(this, "MONOSPACE", globalclass!!.fontNormal(lang))
        boldFont = Typeface.createFromAsset(mgr, globalclass!!.fontBold(lang))
        normalFont = Typeface.createFromAsset(mgr, globalclass!!.fontNormal(lang))
        Mediumfont = Typeface.createFromAsset(mgr, globalclass!!.fontMediumText(lang))
        thinFont = Typeface.createFromAsset(mgr, globalclass!!.fontThin(lang))
        fontBoldGotham = Typeface.createFromAsset(mgr, globalclass!!.fontBoldDark(lang))

        var fontLight = Typeface.createFromAsset(mgr, globalclass!!.fontLightText(lang))

        FontsOverride.setDefaultFont(this, "DEFAULT", globalclass!!.fontNormal(lang))

        FontsOverride.setDefaultFont(this, "MONOSPACE", globalclass!!.fontNormal(lang))
    }

    /**
     * After any configuration change, reapplies the language saved in the preferences, so the
     * app's locale and fonts follow "lang" and not the incoming configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changeLanguage(SharedPreferencesManager.getBoolean(this, "lang", false))
    }


    private fun initParse() {
    }

    companion object {
        private val TAG = AppController::class.java.getSimpleName()

        /**
         * Starts out holding a separately constructed AppController, which onCreate replaces with
         * the running application. The getter is synchronized, and only the private setter can
         * change the value.
         */
        @get:Synchronized @get:JvmName("instance")
        var instance: AppController = AppController()
            private set

        fun getInstance() = instance
    }



}
