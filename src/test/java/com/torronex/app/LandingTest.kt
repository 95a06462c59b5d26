package com.torronex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun landingShowsLogoStaffAccessCustomerStartAndSettings() {
        compose.onNodeWithContentDescription(text(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.landing_tech_access)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.login_button)).assertExists()
        compose.onNodeWithText(text(R.string.landing_need_help)).assertExists()
        compose.onNodeWithText(text(R.string.settings_open)).assertIsDisplayed()
    }
}
