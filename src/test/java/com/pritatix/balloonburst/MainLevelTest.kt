package com.pritatix.balloonburst

import helpers.HighScoreHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MainLevelTest : LevelTest() {

    private val pins = listOf(R.id.pushpin1, R.id.pushpin2, R.id.pushpin3, R.id.pushpin4, R.id.pushpin5)

    @Test
    fun tapsScoreAndTheFifthMissEndsTheGameWithASavedBest() {
        val level = launch(MainLevel::class.java)
        assertEquals("Burst the balloons!", dialogMessage())
        clickDialogButton()
        assertEquals("1", text(level, R.id.level_display))

        val first = nextBalloon(level)
        val second = nextBalloon(level)
        assertTrue(first.colorCode != second.colorCode)
        tap(first)
        assertEquals("1", text(level, R.id.score_display))
        assertEquals(listOf(second), balloons(level))

        idle(7100)
        assertTrue(pinOff(level, R.id.pushpin1))
        assertFalse(pinOff(level, R.id.pushpin2))
        assertEquals("Missed that one!", ShadowToast.getTextOfLatestToast())

        repeat(4) { nextBalloon(level) }
        idle(7100)
        assertTrue(pins.all { pinOff(level, it) })
        assertEquals("Do you want to play again?", dialogMessage())
        assertFalse(HighScoreHelper.isTopScore(level, 1))
    }

    @Test
    fun aRoundEndsAfterTenBalloonsAndTheNextIsFaster() {
        val level = launch(MainLevel::class.java)
        clickDialogButton()
        repeat(9) { tap(nextBalloon(level)) }
        assertNull(dialogMessage())
        tap(nextBalloon(level))
        assertEquals("Next level 2", dialogMessage())
        assertEquals("Start 2", text(level, R.id.go_button))

        clickDialogButton()
        assertEquals("2", text(level, R.id.level_display))
        assertEquals("10", text(level, R.id.score_display))
        // Level 2's balloons rise in 6 s, not 7.
        nextBalloon(level)
        idle(6100)
        assertTrue(pinOff(level, R.id.pushpin1))
    }

    @Test
    fun fiveMissesWithoutABestAndLeavingMidRoundOfferAnotherGame() {
        val level = launch(MainLevel::class.java)
        clickDialogButton()
        repeat(5) { nextBalloon(level) }
        idle(7100)
        assertEquals("Do you want to play again?", dialogMessage())

        clickDialogButton()
        nextBalloon(level)
        leaveAndReturn(level)
        assertEquals("Do you want to play again?", dialogMessage())
        clickDialogButton()
        assertEquals("Stop", text(level, R.id.go_button))
    }
}
