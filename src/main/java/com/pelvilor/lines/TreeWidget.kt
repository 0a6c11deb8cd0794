package com.pelvilor.lines

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.RemoteViews

/** The home-screen widget: the stored tree, drawn still; a tap opens the walk where it was left. */
class TreeWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        val views = RemoteViews(c.packageName, R.layout.tree_widget)
        views.setImageViewBitmap(R.id.tree, draw(c))
        val open = Intent(c, MainActivity::class.java).putExtra(MainActivity.WALK, true)
        views.setOnClickPendingIntent(R.id.tree,
            PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        m.updateAppWidget(ids, views)
    }

    companion object {
        /** The stored tree, laid out as a still [Hand] lays it, in ink over ground. */
        fun draw(c: Context): Bitmap {
            val story = Story.load(c)
            val record = Record(story.tree) { System.currentTimeMillis().toDouble() }
            record.load(Listen.prefs(c).getString(MainActivity.RECORD, null))
            val layout = Hand(story.tree, true, 0.0).layout(record.drawn(), story.tags, null)
            // The layout is 240 units wide and 244 high, drawn here at twice that.
            val bmp = Bitmap.createBitmap(480, 488, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.drawColor(c.getColor(R.color.ground))
            cv.scale(2f, 2f)
            val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            }
            TreeView.draw(cv, layout, c.getColor(R.color.ink), 0.0, pen, Paint(Paint.ANTI_ALIAS_FLAG))
            return bmp
        }

        /** Redraws every placed widget. */
        fun update(c: Context) {
            val m = AppWidgetManager.getInstance(c)
            val ids = m.getAppWidgetIds(ComponentName(c, TreeWidget::class.java))
            if (ids.isNotEmpty()) TreeWidget().onUpdate(c, m, ids)
        }
    }
}
