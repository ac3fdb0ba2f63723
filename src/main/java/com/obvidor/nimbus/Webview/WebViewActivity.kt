/*
 * Shows a document, passed by URL in the "strUrl" extra, inside a WebView through the Google Drive
 * viewer. The toolbar title comes from the "toolbarHeader" extra, or from R.string.pdf. onCreate
 * keeps the saved state and calls init, which sets up the toolbar, reads the extras, then calls
 * handleWebView. handleWebView configures the settings, loads the page only on first creation, and
 * attaches a client. That client shows a non-cancelable spinner when a page starts and hides it
 * when the page finishes or fails. WebView history is saved and restored across recreation, and
 * the home arrow closes the activity.
 */
package com.obvidor.nimbus.Webview

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.obvidor.nimbus.R
import com.obvidor.nimbus.Util.AppController
import java.net.URLEncoder

class WebViewActivity : AppCompatActivity() {

    private var strUrl =""
    /**
     * Set true on the first show and never reset, so it only guards against dismissing before any
     * show.
     */
    private var isLoading = false
    var progressDialog: ProgressDialog?=null

    /**
     * Kept so handleWebView can skip loading when onRestoreInstanceState will bring the page back.
     */
    private var savedInstanceStateNew: Bundle? = null
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        savedInstanceStateNew = savedInstanceState

        init()
    }

    private fun init() {
        mToolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(mToolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The up arrow is tinted black with SRC_ATOP before it is set as the home indicator.
        val upArrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material)

        upArrow.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        upArrow.setVisible(true, true)

        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        progressDialog = ProgressDialog(this)
        findViewById<TextView>(R.id.txtTitle).typeface = AppController.instance.boldFont
        if (intent.hasExtra("strUrl"))
            // When the extra is missing, strUrl keeps its initial "".
            strUrl = intent.getStringExtra("strUrl")

        // The header is used only if it is present, non-null and non-empty; otherwise the title
        // falls back to R.string.pdf.
        if (intent.hasExtra("toolbarHeader") && intent.getStringExtra("toolbarHeader") != null &&
                intent.getStringExtra("toolbarHeader").isNotEmpty())
            findViewById<TextView>(R.id.txtTitle).text = intent.getStringExtra("toolbarHeader")
        else
            findViewById<TextView>(R.id.txtTitle).text = getString(R.string.pdf)

        handleWebView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward state in outState so it survives recreation.
        findViewById<WebView>(R.id.webView).saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs only when saved state exists, matching the skipped load in handleWebView.
        findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
    }


    private fun handleWebView() {
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort =true
        webSettings.javaScriptEnabled = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setLightTouchEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true

        // On recreation the load is skipped because restoreState supplies the page. URLEncoder
        // turns spaces into "+", so "a b.pdf" becomes "a+b.pdf".
        if (savedInstanceStateNew == null) {
            // The document opens through the Google Drive viewer with strUrl, encoded, as its url
            // parameter; strUrl stays "" when the extra is absent.
            val url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(strUrl, "UTF-8")

            findViewById<WebView>(R.id.webView).loadUrl(url)
        }

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any other scheme returns true, so the WebView does not load it and nothing else
                // handles it here.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Load HTTP and HTTPS requests normally
                    return false
                } else {
                    return true
                }
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                // Hides the spinner on a failed load; the dialog cannot be cancelled, so it would
                // otherwise stay up.
                hideProgressDialog()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // This can fire more than once per load, for example on redirects; each call
                // re-shows the same dialog instance.
                showProgressDialog()
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideProgressDialog()
            }
        }


        val web_settings = findViewById<WebView>(R.id.webView).settings
        web_settings.javaScriptEnabled = true
    }

    private fun showProgressDialog() {
        isLoading = true
        progressDialog!!.max = 100
        progressDialog!!.setMessage(getString(R.string.loading))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.progress
        // The user cannot dismiss it with back, so only hideProgressDialog or onDestroy removes
        // it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun hideProgressDialog() {
        if (isLoading && progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        // Dismissed before super so the dialog's window is not left attached to a destroyed
        // activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
