/*
 * Drives the tree screen and the home-screen widget under Robolectric. Three answers add three
 * edges to the tree. An accelerometer event tilts it, and two frames move its push. The cut button
 * clears the paths and the current walk. The widget test checks that a click opens MainActivity in
 * walk mode and that the drawn bitmap changes after an answer.
 */
package com.pelvilor.lines

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class TreeTest {
    /**
     * Counts the layout's edges for the paths the view holds.
     */
    private fun edges(a: MainActivity, v: TreeView) = a.story.tree.layout(v.paths, a.story.tags, x = 120.0, y = 236.0, len = 30.0).edges

    @Test
    fun answersGrowBranchesTiltPushesAndTheCutLeavesNone() {
        val app = RuntimeEnvironment.getApplication()
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor must exist before the activity opens so that it can register a listener.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val a = Host.open(walk = true)
        val p = Host.find<PrintView>(a)
        a.tree()
        val before = edges(a, Host.find(a))
        a.walk()
        repeat(3) {
            Host.answer(p, 'a')
            // A road page can come up between forks, and Walk On moves past it.
            if (Host.has(a.window.decorView, Copy.ROAD)) Host.tap(a.window.decorView, Copy.WALK_ON)
        }
        a.tree()
        val tree = Host.find<TreeView>(a)
        assertEquals(before + 3, edges(a, tree))
        assertEquals("aaa", tree.at); assertEquals(listOf("aaa"), tree.paths)
        assertTrue(Host.has(a.window.decorView, Copy.REAL_SAY.trim()))

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(4f, 0f, 9f)).build())
        assertNotEquals(0.0, tree.hand.tilt, 0.0)
        // Two frames 100 ms apart let the push respond to the tilt.
        tree.hand.frame(1000.0); tree.hand.frame(1100.0)
        assertNotEquals(0.0, tree.hand.push[1], 0.0)

        Host.tap(a.window.decorView, a.story.ui.getValue("cut"))
        val cut = Host.find<TreeView>(a)
        assertTrue(cut.paths.isEmpty())
        assertTrue(Host.has(a.window.decorView, Copy.REAL_CUT.trim()))
        // Cutting also clears the print's current walk.
        assertEquals("", p.print.cur)
    }

    @Test
    fun theWidgetDrawsTheStoredTreeOpensTheWalkAndChangesAfterAnAnswer() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(TreeWidget::class.java, R.layout.tree_widget)
        fun drawn() = ((widgets.getViewFor(id) as ImageView).drawable as BitmapDrawable).bitmap
        // The bitmap drawn before any answer.
        val empty = drawn()
        widgets.getViewFor(id).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(MainActivity.WALK, false))

        val a = Host.open(walk = true)
        Host.answer(Host.find(a), 'b')
        // Robolectric bitmaps record their drawing in a description, so a different description
        // shows the tree was redrawn.
        assertNotEquals(shadowOf(empty).description, shadowOf(drawn()).description)
    }
}
