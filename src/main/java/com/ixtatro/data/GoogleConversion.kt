/*
 * Reports app conversion events (first open and custom events) to the Google Ads conversion
 * endpoint by HTTP POST. init reads configuration strings and device details, then fetches the
 * advertising ID and limit-ad-tracking flag on a background coroutine. Only after that does it
 * check a persisted flag to send the first-open event. Every event builds a query string from the
 * shared fields, posts it with an empty body, and reads the "attributed" boolean from the JSON
 * reply. A parsed first-open reply marks the event as sent, repeats the same query to the
 * cross-network endpoint when attributed, and notifies the event bus.
 */
package com.ixtatro.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ixtatro.R
import com.ixtatro.eventBus
import com.ixtatro.saver
import com.ixtatro.toolkit.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class GoogleConversion {
    val TAG = "GoogleConversion"

    var lat: Int = 0

    private var devToken: String?=null
    private var linkId: String?=null
    private var sdkVersion: String?=null
    private val HOST = "www.googleadservices.com"
    private val CONVERSION_URL = "/pagead/conversion/app/1.0"
    private val CONVERSION_VERSION = "1.0"
    private val CROSSNETWORK_URL = "/pagead/conversion/app/1.0/cross_network"
    private val HTTP_METHOD = "POST"
    private var appVersion: String?=null
    private var osVersion: String?=null
    private var advertisingId: String?=null
    private val idType = "advertisingid"
    private var userAgent: String?=null
    private var firstOpenQueryStr: String?=null
    /**
     * Shared by every request: each send launches its own coroutine on the IO dispatcher, so
     * concurrent sends have no ordering between them.
     */
    val scope = CoroutineScope(Job() + Dispatchers.IO)
    

    /**
     * Must run before events are sent, because the query string reads every field set here and in
     * the coroutine below; StringBuilder appends a still-null field as the text "null".
     */
    public fun init(context: Context) {
        devToken = context.getString(R.string.DEV_TOKEN)
        linkId = context.getString(R.string.LINK_ID)
        appVersion = getAppVersion(context)
        osVersion = getOSVersion()
        sdkVersion = getOSVersion()
        userAgent = getUserAgent(context)

        // The advertising ID lookup blocks, so it runs off the caller's thread; if it throws, the
        // error is logged and no first-open event is sent during this run.
        scope.launch {
            try {
                val adId: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // lat is sent as 1 when limit-ad-tracking is on and 0 otherwise.
                lat = if(adId.isLimitAdTrackingEnabled) 1 else 0
                advertisingId = "${adId.id}"
                onInited()
            } catch (e:Exception) {
                Log.e(TAG, "init Occur Exception: ${e.stackTraceToString()}")
            }
        }
    }

    fun onInited() {
        // The flag is stored through saver and is set only when a first-open reply parses, so each
        // init retries until one does.
        if (!saver.googleConversionFirstOpenEventSent) {
            sendFirstOpenEvent()
        }
    }

    public fun sendFirstOpenEvent() {
        Log.i(TAG, "GoogleConversion SendFirstOpenEvent")
        
        // Kept in a field because sendCrossnetwork reuses this exact string, so both endpoints
        // receive the same ids and timestamp.
        firstOpenQueryStr = generateQueryStr("first_open")
        // This callback runs only when the reply parses as JSON with an "attributed" key, and its
        // first argument is that value, so a non-attributed reply still marks the event sent but
        // skips the cross-network call.
        sendEvent(firstOpenQueryStr!!) { success: Boolean, response: String ->
            saver.googleConversionFirstOpenEventSent = true
            if (success) {
                sendCrossnetwork()
            }

            eventBus.onGoogleConversionFirstOpenEventSent(success, response)
        }
    }


    public fun sendCustomEvent(appEventName: String, appEventData: String? = null) {
        sendEvent(
            generateQueryStr("custom", appEventName, appEventData)
        )
    }

    private fun sendEvent(queryStr: String, onRespond: ((Boolean, String) -> Unit)? = null) {
        scope.launch {
            val url = "https://${HOST}${CONVERSION_URL}?${queryStr}"
            post(url, onRespond)
            // the query string carries the developer token, so only the endpoint is logged
            Log.i(TAG, "GoogleConversion send ${url.substringBefore('?')}")
        } 
    }

    private fun sendCrossnetwork() {
        scope.launch {
            val url = "https://${HOST}${CROSSNETWORK_URL}?${firstOpenQueryStr}"
            post(url) { attributed: Boolean, response: String ->
                Log.i(TAG, "crossnetwork attributed: $attributed")
            }
        }
    }

    /**
     * Blocking network I/O; callers run it inside scope so it stays on the IO dispatcher. Any
     * failure, including a reply without a boolean "attributed" field, is logged and the callback
     * is not invoked.
     */
    suspend fun post(url: String, onRespond: ((Boolean, String) -> Unit)? = null) {
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        try {
            urlConnection.setRequestProperty("User-Agent", userAgent)
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            urlConnection.setDoOutput(true)
            // All data travels in the query string, so the POST body is empty and its declared
            // length is zero.
            urlConnection.setFixedLengthStreamingMode(0)

            val response = urlConnection.inputStream.bufferedReader().use { it.readText() }
            Log.i(TAG, "post respond: ${response}")
            val attributed = JSONObject(response).getBoolean("attributed")
            onRespond?.invoke(attributed, response)
        } catch (e:Exception) {
            Log.e(TAG, "post Occur Exception${e.stackTraceToString()}")
        } finally {
            urlConnection.disconnect()
        }
    }


    fun generateQueryStr(appEventType: String, appEventName: String? = null, appEventData: String? = null) : String{
        val sb: StringBuilder = StringBuilder()
        sb.append("dev_token=").append(devToken)
        sb.append("&link_id=").append(linkId)
        sb.append("&app_event_type=").append(appEventType)
        sb.append("&rdid=").append(advertisingId)
        sb.append("&id_type=").append(idType)
        sb.append("&lat=").append(lat)
        sb.append("&app_version=").append(appVersion)
        sb.append("&os_version=").append(osVersion)
        sb.append("&sdk_version=").append(sdkVersion)
        // Seconds since the epoch, e.g. 1234567 ms becomes 1234.
        sb.append("&timestamp=").append(System.currentTimeMillis() / 1000)
        // Only the event name and data are URL-encoded; the other fields are appended as they are.
        // A null or empty value leaves its parameter out.
        if (!Utils.isNullOrEmpty(appEventName)) {
            sb.append("&app_event_name=").append(URLEncoder.encode(appEventName, "UTF-8"))
        }
        if (!Utils.isNullOrEmpty(appEventData)) {
            sb.append("&app_event_data=").append(URLEncoder.encode(appEventData, "UTF-8"))
        }

        return sb.toString()
    }

     /**
      * Produces e.g. "<package>/1.0.0 (Android 13; en_US; <model>; Build/<id>)", where the version
      * segment is the constant 1.0.0.
      */
     fun getUserAgent(context: Context) : String {
        val androidOS = "Android " + Build.VERSION.RELEASE
        val userAgent: String = String.format("%s/%s (%s; %s; %s; %s)",
                context.packageName,
                "1.0.0",
                androidOS,
                Locale.getDefault(),
                Build.MODEL,
                "Build/" + Build.ID)
        return userAgent
    }
    /**
     * 获取manifest里的配置versionname
     * @param context 上下文
     * @return 版本号
     */
    fun getAppVersion(context: Context): String? {
        // Stays empty when the package lookup throws NameNotFoundException.
        var verCode = ""
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            verCode = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return verCode
    }

    /**
     * 获取操作系统版本
     */
    fun getOSVersion(): String {
        return Build.VERSION.RELEASE
    }
}
