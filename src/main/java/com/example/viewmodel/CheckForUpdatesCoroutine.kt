/*
 * Looks for a newer app version by fetching a JSON manifest over HTTP and publishes the result in
 * _updateInfo. Candidate URLs are tried in order until one answers 200. Its fields are read under
 * several alternative key names, then isRemoteVersionNewer decides. Notices are emitted only for
 * manual checks, while _updateInfo is set on every path. The blocking network calls run on
 * whatever dispatcher the caller uses.
 */
package com.example.viewmodel

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun SalaryViewModel.checkForUpdatesCoroutine(isManual: Boolean) {
    if (isManual) {
        _userNotice.tryEmit("🔍 جاري فحص التحديثات المباشرة...")
    }
    
    // Try both main and master branches, and also check both update.json and version.json file names
    // The feed base comes from the update.baseUrl system property so a run can point it at a local server.
    val updateBaseUrl = System.getProperty("update.baseUrl", "https://updates.example/smart-worker-account/")
    // The update.json names are tried before version.json, and main before master. The first URL
    // answering 200 wins.
    val urlsToTry = listOf(
        "${updateBaseUrl}main/update.json",
        "${updateBaseUrl}master/update.json",
        "${updateBaseUrl}main/version.json",
        "${updateBaseUrl}master/version.json"
    )
    
    var success = false
    // This stays -1 only if no attempt got a response code, which later selects the
    // connection-failure message.
    var lastResponseCode = -1

    for (urlString in urlsToTry) {
        try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            // Caching is disabled here and by the headers below, so a newly published manifest is
            // seen at once.
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("User-Agent", "AndroidSalaryApp/1.3.1")

            // Reading responseCode sends the request. Any code other than 200 falls through to the
            // next URL without reading the body.
            lastResponseCode = connection.responseCode
            if (lastResponseCode == 200) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                
                val remoteCode: Int = if (json.has("versionCode")) {
                    // Fallback chain for versionCode: optInt first, then the string value parsed
                    // as an integer, then 131. A value such as "abc" ends up as 131.
                    json.optInt("versionCode", json.optString("versionCode", "131").toIntOrNull() ?: 131)
                } else {
                    json.optInt("version_code", 131)
                }
                
                // The camelCase key takes priority over the snake_case one, and "1.3.1" is used
                // when both are absent.
                val remoteName: String = json.optString("versionName", json.optString("version_name", "1.3.1"))
                val notes: String = json.optString("changelog", json.optString("notes", ""))
                
                val downloadUrl: String = json.optString(
                    "updateUrl",
                    json.optString("download_url", "https://updates.example/smart-worker-account")
                )
                
                // The flag names are checked in priority order: isMandatory, is_mandatory,
                // forceUpdate, force_update. The default is false.
                val mandatory: Boolean = json.optBoolean(
                    "isMandatory",
                    json.optBoolean(
                        "is_mandatory",
                        json.optBoolean("forceUpdate", json.optBoolean("force_update", false))
                    )
                )

                val isNewer = isRemoteVersionNewer(remoteCode, remoteName)
                if (isNewer) {
                    _updateInfo.value = UpdateInfo(
                        hasUpdate = true,
                        versionName = remoteName,
                        changelog = notes,
                        updateUrl = downloadUrl,
                        isMandatory = mandatory
                    )
                    if (isManual) {
                        _userNotice.tryEmit("📢 يتوفر تحديث جديد v$remoteName!")
                    }
                } else {
                    _updateInfo.value = UpdateInfo(hasUpdate = false)
                    if (isManual) {
                        _userNotice.tryEmit("✅ أنت تستخدم أحدث إصدار من التطبيق (v1.3.1)")
                    }
                }
                // A parsed 200 counts as success even when no update exists, so the remaining URLs
                // are skipped.
                success = true
                break // Success, break from loop
            }
        } catch (e: Exception) {
            // Network or JSON errors are only logged, and the loop moves on to the next URL.
            Log.e("SalaryViewModel", "Error fetching update from $urlString", e)
        }
    }

    if (!success) {
        // Nothing could be fetched (no connection or no file found): report that no update is available.
        _updateInfo.value = UpdateInfo(hasUpdate = false)
        if (isManual) {
            // If all four answered 404, the notice shows code 404.
            if (lastResponseCode > 0) {
                _userNotice.tryEmit("⚠️ تعذر العثور على ملف التحديث في السيرفر (كود $lastResponseCode)")
            } else {
                _userNotice.tryEmit("⚠️ تعذر الاتصال بسيرفر التحديثات. يرجى التأكد من توفر الإنترنت")
            }
        }
    }
}
