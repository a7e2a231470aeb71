/*
 * Sends JSON requests to the app's server and turns every outcome, network failures included, into
 * a Result. The base URL is read from prefs on each call and falls back to the built-in default.
 * Each request carries the app's version code and, unless auth is false, any saved token.
 */
package com.welnozo.vpn

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    /** [j]: the answer's JSON object; [error]: a message for the user. */
    class Result(val status: Int, val j: JSONObject, val error: String) { val ok get() = status in 200..299 }

    fun prefs(c: Context) = c.getSharedPreferences("mawvpn", Context.MODE_PRIVATE)!!

    /** Never throws. The server ("api_base" in prefs) answers 426 when it requires a newer app. */
    fun call(c: Context, method: String, path: String, body: JSONObject?, auth: Boolean = true): Result = try {
        val url = (prefs(c).getString("api_base", null) ?: BuildConfig.API_BASE) + path
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15000; readTimeout = 30000
            setRequestProperty("X-App-Version", Updater.versionCode(c).toString())
            if (auth) prefs(c).getString("token", null)?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val code = con.responseCode
        // Codes of 400 and up are read from errorStream, so the server's error message still
        // reaches Result.error.
        val text = (if (code < 400) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() }
        con.disconnect()
        // Empty or non-JSON text becomes an empty object, and error then falls back to text such
        // as "Server error 502".
        val j = try { JSONObject(text ?: "") } catch (_: Exception) { JSONObject() }
        Result(code, j, j.optString("error").ifEmpty { "Server error $code" })
    } catch (e: Exception) {
        Result(0, JSONObject(), "Could not reach the server: ${e.message}")
    }
}
