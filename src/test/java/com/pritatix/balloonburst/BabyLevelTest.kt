package com.pritatix.balloonburst

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BabyLevelTest : LevelTest() {

    @Test
    fun theGoButtonStartsAndStopsAndThirtyPopsFinish() {
        val level = launch(BabyLevel::class.java)
        assertEquals(View.GONE, level.findViewById<View>(R.id.ferrisWheelView).visibility)
        val go = level.findViewById<View>(R.id.linearGoButton)

        go.performClick()
        tap(nextBalloon(level))
        assertEquals("1", text(level, R.id.score_display))
        nextBalloon(level)
        idle(5100)
        assertEquals("Missed that one!", ShadowToast.getTextOfLatestToast())

        nextBalloon(level)
        go.performClick()
        assertEquals("Game over!", ShadowToast.getTextOfLatestToast())
        assertTrue(balloons(level).isEmpty())

        go.performClick()
        assertEquals("0", text(level, R.id.score_display))
        repeat(30) { tap(nextBalloon(level)) }
        assertEquals("Congratulations! You finished level 30", dialogMessage())
        idle(2000)
        assertNull(dialogMessage())
    }
}
