package effects

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup

/**
 * A transparent overlay on an activity's window, which takes no touches. explode(view) copies the
 * view's picture and bursts it into pieces where the view stands, so the burst still plays after
 * the caller removes the view.
 */
class ExplodeEffect private constructor(context: Context) : View(context) {

    private class Burst(val picture: Bitmap, val left: Float, val top: Float) {
        var progress = 0f
    }

    private val bursts = mutableListOf<Burst>()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val piece = Rect()
    private val place = RectF()

    fun explode(view: View) {
        if (view.width == 0 || view.height == 0) return
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val viewAt = IntArray(2).also { view.getLocationInWindow(it) }
        val overlayAt = IntArray(2).also { getLocationInWindow(it) }
        val burst = Burst(picture, (viewAt[0] - overlayAt[0]).toFloat(), (viewAt[1] - overlayAt[1]).toFloat())
        bursts += burst
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = BURST_MS
            addUpdateListener {
                burst.progress = it.animatedFraction
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    bursts -= burst
                    invalidate()
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        for (burst in bursts) {
            val width = burst.picture.width
            val height = burst.picture.height
            paint.alpha = ((1 - burst.progress) * 255).toInt()
            for (row in 0 until PIECES) {
                for (column in 0 until PIECES) {
                    piece.set(
                        column * width / PIECES, row * height / PIECES,
                        (column + 1) * width / PIECES, (row + 1) * height / PIECES
                    )
                    // Each piece flies away from the picture's centre as the burst goes on.
                    place.set(piece)
                    place.offset(
                        burst.left + (piece.exactCenterX() - width / 2f) * burst.progress * SPREAD,
                        burst.top + (piece.exactCenterY() - height / 2f) * burst.progress * SPREAD
                    )
                    canvas.drawBitmap(burst.picture, piece, place, paint)
                }
            }
        }
    }

    companion object {
        private const val PIECES = 4
        private const val SPREAD = 2
        private const val BURST_MS = 400L

        fun attach(activity: Activity): ExplodeEffect {
            val overlay = ExplodeEffect(activity)
            (activity.window.decorView as ViewGroup).addView(
                overlay,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return overlay
        }
    }
}
