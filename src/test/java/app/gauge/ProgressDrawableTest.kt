package app.gauge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressDrawableTest {

    private val wheel = ProgressDrawable(RuntimeEnvironment.getApplication())

    private fun picture(): Bitmap {
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        wheel.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun theBuiltWheelDrawsTurnsAndKnowsItsShape() {
        ShadowChoreographer.setPaused(true)
        wheel.setBounds(0, 0, 200, 200)
        wheel.applyViewConfig(ViewConfig())
        val still = picture()
        assertTrue(still.getPixel(100, 100) != Color.TRANSPARENT)
        assertEquals(Color.TRANSPARENT, still.getPixel(2, 2))

        wheel.start()
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)) }
        assertFalse(picture().sameAs(still))

        assertTrue(wheel.hitTest(100f, 100f))
        assertTrue(wheel.hitTest(100f, 195f))
        assertFalse(wheel.hitTest(5f, 5f))
    }

    @Test
    fun beforeTheFirstConfigNothingIsBuiltAndLaterConfigsUpdateIt() {
        assertFalse(wheel.hitTest(0f, 0f))
        assertThrows(IllegalStateException::class.java) { wheel.start() }
        assertThrows(IllegalStateException::class.java) { wheel.stop() }

        wheel.setBounds(0, 0, 200, 200)
        wheel.applyViewConfig(ViewConfig())
        val renderer = wheel.renderer
        wheel.applyViewConfig(ViewConfig(cabinsCount = 6))
        assertSame(renderer, wheel.renderer)

        assertFalse(wheel.hitTest(350f, 200f))
        wheel.setBounds(0, 0, 400, 400)
        assertTrue(wheel.hitTest(350f, 200f))
    }

    @Test
    fun aStepLastsItsShareOfATurnInWholeSeconds() {
        assertEquals(51_000L, SpinnerTimingKt.stepDurationMs(7))
        assertEquals(0L, SpinnerTimingKt.stepDurationMs(0))
    }

    @Test
    fun alphaBelowFullMakesTheWheelTranslucent() {
        assertEquals(android.graphics.PixelFormat.OPAQUE, wheel.opacity)
        wheel.alpha = 128
        assertEquals(android.graphics.PixelFormat.TRANSLUCENT, wheel.opacity)
    }
}
