package helpers

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.exp

/** A spring that overshoots and settles at 1; a smaller amplitude settles sooner, a higher frequency wobbles more. */
class BounceAnimInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {

    override fun getInterpolation(time: Float): Float =
        (1 - exp(-time / amplitude) * cos(frequency * time)).toFloat()
}
