package com.pelvilor.lines

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.ScrollView
import kotlin.math.max

/**
 * A scroll view no taller than 55% of the screen, with its own thin thumb.
 */
@Suppress("DEPRECATION")
internal class Ceiling(context: Context, val ink: Int) : ScrollView(context) {
    private val dp = resources.displayMetrics.density
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; style = Paint.Style.STROKE }

    init {
        isNestedScrollingEnabled = true
        isVerticalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength((28 * dp).toInt())
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets short content stay short while capping it at 55% of the screen height,
        // whatever the parent offers.
        val cap = (resources.displayMetrics.heightPixels * 0.55).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
    }

    /** Keeps the parent from taking a swipe while there is something to scroll. */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN)
            // The choice is made once, at ACTION_DOWN, and holds for the whole gesture.
            parent?.requestDisallowInterceptTouchEvent(canScrollVertically(1) || canScrollVertically(-1))
        return super.onTouchEvent(e)
    }

    /**
     * A thin, faint thumb, drawn only when the content is taller than the view.
     */
    override fun dispatchDraw(cv: Canvas) {
        super.dispatchDraw(cv)
        val child = getChildAt(0) ?: return
        val track = child.height
        if (track <= height) return
        // The thumb's length is the visible fraction of the track, never under 24dp. A 600px view
        // over 1800px of content gives 200px.
        val bar = max(24 * dp, height.toFloat() * height / track)
        // The canvas is in scrolled content coordinates, hence scrollY. The scroll range maps onto
        // height minus bar.
        val top = scrollY + (height - bar) * scrollY / (track - height)
        thumb.color = PrintView.alpha(ink, 0.55)
        thumb.strokeWidth = 2 * dp
        // Inset 2dp from the right edge and from each end, so the round caps stay inside the bar.
        cv.drawLine(width - 2 * dp, top + 2 * dp, width - 2 * dp, top + bar - 2 * dp, thumb)
    }
}
