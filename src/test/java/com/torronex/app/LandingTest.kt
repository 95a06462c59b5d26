/*
 * Checks the landing screen when a theme and language were stored before the app starts. The
 * stored rule writes dark mode and Italian into SettingsStore ahead of the compose rule. The test
 * then finds the logo, the staff access, customer start and settings entries, and reads back the
 * applied theme mode.
 */
package com.torronex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.torronex.app.core.SettingsStore
import com.torronex.app.ui.theme.ThemeMode
import com.torronex.app.ui.theme.ThemePref
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    /** Theme and language chosen in an earlier run, stored before the app starts. */
    private val stored = object : ExternalResource() {
        override fun before() = SettingsStore(ApplicationProvider.getApplicationContext()).run {
            setThemeMode("dark")
            setLanguage("it")
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(stored).around(compose)

    /**
     * Strings come from the activity's resources, so they resolve in the stored language.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun landingShowsLogoStaffAccessCustomerStartAndSettingsInTheStoredThemeAndLanguage() {
        compose.onNodeWithContentDescription(text(R.string.app_name)).assertIsDisplayed()
        // The literal Italian labels show that the stored language, not the default one, was
        // applied.
        compose.onNodeWithText("Accesso personale").assertIsDisplayed()
        compose.onNodeWithText(text(R.string.login_button)).assertExists()
        compose.onNodeWithText(text(R.string.landing_need_help)).assertExists()
        compose.onNodeWithText("Impostazioni").assertIsDisplayed()
        assertEquals(ThemeMode.DARK, ThemePref.mode)
    }
}
