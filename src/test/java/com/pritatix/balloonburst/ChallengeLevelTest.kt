package com.pritatix.balloonburst

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

class ChallengeLevelTest : LevelTest() {

    private val pins = listOf(R.id.pushpin1, R.id.pushpin2, R.id.pushpin3, R.id.pushpin4, R.id.pushpin5)

    @Test
    fun poppingRedEndsTheGameAndOnlyOtherColoursCostAPin() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600_000, 0) }
        var music: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { player, _ -> music = player }
        val level = launch(ChallengeLevel::class.java)
        assertEquals("Burst the balloons, but don't burst the red balloon!", dialogMessage())
        clickDialogButton()
        assertTrue(music!!.isPlaying)

        val rising = List(4) { nextBalloon(level) }
        assertEquals(red(level), rising[3].colorCode)
        idle(7100)
        assertEquals(listOf(true, true, true, false, false), pins.map { pinOff(level, it) })

        var balloon = nextBalloon(level)
        while (balloon.colorCode != red(level)) balloon = nextBalloon(level)
        tap(balloon)
        assertEquals("Do you want to play again?", dialogMessage())
        assertFalse(music!!.isPlaying)
    }

    /** Five misses after one score: the best is saved with a popup only while it is beaten. */
    private fun scoreOneAndMissFive(): ChallengeLevel {
        val level = launch(ChallengeLevel::class.java)
        clickDialogButton()
        tap(nextBalloon(level))
        // Balloons 2 to 7: red (the 4th) escapes free, the other five cost a pin each.
        repeat(6) { nextBalloon(level) }
        idle(7100)
        return level
    }

    @Test
    fun aBeatenBestOutlivesTheLevelAndAnEqualScoreLeavesIt() {
        scoreOneAndMissFive()
        assertEquals("Your new high score is 1!\nPlay again?", dialogMessage())

        val again = scoreOneAndMissFive()
        assertTrue(pins.all { pinOff(again, it) })
        assertEquals("Do you want to play again?", dialogMessage())
    }

    @Test
    fun redPoppedAsTheRoundsLastBalloonOnlyEndsTheGameAndLeavingMidRoundOffersAnother() {
        val level = launch(ChallengeLevel::class.java)
        clickDialogButton()
        // The first red escapes, free, a second before the second red, which is popped last.
        val rising = List(11) { i -> nextBalloon(level).also { if (i == 3) idle(1000) } }
        rising.filter { it.colorCode != red(level) }.forEach(::tap)
        idle(6100)
        tap(rising[8])
        assertEquals("Do you want to play again?", dialogMessage())
        assertEquals("Start", text(level, R.id.go_button))

        clickDialogButton()
        nextBalloon(level)
        leaveAndReturn(level)
        assertEquals("Do you want to play again?", dialogMessage())
    }
}
