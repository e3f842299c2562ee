/*
 * Wraps the TalkingData SDK: init stores the context and starts TCAgent, and every other method
 * sends an event through that context. Calling one before init throws, because the lateinit
 * context is still unset.
 */
package com.ixtatro.data

import android.content.Context
import com.tendcloud.tenddata.TCAgent
import com.ixtatro.R
import kotlin.collections.hashMapOf

class TalkingDataAgent {
    private val TAG = "TalkingDataAgent"
    private lateinit var _context: Context

    public fun init(context: Context) {
        _context = context
        TCAgent.init(context, context.getString(R.string.TALKINGDATA_APPID), context.getString(R.string.TALKINGDATA_CHANNEL))
    }

    public fun logABTesting(abId: String) {
        TCAgent.onEvent(_context, "abtest_${abId}")
    }

    public fun setLevel(level: Int) {
        // Sends a "level" event with the number as its label, e.g. level 3 gives the label "3".
        TCAgent.onEvent(_context, "level", level.toString())
    }

    public fun onMissionBegin(mission: String) {
        // Each mission gets its own event name, such as mission_begin_tutorial for the mission
        // "tutorial".
        TCAgent.onEvent(_context, "mission_begin_${mission}");
    }

    public fun onMissionCompleted(mission: String) {
        TCAgent.onEvent(_context, "mission_completed_${mission}");
    }

    public fun onMissionFailed(mission: String, cause: String) {
        TCAgent.onEvent(_context, "mission_failed_${mission}");
    }

    public fun logEvent(eventName: String, params: Map<String, Any>) {
        // The event name is passed as both the event id and the label, with the map as parameters.
        TCAgent.onEvent(_context, eventName, eventName, params);
    }

    public fun logEvent(eventName: String, paramName: String, paramValue: String) {
        // The single-value overloads wrap one name/value pair in a map and delegate to the map
        // version.
        logEvent(eventName, hashMapOf(paramName to paramValue));
    }

    public fun logEvent(eventName: String, paramName: String, paramValue: Int) {
        logEvent(eventName, hashMapOf(paramName to paramValue));
    }

    public fun logEvent(eventName: String, paramName: String, paramValue: Float) {
        logEvent(eventName, hashMapOf(paramName to paramValue));
    }

    public fun logEvent(eventName: String, paramName: String, paramValue: Double) {
        logEvent(eventName, hashMapOf(paramName to paramValue));
    }
}
