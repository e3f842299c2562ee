package com.ixtatro

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.LogLevel
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.provider.FirebaseInitProvider
import com.ixtatro.ads.UniAds
import com.ixtatro.example.GameActivity
import com.ixtatro.example.appProxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * What a device does for the game that Robolectric 4.18.1 leaves out: install the manifest's
 * content providers, grant its permissions, fail the Play-services ad-id bind (no Play services
 * here) and bind Firebase's measurement service.
 */
fun startAndroidHost() {
    val app = RuntimeEnvironment.getApplication()
    // a device's clock tells the date, not the few ms since boot that Robolectric's clock starts at
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    // Firebase's "FA" lines are otherwise below ShadowLog's level, and both ExampleGame and
    // AdsTest look for them.
    ShadowLog.setLoggable("FA", Log.VERBOSE)
    // A fixed ANDROID_ID keeps any id derived from it the same on every run, as AdsTest's
    // test-device check needs.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    val shadowApp = shadowOf(app)
    shadowApp.grantPermissions(
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
    shadowApp.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    // The service's own binder is handed to the shadow, so bindService connects to this one
    // instance.
    val measurement = Robolectric.buildService(AppMeasurementService::class.java).create().get()
    shadowApp.setComponentNameAndServiceForBindService(
        ComponentName(app, AppMeasurementService::class.java),
        measurement.onBind(Intent("com.google.android.gms.measurement.START")))
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixtatro.firebaseinitprovider")
    // androidx.startup's AppInitializer remembers from an earlier test that it has already run
    if (AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer::class.java))
        // AppInitializer skips a second eager run, so the process lifecycle is started directly
        // here.
        ProcessLifecycleInitializer().create(app)
    else
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixtatro.androidx-startup")
    Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.ixtatro.FacebookInitProvider")
}

/** Runs the main thread's work due within the given time, as it would run on a device. */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * A fresh game for each test: the host started, the game's activity up, and the plug-in's process
 * state as a new process has it.
 */
abstract class GameTest {
    lateinit var controller: ActivityController<GameActivity>
    val activity: GameActivity get() = controller.get()
    // Copy-on-write because callbacks can arrive from SDK threads while the test reads the list.
    val calls = CopyOnWriteArrayList<String>()

    @Before
    fun startGame() {
        // Top-level and UniAds state outlives a test in the same JVM, so it is reset to what a new
        // process has.
        hasInited = false
        UniAds.admob = null
        UniAds.bannerEnable = false
        UniAds.mediumRectangleEnable = false
        UniAds.interstitialAdEnable = false
        UniAds.rewardedAdEnable = false
        UniAds.rewardedInterstitialAdEnable = false
        UniAds.openAdEnable = false
        // Adjust logs each package it queues, so a test sees what reached it
        AdjustFactory.getLogger().apply {
            setLogLevel(LogLevel.VERBOSE, false)
            // Locked so an SDK's own setup cannot lower the level after the test set it.
            lockLogLevel()
        }
        startAndroidHost()
        // setup() brings the activity to resumed, which starts the process lifecycle the daemon
        // follows.
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    /** The game leaves: its activity goes away and the process goes to the background. */
    @After
    fun stopGame() {
        // Lifecycle steps run in their required order: pause, then stop, then destroy.
        controller.pause().stop().destroy()
        // Firebase binds its service from a thread of its own: let that bind connect before
        // Robolectric clears the main looper for the next test.
        repeat(3) {
            advance(500)
            Thread.sleep(200)
        }
    }

    fun init() {
        initIxtaTro(activity, activity.player, appProxy { calls += it })
        advance(1000)
    }

    /** The callbacks whose text starts with the given name. */
    fun calls(name: String) = calls.filter { it.startsWith("$name(") }

    /** Waits, main thread running, until found holds; an SDK's threads run in real time. */
    fun await(what: String, found: () -> Boolean) {
        // One hundred rounds of 100 ms on the looper and 100 ms of real time give up to about 10 s
        // before AssertionError.
        repeat(100) {
            if (found()) return
            advance(100)
            Thread.sleep(100)
        }
        throw AssertionError("no $what")
    }

    /** Waits for the logs of the tag that hold text. */
    fun awaitLogs(tag: String, text: String, count: Int = 1): List<String> {
        // Re-read on each round, so lines logged while waiting are counted.
        fun logs() = ShadowLog.getLogsForTag(tag).map { it.msg }.filter { text in it }
        await("$count $tag logs with $text") { logs().size >= count }
        return logs()
    }

    // Returns the first matching line, even when more have arrived.
    fun awaitLog(tag: String, text: String) = awaitLogs(tag, text)[0]
}
