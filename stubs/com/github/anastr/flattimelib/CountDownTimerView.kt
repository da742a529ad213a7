// Stand-in for the countdown view of a library that no reachable registry serves: it counts down,
// shows the seconds left, and shows an end state briefly before telling its listener.
package com.github.anastr.flattimelib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View

class CountDownTimerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var countDown: CountDownTimer? = null
    private var label = ""
    private var labelColor = COUNTING_COLOR
    private var onTimeFinish: () -> Unit = {}
    private var onEndAnimationFinish: () -> Unit = {}
    private val endAnimation = Runnable { onEndAnimationFinish() }

    fun setOnTimeFinish(listener: () -> Unit) {
        onTimeFinish = listener
    }

    fun setOnEndAnimationFinish(listener: () -> Unit) {
        onEndAnimationFinish = listener
    }

    /** Counts down from millis, showing the seconds left; at 0 the time-finish listener runs. */
    fun start(millis: Int) {
        stop()
        countDown = object : CountDownTimer(millis.toLong(), 1000) {
            override fun onTick(millisLeft: Long) = show(((millisLeft + 999) / 1000).toString(), COUNTING_COLOR)

            override fun onFinish() {
                show("0", COUNTING_COLOR)
                onTimeFinish()
            }
        }.start()
    }

    fun success() = end("\u2713", SUCCESS_COLOR)

    fun failure() = end("\u2717", FAILURE_COLOR)

    /** Stops the count and any end state, and clears the face. */
    fun stop() {
        countDown?.cancel()
        removeCallbacks(endAnimation)
        show("", COUNTING_COLOR)
    }

    private fun end(mark: String, color: Int) {
        stop()
        show(mark, color)
        postDelayed(endAnimation, END_STATE_MS)
    }

    private fun show(text: String, color: Int) {
        label = text
        labelColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        paint.color = Color.WHITE
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = labelColor
        paint.textSize = radius
        canvas.drawText(label, width / 2f, (height - paint.ascent() - paint.descent()) / 2, paint)
    }

    private companion object {
        const val END_STATE_MS = 1000L
        val COUNTING_COLOR = Color.rgb(0x21, 0x21, 0x21)
        val SUCCESS_COLOR = Color.rgb(0x2E, 0x7D, 0x32)
        val FAILURE_COLOR = Color.rgb(0xC6, 0x28, 0x28)
    }
}
