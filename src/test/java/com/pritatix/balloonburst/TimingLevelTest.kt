package com.pritatix.balloonburst

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimingLevelTest : LevelTest() {

    @Test
    fun fifteenRedsClearARoundWithFiveSecondsLessAndOtherColoursOrTimeEndIt() {
        val level = launch(TimingLevel::class.java)
        assertEquals(View.VISIBLE, level.findViewById<View>(R.id.mCountDownTimer).visibility)
        assertEquals("Burst only Red Balloon! \n 60 Sec - 15 balloons", dialogMessage())
        clickDialogButton()

        while (text(level, R.id.score_display) != "15") {
            nextBalloon(level).takeIf { it.colorCode == red(level) }?.let(::tap)
        }
        assertEquals("NEXT LEVEL 2. \n 55 Sec - 15 balloons", dialogMessage())
        clickDialogButton()
        assertEquals("2", text(level, R.id.level_display))
        idle(54_500)
        assertNull(dialogMessage())
        idle(1000)
        assertEquals("Do you want to play again?", dialogMessage())

        clickDialogButton()
        assertEquals("1", text(level, R.id.level_display))
        var balloon = nextBalloon(level)
        while (balloon.colorCode == red(level)) balloon = nextBalloon(level)
        tap(balloon)
        assertEquals("Do you want to play again?", dialogMessage())

        clickDialogButton()
        nextBalloon(level)
        leaveAndReturn(level)
        assertEquals("Do you want to play again?", dialogMessage())
    }
}
