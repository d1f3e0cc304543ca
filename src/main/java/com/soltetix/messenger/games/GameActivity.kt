/*
 * Hosts a web game in a WebView. onCreate checks for the back button, progress bar, no-connection
 * view and WebView, stores them in RegisterViews, enables JavaScript, DOM storage and databases,
 * installs GameWebViewClient, turns on cookies and loads the URL from the launching intent's data.
 * Back presses walk the WebView history before leaving the screen. onResume switches between the
 * page and the no-connection view according to the network state. The WebView's state is saved and
 * restored with the activity's state, and cookies are flushed on destroy.
 */
package com.soltetix.messenger.games

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.ActionClickListener
import app.actions.BaseActivity
import app.games.GameWebViewClient
import app.media.RegisterViews
import app.view.ViewFinder
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.NoInternetView

class GameActivity : BaseActivity() {
    /**
     * Slots follow the constructor call in onCreate: firstView is the back button, secondView the
     * progress bar, thirdView the no-connection view and fourthView the WebView.
     */
    lateinit var binding: RegisterViews

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onBackPressed() {
        // The activity is left only once the WebView has no earlier page to go back to.
        if ((binding.fourthView as WebView).canGoBack()) (binding.fourthView as WebView).goBack() else super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_web_game, null, false)
        // Id of the view looked up last, reported if it is missing
        var missingId = R.id.btnBack
        val button = ViewFinder.findChildViewById(R.id.btnBack, view) as ImageButton?
        if (button != null) {
            missingId = R.id.progressBar
            val progressBar = ViewFinder.findChildViewById(R.id.progressBar, view) as ProgressBar?
            if (progressBar != null) {
                missingId = R.id.noInternetView
                val noInternetView = ViewFinder.findChildViewById(R.id.noInternetView, view) as NoInternetView?
                if (noInternetView != null) {
                    missingId = R.id.webView
                    val webView = ViewFinder.findChildViewById(R.id.webView, view) as WebView?
                    if (webView != null) {
                        val layout = view as ConstraintLayout
                        binding = RegisterViews(layout, button, progressBar, noInternetView, webView)
                        setContentView(layout)
                        (binding.fourthView as WebView).settings.apply {
                            databaseEnabled = true
                            domStorageEnabled = true
                            javaScriptEnabled = true
                        }
                        (binding.fourthView as WebView).webViewClient = GameWebViewClient(this)
                        // Cookies are set up before any page loads, since the URL is loaded only
                        // after this block.
                        CookieManager.getInstance().apply {
                            setAcceptCookie(true)
                            setAcceptThirdPartyCookies(binding.fourthView as WebView, true)
                            setCookie("https://www.gamezop.com/", "cookie_enabled=true")
                        }
                        (binding.firstView as ImageButton).setOnClickListener(ActionClickListener(this, 10))
                        // The URL is loaded only on a fresh start. After recreation,
                        // onRestoreInstanceState brings back the WebView's own state instead, so
                        // the page is not loaded twice. An intent without data leaves the WebView
                        // empty.
                        if (savedInstanceState == null) {
                            intent.data?.toString()?.let { (binding.fourthView as WebView).loadUrl(it) }
                        }
                        return
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Writes cookies held in memory to persistent storage before the activity goes away.
        CookieManager.getInstance().flush()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // This runs after onCreate has set binding, so the WebView exists when its saved state is
        // applied.
        super.onRestoreInstanceState(savedInstanceState)
        (binding.fourthView as WebView).restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val connected = app.isNetworkConnected
        // The no-connection view's visibility records which mode is showing, so a branch runs only
        // when the network state has changed. Coming back online reloads the page and hides the
        // back button; going offline hides the page and shows the back button. In every other case
        // the views are left as they are.
        if (connected && (binding.thirdView as NoInternetView).visibility == View.VISIBLE) {
            (binding.fourthView as WebView).visibility = View.VISIBLE
            (binding.fourthView as WebView).reload()
            (binding.thirdView as NoInternetView).visibility = View.GONE
            (binding.firstView as ImageButton).visibility = View.GONE
        } else if (!connected && (binding.thirdView as NoInternetView).visibility == View.GONE) {
            (binding.fourthView as WebView).visibility = View.GONE
            (binding.thirdView as NoInternetView).visibility = View.VISIBLE
            (binding.firstView as ImageButton).visibility = View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Adds the WebView's state to the same bundle that onRestoreInstanceState reads.
        super.onSaveInstanceState(outState)
        (binding.fourthView as WebView).saveState(outState)
    }
}
