// Stand-in for Firebase Remote Config, which no registry here serves: only what this plug-in calls.
// fetchAndActivate reads the key/values of the JSON file named by the system property
// firebase.remoteconfig.file.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private var values = emptyMap<String, FirebaseRemoteConfigValue>()

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = values

    /** Fails with the cause when the file is not set, missing or not a JSON object. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.call {
        val path = System.getProperty(FILE_SETTING)
            ?: throw FileNotFoundException("$FILE_SETTING is not set")
        val json = JSONObject(File(path).readText())
        values = json.keys().asSequence().associateWith { FirebaseRemoteConfigValue(json.getString(it)) }
        // Always true here; Firebase gives false when nothing new was activated.
        true
    }

    companion object {
        const val FILE_SETTING = "firebase.remoteconfig.file"

        @JvmStatic
        val instance by lazy { FirebaseRemoteConfig() }
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
}
