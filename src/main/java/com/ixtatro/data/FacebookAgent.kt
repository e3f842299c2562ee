package com.ixtatro.data

import android.content.Context
import android.util.Log
import com.facebook.applinks.AppLinkData
import com.ixtatro.eventBus

class FacebookAgent {
    private val TAG = "FacebookAgent"

    /**
     * Fetches the deferred app link once; the SDK answers null when there is none.
     */
    fun init(context: Context) {
        AppLinkData.fetchDeferredAppLinkData(context) { appLinkData ->
            val targetUri = appLinkData?.targetUri
            Log.i(TAG, "fetchDeferredAppLinkData: $targetUri")
            // With no deferred link, the result is only logged and eventBus hears nothing.
            if (targetUri != null) {
                eventBus.onDeferredAppLinkDataFetched(targetUri.toString())
            }
        }
    }
}
