/*
 * Wraps Firebase for the app. init gets the FirebaseAnalytics instance, logs the project id, and
 * starts a Remote Config fetch whose values are sent to eventBus as one JSON string. Every
 * logEvent overload packs its parameters into a Bundle and funnels into the Bundle overload, which
 * calls FirebaseAnalytics; the ad and business-event methods are fixed-name wrappers over those
 * overloads. The two uploadFile methods push bytes or a local file under the Firebase Storage root
 * reference and only log the outcome. init must run before any logging, because analytics is
 * lateinit.
 */
package com.ixtatro.data

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.storage.ktx.storage
import com.ixtatro.IAppProxy
import com.ixtatro.R
import com.ixtatro.eventBus
import com.ixtatro.firebaseAgent
import java.io.File
import org.json.JSONObject

class FirebaseAgent {
    private val TAG = "FirebaseAgent"

    private lateinit var analytics: FirebaseAnalytics
    private lateinit var appProxy: IAppProxy

    fun init(context: Context, applicationProxy: IAppProxy) {
        analytics = FirebaseAnalytics.getInstance(context)
        appProxy = applicationProxy

        val projectId = context.resources.getString(R.string.project_id)
        Log.i(TAG, "Analytics init done. Firebase project_id: $projectId")

        fetchRemoteConfig()
    }

    fun logAdImpression(
        network: String,
        placement: String,
        adformat: String,
        currencyCode: String,
        revenue: Float,
    ) {
        val adImpressionBundle = Bundle()
        // ad_platform is always the fixed string Admob, whatever network is passed; the network
        // value goes under ad_source.
        adImpressionBundle.putString("ad_platform", "Admob")
        adImpressionBundle.putString("ad_source", network)
        adImpressionBundle.putString("ad_format", adformat)
        adImpressionBundle.putString("ad_unit_name", placement)
        adImpressionBundle.putString("currency", currencyCode)
        adImpressionBundle.putDouble("value", revenue.toDouble())

        // The event is logged through the firebaseAgent instance imported from com.ixtatro rather
        // than through this, so it uses that instance's analytics.
        firebaseAgent.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, adImpressionBundle)
    }

    fun logAdImpressionRevenue(revenue: Float) {
        val revBundle = Bundle().apply {
            putDouble("value", revenue.toDouble())
            // Currency is fixed to USD here, unlike logAdImpression, which takes it from the
            // caller.
            putString("currency", "USD")
        }
        firebaseAgent.logEvent("Total_Ads_Revenue_001", revBundle)
    }

    private fun fetchRemoteConfig() {
        try {
            // The try covers only starting the fetch. The listener runs later, when the task
            // completes, so exceptions thrown inside it are not caught here.
            Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val jsonObj = JSONObject()

                    // Every key is flattened to a string, so a numeric value 3 arrives in the JSON
                    // as "3", for example {"k":"3"}.
                    for (entry in Firebase.remoteConfig.all) {
                        jsonObj.put(entry.key, entry.value.asString())
                    }

                    eventBus.onRemoteConfigFetched(jsonObj.toString())
                } else {
                    Log.e(TAG, "fetchRemoteConfig: fail to fetch remote config.")
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "fetchRemoteConfig: ", ex)
        }
    }

    fun uploadFile(fileName: String, bytes: ByteArray) {
        Log.i(TAG, "uploadFile: $fileName")

        val storage = Firebase.storage.reference
        // fileName becomes the path below the storage root, so a name containing slashes ends up
        // in nested folders.
        val ref = storage.child(fileName)
        val uploadTask = ref.putBytes(bytes)
        uploadTask.addOnSuccessListener { task ->
            Log.i(TAG, "uploadFile: ${task.uploadSessionUri}")
        }.addOnFailureListener { error ->
            Log.e(TAG, "uploadFile: ", error)
        }
    }

    fun uploadFile(filePath: String) {
        Log.i(TAG, "uploadFile: $filePath")

        val storage = Firebase.storage.reference
        val file = Uri.fromFile(File(filePath))
        // Only the last path segment names the object, so /a/log.txt and /b/log.txt both upload to
        // log.txt at the storage root.
        val ref = storage.child(file.lastPathSegment.toString())
        val uploadTask = ref.putFile(file)

        uploadTask.addOnSuccessListener { task ->
            Log.i(TAG, "uploadFile: ${task.uploadSessionUri}")
        }.addOnFailureListener { error ->
            Log.e(TAG, "uploadFile: ", error)
        }
    }

    fun logEvent(eventName: String?, bundle: Bundle?) {
        // A null eventName throws NullPointerException at the !! before anything is logged. A null
        // bundle is passed through as is.
        analytics.logEvent(eventName!!, bundle)
    }

    fun logEvent(eventName: String?, params: Map<String, Any>) {
        // Map entries become Pairs for bundleOf. For example, mapOf("id" to "m1", "cause" to
        // "timeout") gives a Bundle holding two strings. bundleOf throws IllegalArgumentException
        // for value types it cannot store.
        val paramsBundle = bundleOf(*params.toList().toTypedArray())
        logEvent(eventName, paramsBundle)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: String?) {
        val paramsBundle = Bundle()
        paramsBundle.putString(paramName, paramValue)
        logEvent(eventName, paramsBundle)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Int) {
        val paramsBundle = Bundle()
        paramsBundle.putInt(paramName, paramValue)
        logEvent(eventName, paramsBundle)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Float) {
        val paramsBundle = Bundle()
        paramsBundle.putFloat(paramName, paramValue)
        logEvent(eventName, paramsBundle)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Double) {
        val paramsBundle = Bundle()
        paramsBundle.putDouble(paramName, paramValue)
        logEvent(eventName, paramsBundle)
    }

    //=================================================================
    // Business Events
    //=================================================================

    fun logABTesting(abId: String) {
        logEvent("EVT_AB_TESTING", "id", abId)
    }

    fun onMissionBegin(mission: String) {
        logEvent("EVT_MISSION_BEGIN", "id", mission)
    }

    fun onMissionCompleted(mission: String) {
        logEvent("EVT_MISSION_COMPLETED", "id", mission)
    }

    /**
     * This uses the Map overload because it needs two parameters; the other business events use
     * the single-parameter overloads.
     */
    fun onMissionFailed(mission: String, cause: String) {
        logEvent("EVT_MISSION_FAILED", mapOf("id" to mission, "cause" to cause))
    }

    /**
     * level goes through the Int overload and is stored with putInt, not as a string.
     */
    fun onLevelup(level: Int) {
        logEvent("EVT_LEVEL_UP", "level", level)
    }
}
