package com.example.sigioptom

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Gestion de l'URL du site : une URL personnalisée sauvegardée prend toujours le dessus.
 * Sinon, la dernière URL envoyée par la config distante est utilisée.
 *
 * Ordre de résolution : URL personnalisée > dernière URL config distante > défaut.
 */
class UrlConfigManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A single thread runs overlapping fetches one after another, in the order they were
     * requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * URL à charger : d'abord l'URL personnalisée (sauvegardée), puis la dernière URL obtenue via la config distante.
     */
    fun getCurrentUrl(): String {
        val custom = getCustomUrl()
        if (!custom.isNullOrBlank()) return custom
        val remote = getLastRemoteUrl()
        if (!remote.isNullOrBlank()) return remote
        return DEFAULT_URL
    }

    fun getDefaultUrl(): String = DEFAULT_URL

    fun getConfigUrl(): String = CONFIG_URL

    /** URL personnalisée sauvegardée (prioritaire). */
    fun getCustomUrl(): String? {
        val saved = prefs.getString(KEY_CUSTOM_URL, null)
        // A blank stored value counts as absent, so getCurrentUrl falls back to the next source.
        return if (saved.isNullOrBlank()) null else saved
    }

    private fun getLastRemoteUrl(): String? {
        val saved = prefs.getString(KEY_LAST_REMOTE_URL, null)
        return if (saved.isNullOrBlank()) null else saved
    }

    /**
     * Sauvegarde une URL personnalisée (vide ou null l'efface). Elle prend le dessus sur la config distante.
     */
    fun setCustomUrl(url: String?) {
        // The value is trimmed, and a blank result becomes null. Putting null removes the key, so
        // setCustomUrl(" ") works the same as clearCustomUrl.
        prefs.edit()
            .putString(KEY_CUSTOM_URL, url?.trim()?.takeIf { it.isNotBlank() })
            .apply()
    }

    fun clearCustomUrl() {
        prefs.edit().remove(KEY_CUSTOM_URL).apply()
    }

    /**
     * Récupère l'URL depuis la config distante (JSON { "url": "..." }) et la mémorise comme dernière URL config.
     * Appelle le callback sur le thread principal avec l'URL obtenue ou null en cas d'échec.
     */
    fun fetchRemoteConfig(callback: (String?) -> Unit) {
        executor.execute {
            val result = try {
                val url = URL(CONFIG_URL)
                (url.openConnection() as HttpURLConnection).run {
                    try {
                        requestMethod = "GET"
                        // The connect and read limits are 5000 ms each.
                        connectTimeout = 5000
                        readTimeout = 5000
                        connect()
                        // Any status other than 200 yields null.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            val body = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                            val json = JSONObject(body)
                            // Only a non-empty http or https value is accepted. Anything else yields
                            // null, and the stored remote URL stays as it was.
                            json.optString("url", "").trim().takeIf { it.isNotEmpty() && (it.startsWith("http://") || it.startsWith("https://")) }
                        } else null
                    } finally {
                        disconnect()
                    }
                }
            } catch (_: Exception) {
                // Network errors, timeouts and malformed JSON all end here as null.
                null
            }
            // Mémoriser la dernière URL config
            result?.let { prefs.edit().putString(KEY_LAST_REMOTE_URL, it).apply() }
            // The callback always runs on the main thread, including on failure with null.
            mainHandler.post { callback(result) }
        }
    }

    companion object {
        private const val PREFS_NAME = "sigioptom_url_config"
        private const val KEY_CUSTOM_URL = "custom_url"
        private const val KEY_LAST_REMOTE_URL = "last_remote_url"
        private const val DEFAULT_URL = "https://app.store.example"
        private const val CONFIG_URL = "https://store.example/app-config.json"
    }
}
