/*
 * Runs the plug-in end to end as a game would, with Robolectric as the Android host. Firebase is
 * pointed at a local remote-config file and storage directory. The host is started and the game's
 * activity is built, then the plug-in is inited with a proxy that prints each callback. The test
 * then enables and shows all six ad formats, sends analytics events and an upload, and moves the
 * main looper and real time forward between steps. Last, it prints what the player view recorded
 * and the agents' log lines.
 */
package com.ixtatro.example

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.ixtatro.IAppProxy
import com.ixtatro.advance
import com.ixtatro.fixBaseCameraBug
import com.ixtatro.initIxtaTro
import com.ixtatro.logABTesting
import com.ixtatro.logEvent
import com.ixtatro.logEventWithTypes
import com.ixtatro.logLevel
import com.ixtatro.logMissionBegin
import com.ixtatro.logMissionCompleted
import com.ixtatro.logMissionFailed
import com.ixtatro.setBannerEnable
import com.ixtatro.setInterstitialAdEnable
import com.ixtatro.setMediumRectangleEnable
import com.ixtatro.setOpenAdEnable
import com.ixtatro.setRewardedAdEnable
import com.ixtatro.setRewardedInterstitialAdEnable
import com.ixtatro.showBanner
import com.ixtatro.showInterstitialAd
import com.ixtatro.showMediumRectangle
import com.ixtatro.showOpenAd
import com.ixtatro.showRewardedAd
import com.ixtatro.showRewardedInterstitialAd
import com.ixtatro.startAndroidHost
import com.ixtatro.testAndroidCallUnity
import com.ixtatro.uploadFile
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Does the game's part, with Robolectric as the Android host: starts the plug-in, enables and
 * shows every ad format, logs, uploads, and prints every callback and what the agents logged.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    @Test
    fun play() {
        // Both paths are read through system properties, so they are set before the host starts
        // and init runs.
        System.setProperty(FirebaseRemoteConfig.FILE_SETTING, "example/remote-config.json")
        System.setProperty(FirebaseStorage.DIR_SETTING, "target/example-storage")
        startAndroidHost()
        // setup() takes the activity through create, start and resume, so its player view exists
        // before init is handed it.
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        // Each IAppProxy callback arrives here as "name(args)" text and is printed.
        initIxtaTro(activity, activity.player, appProxy { println("callback: $it") })
        // The main looper gets one second to run what init posted before any format is enabled.
        advance(1000)
        setBannerEnable()
        setMediumRectangleEnable()
        setInterstitialAdEnable()
        setRewardedAdEnable()
        setRewardedInterstitialAdEnable()
        setOpenAdEnable()
        // The ad daemon asks enabled formats to load once a second, so two seconds give every
        // format at least one chance before it is shown.
        advance(2000)

        showBanner()
        showMediumRectangle()
        // Each full-screen format gets a second of main-thread time after its show, before the
        // next one is shown.
        for (show in listOf(::showInterstitialAd, ::showRewardedAd, ::showRewardedInterstitialAd, ::showOpenAd)) {
            show()
            advance(1000)
        }

        logABTesting("B")
        logMissionBegin("m1")
        logMissionCompleted("m1")
        logMissionFailed("m2", "timeout")
        logLevel(3)
        logEvent("shop", "item", "sword")
        logEvent("shop", "count", 2)
        logEvent("shop", "price", 1.5F)
        logEvent("shop", "total", 3.0)
        logEvent("shop", mapOf("item" to "shield", "count" to 1))
        // Every value arrives as a string, and the second map names the type it becomes; DataTest
        // shows "042" as Int32 turning into 42.
        logEventWithTypes("typed", mapOf("n" to "42", "ok" to "true"), mapOf("n" to "Int32", "ok" to "Boolean"))
        // The content travels Base64-encoded, under the name it gets in storage.
        uploadFile("hello.txt", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT))
        fixBaseCameraBug(activity.player)
        testAndroidCallUnity()
        // Firebase's measurement service works on threads of its own, in real time.
        repeat(10) {
            // Each round moves both clocks: advance runs the main looper's due work and sleep
            // gives the SDK's threads real time. Ten rounds make five seconds of each.
            advance(500)
            Thread.sleep(500)
        }

        // Lists, in order, each pause() and resume() the plug-in made on the player.
        println("player: ${activity.player.calls}")
        for (log in ShadowLog.getLogs()) {
            // Keeps the TCAgent and FirebaseAgent lines and Firebase's lines for app-originated
            // events; all other SDK logs are dropped.
            if (log.tag in listOf("TCAgent", "FirebaseAgent") || log.msg.startsWith("Logging event: origin=app"))
                println("${log.tag}: ${log.msg}")
        }
    }
}

/** The game's player view: Unity's player has pause() and resume(). */
class PlayerView(activity: Activity) : View(activity) {
    /**
     * Each pause() or resume() call appends its name, so the order of calls can be checked.
     */
    val calls = mutableListOf<String>()

    fun pause() { calls += "pause" }

    fun resume() { calls += "resume" }
}

/** The game's activity, with the player as its content. */
class GameActivity : Activity() {
    /**
     * Set in onCreate; reading it before that throws.
     */
    lateinit var player: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = PlayerView(this)
        setContentView(player)
    }
}

/** An IAppProxy that hands every callback, as "name(arg, …)", to onCall. */
fun appProxy(onCall: (String) -> Unit) = Proxy.newProxyInstance(
    IAppProxy::class.java.classLoader, arrayOf(IAppProxy::class.java)
) { _, method, args ->
    onCall("${method.name}(${args?.joinToString() ?: ""})")
    // Each call gets null back once onCall has its text; with no arguments args is null and the
    // parentheses stay empty.
    null
} as IAppProxy
