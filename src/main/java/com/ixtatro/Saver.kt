/*
 * Wraps one private SharedPreferences file with typed getters and setters. init loads the file on
 * an IO coroutine and returns at once, so calls made right after init can still find sharedPref
 * null; hasInited reports whether loading has finished. Until then every getter returns its
 * default or null and every setter does nothing. Writes go through apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.ixtatro

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Saver {

    var sharedPref: SharedPreferences? = null
    val scope = CoroutineScope(Job() + Dispatchers.IO)

    var googleConversionFirstOpenEventSent: Boolean
        get() = getBoolean("GOOGLE_CONVERSION_FIRST_OPEN_EVENT_SENT")
        set(value) = setBoolean("GOOGLE_CONVERSION_FIRST_OPEN_EVENT_SENT", value)

    fun hasInited() = sharedPref != null

    fun init(context: Context) {
        scope.launch {
            sharedPref = context.getSharedPreferences(
                "ixtatro",
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Returns false both for a missing key and before init, so callers cannot tell the two cases
     * apart.
     */
    fun getBoolean(key: String): Boolean = sharedPref?.getBoolean(key, false) ?: false

    fun setBoolean(key: String, value: Boolean) {
        sharedPref?.edit()?.putBoolean(key, value)?.apply()
    }
    
    fun getString(key: String): String? {
        return sharedPref?.getString(key, null)
    }

    fun setString(key: String, value: String) {
        sharedPref?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Once loaded, a missing key reads as 0; before init the result is null instead.
     */
    fun getInt(key: String): Int? {
        return sharedPref?.getInt(key, 0)
    }

    fun setInt(key: String, value: Int) {
        sharedPref?.edit()?.putInt(key, value)?.apply()
    }
    
    fun getFloat(key: String): Float? {
        return sharedPref?.getFloat(key, 0F)
    }

    fun setFloat(key: String, value: Float) {
        sharedPref?.edit()?.putFloat(key, value)?.apply()
    }
}
