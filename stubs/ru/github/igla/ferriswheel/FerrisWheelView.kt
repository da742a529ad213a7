// Stand-in for the ferris wheel view of a library that no reachable registry serves. It only hosts
// the project's own app.gauge.ProgressDrawable, which draws and turns the wheel.
package ru.github.igla.ferriswheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.gauge.ProgressDrawable
import app.gauge.ViewConfig

class FerrisWheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val wheel = ProgressDrawable(context).also { it.setCallback(this) }

    /** Builds the wheel with the default config and starts it turning. */
    fun buildAndStart() {
        wheel.applyViewConfig(ViewConfig())
        wheel.start()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        wheel.setBounds(0, 0, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        wheel.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable) = who === wheel || super.verifyDrawable(who)
}
