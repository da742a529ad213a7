package com.pritatix.balloonburst

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : LevelTest() {

    @Test
    fun eachLevelHasItsOwnLauncherEntry() {
        assertEquals(
            setOf(MainLevel::class, BabyLevel::class, ChallengeLevel::class, TimingLevel::class).map { it.java.name }.toSet(),
            launcherEntries().map { it.activityInfo.name }.toSet()
        )
    }
}
