/*
 * Stores connection settings in the private "hermes_wear" preferences file. The server URL is
 * normalized on write, the API key is trimmed on write, and the device ID is pinned to a constant.
 * Writes use apply(), so they are saved asynchronously.
 */
package com.elderex.wear.data

import android.content.Context
import android.content.SharedPreferences

/** 简单偏好：Server URL + API Key + Device ID。 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("hermes_wear", Context.MODE_PRIVATE)

    /**
     * Only the stored value is normalized; the getter returns whatever is stored.
     */
    var serverUrl: String
        get() = sp.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(v) { sp.edit().putString(KEY_URL, normalize(v)).apply() }

    /**
     * A missing key reads as "", which makes needsApiKeySetup true.
     */
    var apiKey: String
        get() = sp.getString(KEY_API_KEY, null) ?: ""
        set(v) { sp.edit().putString(KEY_API_KEY, v.trim()).apply() }

    val needsApiKeySetup: Boolean
        get() = apiKey.isBlank()

    /** 固定设备 ID；偏好中的值不同时会被改写。 */
    val deviceId: String get() {
        // Both an absent value (null) and any other value get overwritten, so after the first read
        // the stored value equals the constant.
        if (sp.getString(DEVICE_ID_KEY, null) != DEFAULT_DEVICE_ID) {
            sp.edit().putString(DEVICE_ID_KEY, DEFAULT_DEVICE_ID).apply()
        }
        return DEFAULT_DEVICE_ID
    }

    companion object {
        /** 补全协议、去掉末尾斜杠；地址为空或命中旧地址时回退到默认 URL */
        fun normalize(raw: String): String {
            var v = raw.trim()
            if (v.isEmpty()) return DEFAULT_URL
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
            v = v.trimEnd('/')
            // This check runs on the normalized string, so any input containing this literal, with
            // or without a scheme, maps to the default.
            if (v.contains("203.0.113.7")) return DEFAULT_URL
            return v
        }

        private const val KEY_API_KEY = "api_key"
        const val DEFAULT_URL = "http://hermes.example:46094"
        const val DEFAULT_DEVICE_ID = "watch-magic7"
        private const val KEY_URL = "server_url"
        private const val DEVICE_ID_KEY = "hermes_device_id"
    }
}
