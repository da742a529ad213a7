package app.gauge

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws ProgressDrawable's ferris wheel (stand, rim, spokes and cabins) in the given bounds, and
 * turns it one cabin step, 360 / cabinsCount degrees, every SpinnerTimingKt.stepDurationMs.
 */
class GaugeRenderer(
    callback: Drawable.Callback,
    private val context: Context,
    private var viewConfig: ViewConfig,
    bounds: Rect
) {
    // The rim is a drawable of its own: its redraws reach ProgressDrawable through the callback.
    private val rim = ShapeDrawable(OvalShape()).apply {
        paint.style = Paint.Style.STROKE
        paint.color = FRAME_COLOR
        setCallback(callback)
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private var cabinRadius = 0f
    private var angle = 0f
    private var animator: ValueAnimator? = null

    init {
        resize(bounds, context.resources.configuration.orientation)
    }

    fun updateViewConfig(viewConfig: ViewConfig) {
        this.viewConfig = viewConfig
        // The turn's speed follows the number of cabins.
        if (animator != null) {
            stop()
            start()
        }
        rim.invalidateSelf()
    }

    /** The wheel fills the shorter side of the bounds, whichever the orientation. */
    fun resize(bounds: Rect, @Suppress("UNUSED_PARAMETER") orientation: Int) {
        val size = min(bounds.width(), bounds.height()).toFloat()
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        cabinRadius = size / 16
        // Room is left below the rim for the lowest cabin, which hangs from it.
        radius = size / 2 - cabinRadius * 2
        rim.setBounds(
            (centerX - radius).toInt(), (centerY - radius).toInt(),
            (centerX + radius).toInt(), (centerY + radius).toInt()
        )
        val lineWidth = 2 * context.resources.displayMetrics.density
        rim.paint.strokeWidth = lineWidth
        paint.strokeWidth = lineWidth
    }

    fun draw(canvas: Canvas) {
        paint.color = FRAME_COLOR
        val ground = centerY + radius + cabinRadius * 2
        canvas.drawLine(centerX, centerY, centerX - radius / 2, ground, paint)
        canvas.drawLine(centerX, centerY, centerX + radius / 2, ground, paint)
        rim.draw(canvas)
        val cabins = viewConfig.cabinsCount
        for (cabin in 0 until cabins) {
            val at = Math.toRadians((angle + cabin * 360f / cabins).toDouble())
            val x = centerX + radius * cos(at).toFloat()
            val y = centerY + radius * sin(at).toFloat()
            paint.color = FRAME_COLOR
            canvas.drawLine(centerX, centerY, x, y, paint)
            paint.color = CABIN_COLORS[cabin % CABIN_COLORS.size]
            canvas.drawCircle(x, y + cabinRadius, cabinRadius, paint)
        }
        paint.color = FRAME_COLOR
        canvas.drawCircle(centerX, centerY, cabinRadius / 2, paint)
    }

    fun start() {
        if (animator != null) return
        val cabins = viewConfig.cabinsCount
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = SpinnerTimingKt.stepDurationMs(cabins) * cabins
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                angle = it.animatedValue as Float
                rim.invalidateSelf()
            }
            start()
        }
    }

    fun stop() {
        animator?.cancel()
        animator = null
    }

    /** True for a point on the wheel: inside the rim or on a cabin hanging from it. */
    fun hitTest(x: Float, y: Float) = hypot(x - centerX, y - centerY) <= radius + cabinRadius * 2

    companion object {
        private val FRAME_COLOR = Color.rgb(0x37, 0x47, 0x4F)
        private val CABIN_COLORS = intArrayOf(
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0xFD, 0xD8, 0x35),
            Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47)
        )
    }
}
