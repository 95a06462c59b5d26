package com.torronex.app

import androidx.test.core.app.ApplicationProvider
import com.torronex.app.core.SettingsStore
import com.torronex.stub.BackendStandIn
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric

/**
 * Starts the backend stand-in on a free port and saves its address in Settings, as a user would.
 * It also starts the manifest's FirebaseInitProvider, as Android does before the app runs (Robolectric
 * starts no content providers by itself).
 */
class StandInRule : ExternalResource() {
    lateinit var server: BackendStandIn

    override fun before() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.torronex.app.firebaseinitprovider")
        server = BackendStandIn().start(0)
        SettingsStore(ApplicationProvider.getApplicationContext()).setBaseUrl(server.origin)
    }

    override fun after() = server.stop()
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** A rule chain: the stand-in first, so Settings point at it when MainActivity starts. */
fun mainChain(standIn: StandInRule, compose: MainRule): RuleChain = RuleChain.outerRule(standIn).around(compose)

fun MainRule.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun MainRule.waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Signs in through the landing screen's staff form, as a user types and taps. */
fun MainRule.signIn(username: String, password: String) {
    onNodeWithText(text(R.string.login_username)).performScrollTo().performTextInput(username)
    onNodeWithText(text(R.string.login_password)).performScrollTo().performTextInput(password)
    onNodeWithText(text(R.string.login_button)).performScrollTo().performClick()
}

/** The intents the current activity has started since the last call (Robolectric records them instead of starting them). */
fun MainRule.startedIntents(): List<android.content.Intent> =
    generateSequence { org.robolectric.Shadows.shadowOf(activity).nextStartedActivity }.toList()
