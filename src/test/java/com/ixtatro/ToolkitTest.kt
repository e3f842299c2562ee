/*
 * Tests SpecialCaseHandler under Robolectric: preloadWebView must still call its completion once
 * posted work has run, and fixGoogleWebviewCrash must delete the WebView seed files only for
 * WebView version codes inside its range.
 */
package com.ixtatro

import android.content.pm.PackageInfo
import com.ixtatro.toolkit.SpecialCaseHandler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolkitTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun preloadWebViewRunsTheCompletionEvenWithoutAWebView() {
        var completed = false
        SpecialCaseHandler.preloadWebView { completed = true }
        advance(100)
        assertTrue(completed)
    }

    @Test
    fun fixGoogleWebviewCrashDeletesTheSeedFilesOnlyForVersionsInItsRange() {
        val seeds = listOf("variations_seed", "variations_seed_new").map { File(context.filesDir.parent, "app_webview/$it") }
        // Each version gets freshly written seeds and a reinstalled WebView package, so one run's
        // deletion cannot carry into the next.
        val deleted = listOf(438908602L, 438908603L, 438910534L, 438910535L).map { version ->
            seeds.forEach { it.parentFile!!.mkdirs(); it.writeText("seed") }
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                longVersionCode = version
            })
            SpecialCaseHandler.fixGoogleWebviewCrash(context)
            seeds.none { it.exists() }
        }
        // Only the inner two versions delete, so the range starts above 438908602 and ends below
        // 438910535.
        assertEquals(listOf(false, true, true, false), deleted)
    }
}
