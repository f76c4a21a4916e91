/*
 * Robolectric tests drive the splash screen, MainActivity and UrlConfigManager through the shared
 * preferences file and a local HTTPS server that serves the remote config. The main looper is
 * advanced by hand: idle moves virtual time for the splash delay, and idleUntil waits in real time
 * for the background fetch and then flushes posted callbacks. serve must run before a fetch that
 * should succeed, and stopServer runs after every test so the port is free again.
 */
package com.example.sigioptom

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This is the same preferences file the manager reads, so tests seed last_remote_url and
     * custom_url here to choose the resolved URL without any fetch.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sigioptom_url_config", 0)
    private val remote = "https://remote.example/"
    private var server: HttpsServer? = null
    /**
     * The handler reads status and body on each request, so a test can change them between fetches
     * without restarting the server.
     */
    private var status = 200
    private var body = """{"url": "$remote"}"""

    /** Serves the config here: pom.xml's hosts file and trust store send store.example to it. */
    private fun serve() {
        val password = "sigioptom".toCharArray()
        val keys = KeyStore.getInstance(File("src/test/resources/store.p12"), password)
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
            createContext("/app-config.json") { exchange ->
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    @After fun stopServer() { server?.stop(0) }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    private fun idleUntil(done: () -> Boolean) {
        // Waiting stops after ten seconds of wall-clock time without failing; the caller's
        // assertion then reports the timeout.
        val end = System.currentTimeMillis() + 10_000
        // idle(0) runs only tasks already due, so callbacks posted from the fetch thread get
        // delivered on the main looper.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10).also { idle(0) }
    }

    /** Starts the app as the launcher does: the splash, then what it opens. */
    private fun startApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(2000)
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    private fun MainActivity.loadedUrl() =
        shadowOf(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

    @Test fun splashOpensMainActivityAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Checking at 1999 ms and then at 2000 ms pins the splash delay to exactly 2000 ms of
        // looper time.
        idle(1999)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test fun splashDestroyedEarlyOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1000)
        // Destroying the splash before the delay ends must cancel the pending launch.
        splash.pause().stop().destroy()
        idle(2000)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test fun siteShowsCustomOverRemoteOverDefaultUrl() {
        assertEquals("https://app.store.example", startApp().loadedUrl())
        prefs.edit().putString("last_remote_url", remote).putString("custom_url", "https://custom.example/").commit()
        assertEquals("https://custom.example/", startApp().loadedUrl())
        // A blank custom URL counts as unset, so the remote URL stored earlier wins.
        prefs.edit().putString("custom_url", " ").commit()
        assertEquals(remote, startApp().loadedUrl())
    }

    @Test fun remoteConfigUrlReachesTheSiteAndStays() {
        serve()
        val main = startApp()
        idleUntil { main.loadedUrl() == remote }
        assertEquals(remote, main.loadedUrl())
        // With the server stopped, a fresh start still shows the remote URL that the first fetch
        // saved.
        stopServer()
        assertEquals(remote, startApp().loadedUrl())
    }

    @Test fun failedFetchGivesNullOnMainThreadAndKeepsStoredUrl() {
        prefs.edit().putString("last_remote_url", remote).commit()
        val manager = UrlConfigManager(RuntimeEnvironment.getApplication())
        serve()
        // Each case must make the fetch fail: an error status, unparseable JSON, an empty url, a
        // non-http scheme, and code 0 for no server at all.
        for ((code, text) in listOf(500 to """{"url": "https://x.example/"}""", 200 to "{not json",
                200 to """{"url": ""}""", 200 to """{"url": "ftp://x.example/"}""", 0 to "no server")) {
            if (code == 0) stopServer()
            status = code
            body = text
            var answer: Pair<String?, Looper?>? = null
            manager.fetchRemoteConfig { answer = it to Looper.myLooper() }
            idleUntil { answer != null }
            // The pair checks both the null result and delivery on the main looper, and text names
            // the failing case.
            assertEquals(text, null to Looper.getMainLooper(), answer)
            assertEquals(remote, manager.getCurrentUrl())
        }
    }

    @Test fun menuDialogSavesAndClearsCustomUrl() {
        prefs.edit().putString("last_remote_url", remote).commit()
        val main = startApp()
        fun useDialog(text: String?, button: Int): EditText {
            shadowOf(main).optionsMenu.performIdentifierAction(0, 0)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val field = shadowOf(dialog).view as EditText
            assertEquals("https://app.store.example", field.hint)
            text?.let(field::setText)
            dialog.getButton(button).performClick()
            idle(0)
            return field
        }
        // Surrounding spaces are trimmed before the URL is stored and loaded.
        useDialog(" https://a.example/ ", AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://a.example/", main.loadedUrl())
        assertEquals("https://a.example/", useDialog(null, AlertDialog.BUTTON_NEUTRAL).text.toString())
        assertEquals(remote, main.loadedUrl())
        useDialog("https://a.example/", AlertDialog.BUTTON_POSITIVE)
        // Saving a blank value acts like clearing and falls back to the remote URL.
        useDialog("  ", AlertDialog.BUTTON_POSITIVE)
        assertEquals(remote, main.loadedUrl())
    }
}
