/*
 * Hosts one full-screen WebView that shows the URL UrlConfigManager resolves. It loads that URL at
 * once and loads it again when the remote config fetch returns a URL. The single menu item opens a
 * dialog that edits or clears the custom URL through the same manager. Every path that changes the
 * stored URL ends in loadCurrentUrl, so the page always matches what getCurrentUrl returns
 * afterward.
 */
package com.example.sigioptom

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

/** Shows the site that UrlConfigManager resolves; the menu edits the custom URL. */
class MainActivity : Activity() {
    private lateinit var urlConfig: UrlConfigManager
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        urlConfig = UrlConfigManager(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        loadCurrentUrl()
        // A null result means the fetch failed, so the page already loaded from stored values
        // stays; a non-null result reloads because the resolved URL may have changed.
        urlConfig.fetchRemoteConfig { url -> if (url != null) loadCurrentUrl() }
    }

    private fun loadCurrentUrl() = webView.loadUrl(urlConfig.getCurrentUrl())

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("URL du site").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only one item is ever added, so any selection opens the dialog without checking which item
     * was chosen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val field = EditText(this)
        field.setText(urlConfig.getCustomUrl())
        field.hint = urlConfig.getDefaultUrl()
        AlertDialog.Builder(this)
            .setTitle("URL personnalisée")
            .setMessage("Config distante : " + urlConfig.getConfigUrl())
            .setView(field)
            .setPositiveButton("Enregistrer") { _, _ -> urlConfig.setCustomUrl(field.text.toString()); loadCurrentUrl() }
            .setNeutralButton("Effacer") { _, _ -> urlConfig.clearCustomUrl(); loadCurrentUrl() }
            .show()
        return true
    }
}
