/*
 * Drives MainActivity under Robolectric through its menu as a user would: it opens the tree, the
 * note and the look screen, and picks dark paper and the next smaller size. The test then opens a
 * new activity and checks that both choices are still in force. A second test embeds a register in
 * a fake APK's signing block and checks that startup merges it into the record just once.
 */
package com.pelvilor.lines

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun theMenuReachesTheScreensAndItsLookAndSizeLast() {
        val a = Host.open(walk = true)
        val root = a.window.decorView
        Host.find<MenuMark>(a).performClick()
        Host.tap(root, Copy.TO_TREE)
        Host.find<TreeView>(a)
        Host.find<MenuMark>(a).performClick()
        Host.tap(root, a.story.noteTitle)
        assertTrue(Host.has(root, Copy.NOT_ADVICE))
        Host.find<MenuMark>(a).performClick()
        Host.tap(root, Copy.DARKLY)
        val steps = Host.find<SizeSteps>(a)
        // The size strip is split evenly into Fit.STEPS.size cells, and the tap lands at the
        // centre of the cell left of the chosen one. For example, with a width of 600, six steps
        // and step 3 chosen, x = 2.5 × 100 = 250.
        val smaller = steps.chosen - 1
        val x = (smaller + 0.5f) * steps.width / Fit.STEPS.size
        Host.touch(steps, MotionEvent.ACTION_DOWN, x, 10f)
        Host.touch(steps, MotionEvent.ACTION_UP, x, 10f)
        Host.idle()
        Host.tap(root, Copy.OVER)
        val p = Host.find<PrintView>(a)
        assertSame(Paper.DARK, p.paper)
        assertEquals(smaller, p.card!!.step)

        // A fresh activity has none of the first one's in-memory state, so the look and size must
        // come back from what was stored.
        val again = Host.find<PrintView>(Host.open(walk = true))
        assertSame(Paper.DARK, again.paper)
        assertEquals(smaller, again.card!!.step)
    }

    @Test
    fun aRegisterCarriedInTheApkIsMergedIntoTheTreeOnce() {
        // The "lines" value is itself a JSON string holding a record with paths "ab" and "ba" and
        // n = 2.
        val carried = "{\"v\":1,\"lines\":\"{\\\"v\\\":1,\\\"paths\\\":[\\\"ab\\\",\\\"ba\\\"],\\\"cur\\\":\\\"\\\",\\\"n\\\":2,\\\"t0\\\":5}\"}"
        val apk = File(RuntimeEnvironment.getApplication().cacheDir, "carried.apk")
        apk.writeBytes(Host.apk(carried.toByteArray()))
        // Pointing the app's sourceDir at the fake APK makes startup read the carried entry from
        // it.
        RuntimeEnvironment.getApplication().applicationInfo.sourceDir = apk.path
        val a = Host.open()
        assertEquals(listOf("ab", "ba"), a.record.paths)
        assertEquals(2L, a.record.n)
        assertEquals(Copy.CARRIED_TREE, ShadowToast.getTextOfLatestToast())
        // A second launch still reports n = 2, so the same carried register is not added again.
        assertEquals(2L, Host.open().record.n)
    }
}
