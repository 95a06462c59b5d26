/*
 * Drives the settings screen of MainActivity end to end against the server that StandInRule
 * starts, and checks both the UI and what SettingsStore and ThemePref hold afterwards. The rule
 * chain saves the server's origin before the activity starts. The test then resets that address,
 * enters a new one, and switches theme, beta updates and language. It ends with a sign-in, which
 * shows that later requests use the saved address. All steps share one activity and one store, so
 * they must run in this order.
 */
package com.torronex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torronex.app.core.SettingsStore
import com.torronex.app.ui.theme.ThemeMode
import com.torronex.app.ui.theme.ThemePref
import com.torronex.app.ui.update.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /**
     * The text is read from the activity's resources, so it follows the current locale. The node
     * is scrolled into view before the tap.
     */
    private fun click(id: Int) = compose.onNodeWithText(compose.text(id)).performScrollTo().performClick()

    @Test
    fun settingsSaveResetThemeLanguageBetaAndUpdates() {
        val store = SettingsStore(compose.activity)
        val port = standIn.server.port
        // The interaction is resolved again on each use, so it can be built before the settings
        // screen opens. It expects exactly one editable text node at the moment it is used.
        val field = compose.onNode(hasSetTextAction())
        click(R.string.settings_open)

        click(R.string.settings_reset)
        // After the reset the stored address is empty, so the confirmation is formatted with an
        // empty argument and matched as a substring.
        compose.waitForText(compose.text(R.string.settings_reset_done_fmt, ""))
        assertEquals("", store.baseUrl())

        // A plain-http address and an address with a path must each mark the field with an error
        // and keep Save disabled.
        for (invalid in listOf("http://localhost:$port", "localhost:$port/api")) {
            field.performTextReplacement(invalid)
            field.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            compose.onNodeWithText(compose.text(R.string.settings_save)).assertIsNotEnabled()
        }
        field.performTextReplacement("localhost:$port")
        compose.onNodeWithText(compose.text(R.string.settings_save)).assertIsEnabled().performClick()
        compose.waitForText(compose.text(R.string.settings_saved_fmt, "https://localhost:$port"))
        assertEquals("https://localhost:$port", store.baseUrl())

        click(R.string.settings_theme_dark)
        assertEquals(ThemeMode.DARK, ThemePref.mode)
        click(R.string.settings_theme_light)
        assertEquals(ThemeMode.LIGHT, ThemePref.mode)
        assertEquals("light", store.themeMode())

        // onNode requires exactly one toggleable node on screen. A single tap must leave beta
        // updates off in the store.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(store.acceptBeta())

        click(R.string.settings_check_updates)
        // startedIntents drains the intents Robolectric recorded instead of opening them. The
        // check passes when any of them targets UpdateActivity.
        assertTrue(compose.startedIntents().any { it.component?.className == UpdateActivity::class.java.name })

        // Italian: the activity is recreated and comes back on the landing screen in Italian.
        click(R.string.settings_lang_it)
        compose.waitForText("Accesso personale")
        assertEquals("it", store.language())

        // The next request goes to the saved address.
        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
    }
}
