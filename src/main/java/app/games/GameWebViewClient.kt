package app.games

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.soltetix.messenger.games.GameActivity

class GameWebViewClient(
    val activity: GameActivity
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The content view is shown while a page loads and hidden again in onPageFinished.
        activity.binding.content.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.setTitle((activity.binding.webView as WebView).title)
        activity.binding.content.visibility = View.GONE
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        return openExternally(uri)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return openExternally(request.url)
    }

    /**
     * Returning true cancels the WebView load after handing the link to another app, while false
     * keeps the page in the WebView. A URL with no host counts as external, and so does a host
     * that merely ends in the same text without the leading dot.
     */
    fun openExternally(url: Uri): Boolean {
        // Check if the URL host is kiwi.com or one of its subdomains
        val isExternalKiwi = ((url.host == "kiwi.com") || (url.host?.endsWith(".kiwi.com") == true))
        if (!isExternalKiwi) {
            // Launch intent for external URL
            activity.startActivityTimed(Intent(Intent.ACTION_VIEW).setData(url), null)
            return true
        }
        // If it's kiwi.com or its subdomain, let the WebView handle the loading itself.
        return false
    }
}
