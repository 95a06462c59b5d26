package com.torronex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffSignInTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = mainChain(standIn, compose)

    @Test
    fun technicianSignsInAndSeesTheBoard() {
        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
    }
}
