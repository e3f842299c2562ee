/*
 * Checks the data side of the plug-in. Analytics calls must show up in the TCAgent, Adjust and
 * Firebase logs. Typed values must convert by type name, and uploads must land in a temporary
 * storage directory while bad input is refused or logged. Remote config values must reach the game
 * as strings, and interstitial shows must be counted and their revenue pooled. SDK work runs on
 * its own threads, so results are polled for with awaitLog.
 */
package com.ixtatro

import android.util.Base64
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DataTest : GameTest() {

    /**
     * The comma after the name stops an event whose name only begins with this one from matching.
     */
    private fun firebaseEvent(name: String) = awaitLog("FA", "Logging event: origin=app,name=$name,")

    @Test
    fun analyticsCallsReachFirebaseTalkingDataAndAdjust() {
        init()
        logABTesting("B")
        logMissionBegin("m1")
        logMissionCompleted("m1")
        logMissionFailed("m2", "timeout")
        logLevel(3)
        logEvent("str", "p", "v")
        logEvent("int", "p", 2)
        logEvent("float", "p", 1.5F)
        logEvent("double", "p", 2.25)
        logEvent("map", mapOf("p" to "v", "q" to 7))

        // Each call shows up as one TCAgent id: the fixed-prefix ones carry their argument, level
        // gets label 3, and logEvent's name is followed by its label and params.
        for (id in listOf("abtest_B", "mission_begin_m1", "mission_completed_m1", "mission_failed_m2",
                "level, label=3", "str, label=str, params={p=v}", "int, label=int, params={p=2}",
                "float, label=float, params={p=1.5}", "double, label=double, params={p=2.25}",
                "map, label=map, params={p=v, q=7}"))
            awaitLog("TCAgent", "onEvent: id=$id")
        awaitLog("Adjust", "\"abtesting\":\"B\"")
        assertTrue("id=B" in firebaseEvent("EVT_AB_TESTING"))
        assertTrue("id=m1" in firebaseEvent("EVT_MISSION_BEGIN"))
        assertTrue("id=m1" in firebaseEvent("EVT_MISSION_COMPLETED"))
        // findAll must match twice, once for id=m2 and once for cause=timeout.
        assertTrue(Regex("id=m2|cause=timeout").findAll(firebaseEvent("EVT_MISSION_FAILED")).count() == 2)
        assertTrue("level=3" in firebaseEvent("EVT_LEVEL_UP"))
        // The map event is checked for q=7 only.
        for ((name, value) in listOf("str" to "p=v", "int" to "p=2", "float" to "p=1.5", "double" to "p=2.25", "map" to "q=7"))
            assertTrue(value in firebaseEvent(name))
    }

    @Test
    fun logEventWithTypesConvertsByTypeNameAndThrowsOnABadNumber() {
        init()
        // Traced: "042" as Int32 gives 42, "007" as Int64 gives 7, "TRUE" as Boolean gives true,
        // "2.50" as Double gives 2.5, "007" as String stays 007, "1.0" as Float gives 1.0, and "g"
        // has no type and stays x.
        val values = mapOf("a" to "042", "b" to "007", "c" to "TRUE", "d" to "2.50", "e" to "007", "f" to "1.0", "g" to "x")
        val types = mapOf("a" to "Int32", "b" to "Int64", "c" to "Boolean", "d" to "Double", "e" to "String", "f" to "Float")
        logEventWithTypes("typed", values, types)
        awaitLog("TCAgent", "id=typed, label=typed, params={a=42, b=7, c=true, d=2.5, e=007, f=1.0, g=x}")

        // "many" isn't a number, so the call itself throws rather than logging.
        assertThrows(NumberFormatException::class.java) {
            logEventWithTypes("typed", mapOf("a" to "many"), mapOf("a" to "Int64"))
        }
    }

    @Test
    fun uploadsLandInStorageAndBadInputIsRefusedOrReported() {
        // A fresh directory is set as storage's root before init, so only this test's files are in
        // it.
        val storage = Files.createTempDirectory("storage").toFile()
        System.setProperty(FirebaseStorage.DIR_SETTING, storage.path)
        init()
        val source = File(activity.filesDir, "save.dat").apply { writeText("saved game") }

        uploadFile("named.dat", Base64.encodeToString("saved game".toByteArray(), Base64.DEFAULT))
        uploadFile(source.path)
        // The missing file writes nothing, and FirebaseAgent logs an exception whose message names
        // it.
        uploadFile(File(activity.filesDir, "missing.dat").path)
        advance(100)

        assertEquals("saved game", File(storage, "named.dat").readText())
        assertEquals("saved game", File(storage, "save.dat").readText())
        assertFalse(File(storage, "missing.dat").exists())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAgent").any { it.throwable?.message?.contains("missing.dat") == true })
        // Text that isn't Base64 throws at the call, and nothing is written.
        assertThrows(IllegalArgumentException::class.java) { uploadFile("bad.dat", "not base64!") }
        assertFalse(File(storage, "bad.dat").exists())
    }

    @Test
    fun remoteConfigValuesReachTheGameAsStringsAndAFailedFetchIsOnlyLogged() {
        // Without the file the fetch fails: no callback reaches the game, only a FirebaseAgent
        // log.
        System.clearProperty(FirebaseRemoteConfig.FILE_SETTING)
        init()
        assertTrue(calls("triggerRemoteConfigFetched").isEmpty())
        awaitLog("FirebaseAgent", "fetchRemoteConfig: fail to fetch remote config.")

        val file = File.createTempFile("remote-config", ".json").apply { writeText("""{"level": 3, "name": "x"}""") }
        System.setProperty(FirebaseRemoteConfig.FILE_SETTING, file.path)
        // The game is stopped and started so that init runs again as it would in a new process;
        // the number 3 arrives as the string "3".
        stopGame()
        startGame()
        init()
        assertEquals(listOf("""triggerRemoteConfigFetched({"level":"3","name":"x"})"""), calls("triggerRemoteConfigFetched"))
        // Cleared so the file doesn't carry into later tests in the same JVM.
        System.clearProperty(FirebaseRemoteConfig.FILE_SETTING)
    }

    @Test
    fun googleTaichiCountsInterstitialsAndPoolsRevenue() {
        init()
        setInterstitialAdEnable()
        // Each round gives the interstitial six seconds to reload, past its 5 s wait, before the
        // next show.
        repeat(4) {
            advance(6000)
            showInterstitialAd()
        }
        advance(2000)
        // The count parameter rises by one for each show, 1 to 4.
        for (count in 1..4) awaitLog("FA", "name=interstitialad_started,params=Bundle[{ga_event_origin(_o)=app, count=$count")
        // Four impressions of 0.002 make 0.008, which arrives as two pooled events of 0.004 each.
        val pooled = awaitLogs("FA", "origin=app,name=Total_Ads_Revenue_001", 2)
        assertTrue(pooled.all { "value=0.004" in it && "currency=USD" in it })
    }
}
