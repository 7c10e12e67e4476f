/*
 * Keeps the plugin's session settings in encrypted shared preferences. save writes the whole set
 * Dart sends as one edit, and getAll reads it back with defaults; the handler and the timer also
 * have their own accessors, used by scheduling and by alarms. Every access opens the encrypted
 * store afresh through getPreferences, so all methods see the same file and key.
 */
package com.zenranix.ef_photos_task_manager

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.HashMap

object Preferences {
    fun getHandler(ctx: Context): Long {
        return getPreferences(ctx).getLong(Constants.HANDLER, 0L)
    }

    fun setHandler(ctx: Context, value: Long) {
        val editor = getPreferences(ctx).edit()
        editor.putLong(Constants.HANDLER, value)
        editor.apply()
    }

    fun getTimer(ctx: Context): Int {
        // Minutes before a retry alarm fires; when the key was never saved this returns 5, while
        // getAll reports 0 for the same missing key.
        return getPreferences(ctx).getInt(Constants.TIMER, 5)
    }

    fun save(ctx: Context, args: Any) {
        if(args !is Map<*,*>) {
            throw Exception("args must be a Map")
        }

        // Each value is cast to its exact type, so a missing key, or e.g. a handler that arrived
        // as an Int, throws before the editor exists and nothing is written.
        val userId = args[Constants.USER_ID] as String
        val deviceId = args[Constants.DEVICE_ID] as String
        val url = args[Constants.URL] as String
        val appVersion = args[Constants.APP_VERSION] as String
        val socketUrl = args[Constants.SOCKET_URL] as String
        val requestTimeout = args[Constants.REQUEST_TIMEOUT] as Int
        val lang = args[Constants.LANG] as String
        val handler = args[Constants.HANDLER] as Long
        val timer = args[Constants.TIMER] as Int

        val editor = getPreferences(ctx).edit()

        editor.putString(Constants.USER_ID, userId)
        editor.putString(Constants.DEVICE_ID, deviceId)
        editor.putString(Constants.URL, url)
        editor.putString(Constants.APP_VERSION, appVersion)
        editor.putString(Constants.SOCKET_URL, socketUrl)
        editor.putString(Constants.LANG, lang)

        editor.putInt(Constants.REQUEST_TIMEOUT, requestTimeout)
        editor.putInt(Constants.TIMER, timer)

        editor.putLong(Constants.HANDLER, handler)

        // apply stores all nine values as one edit and writes them to disk in the background.
        editor.apply()
    }

    fun getAll(ctx: Context): Map<String, Any?> {
        val preferences = getPreferences(ctx)
        val userId = preferences.getString(Constants.USER_ID, null)
        val deviceId = preferences.getString(Constants.DEVICE_ID, null)
        val url = preferences.getString(Constants.URL, null)
        val appVersion = preferences.getString(Constants.APP_VERSION, null)
        val socketUrl = preferences.getString(Constants.SOCKET_URL, null)
        val lang = preferences.getString(Constants.LANG, null)
        // Missing numbers default to 0 and missing strings to null, so Dart can tell when no
        // session was saved.
        val requestTimeout = preferences.getInt(Constants.REQUEST_TIMEOUT, 0)
        val timer = preferences.getInt(Constants.TIMER, 0)
        val handler = preferences.getLong(Constants.HANDLER, 0L)

        val values = HashMap<String, Any?>()
        values[Constants.USER_ID] = userId
        values[Constants.DEVICE_ID] = deviceId
        values[Constants.URL] = url
        values[Constants.APP_VERSION] = appVersion
        values[Constants.SOCKET_URL] = socketUrl
        values[Constants.LANG] = lang
        values[Constants.REQUEST_TIMEOUT] = requestTimeout
        values[Constants.TIMER] = timer
        values[Constants.HANDLER] = handler

        return values
    }

    private fun getPreferences(context: Context): SharedPreferences {
        // The key alias and the file name must stay fixed, or values saved earlier can no longer
        // be found or decrypted.
        val masterKey = MasterKey.Builder(context, "_photos_manager_master_key_")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AES256_SIV encrypts keys deterministically, so lookup by the same name still works;
        // values are encrypted with AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            "secret_shared_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
