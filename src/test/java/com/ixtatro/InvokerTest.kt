/*
 * Checks the plug-in's entry points under Robolectric after GameTest's init: where the game view
 * is placed, that a second initIxtaTro is ignored, that a blacklisted device skips ads but still
 * starts the analytics agents, that fixBaseCameraBug defers its work, and which proxy callbacks
 * testAndroidCallUnity fires. Posted work only runs inside advance, so checks made before it see
 * nothing yet.
 */
package com.ixtatro

import android.view.ViewGroup
import com.ixtatro.example.PlayerView
import com.ixtatro.example.appProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InvokerTest : GameTest() {

    @Test
    fun initPutsTheGameViewInMainContainerAndRefusesASecondCall() {
        init()
        val mainContainer = activity.findViewById<ViewGroup>(R.id.main_container)
        assertSame(mainContainer, activity.player.parent)
        assertEquals(listOf("triggerNetworkInitialized()"), calls("triggerNetworkInitialized"))

        val otherView = PlayerView(activity)
        initIxtaTro(activity, otherView, appProxy { })
        // Gives any delayed work of the rejected call time to run before asserting that it left
        // both views alone.
        advance(1000)
        assertNull(otherView.parent)
        assertSame(mainContainer, activity.player.parent)
    }

    @Test
    fun aBlacklistedDeviceStartsNoAdsButTheAgents() {
        ShadowBuild.setDevice("sample_blacklisted_device")
        init()
        setInterstitialAdEnable()
        advance(3000)

        // Not even triggerNetworkInitialized, which the first test shows a normal init records.
        assertTrue(calls.isEmpty())
        assertNull(activity.findViewById(R.id.main_container))
        awaitLog("TCAgent", "init: appId=SAMPLE_TALKINGDATA_APPID")
        awaitLog("FirebaseAgent", "Analytics init done")
    }

    @Test
    fun fixBaseCameraBugPausesThenResumesThePlayerOnTheMainThread() {
        init()
        fixBaseCameraBug(activity.player)
        assertTrue(activity.player.calls.isEmpty())
        advance(100)
        assertEquals(listOf("pause", "resume"), activity.player.calls)
    }

    @Test
    fun testAndroidCallUnityReachesEveryCallback() {
        init()
        calls.clear()
        testAndroidCallUnity()
        // Drops argument lists so each callback counts once by name, e.g.
        // triggerNetworkInitialized() becomes triggerNetworkInitialized.
        val names = calls.map { it.substringBefore('(') }.toSet()
        val clickedOnlyOutsideTheTest = IAppProxy::class.java.methods.map { it.name }.filter { it.endsWith("AdClicked") }
        assertEquals(IAppProxy::class.java.methods.map { it.name }.toSet() - clickedOnlyOutsideTheTest.toSet(), names)
    }
}
