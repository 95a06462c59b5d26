package com.torronex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.torronex.app.core.SettingsStore
import com.torronex.stub.BackendStandIn
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.rules.RuleChain
import org.robolectric.Robolectric

/**
 * Starts the backend stand-in on a free port and saves its address in Settings, as a user would.
 * It also starts the manifest's FirebaseInitProvider, as Android does before the app runs (Robolectric
 * starts no content providers by itself). With [fcmToken], Firebase Messaging answers that token (see cacheFcmToken).
 */
class StandInRule(private val fcmToken: String? = null) : ExternalResource() {
    lateinit var server: BackendStandIn

    override fun before() {
        // Firebase keeps its app and token store in static fields: start afresh on this test's
        // application, as a new process would.
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        fcmToken?.let(::cacheFcmToken)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.torronex.app.firebaseinitprovider")
        server = BackendStandIn().start(0)
        SettingsStore(ApplicationProvider.getApplicationContext()).setBaseUrl(server.origin)
    }

    override fun after() = server.stop()
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The Compose rule of MainActivity, its effects resumed on the main thread (see MainThreadTestDispatcher). */
@OptIn(ExperimentalTestApi::class)
fun mainRule(): MainRule = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())

/**
 * The effect dispatcher of the tests' Compose rules: the app's coroutines run on the main thread, as on a
 * device, also when they resume on another thread (when a withContext(Dispatchers.IO) block ends), so that no
 * frame and no state write of theirs runs on a network thread. A task waits in the rule's scheduler, and the
 * main looper runs it, as it runs the tasks of Dispatchers.Main on a device; the rule's clock and its
 * runTest at the end run it too. (ui-test 1.7.6 takes only a TestDispatcher from the effect context, and by
 * default resumes coroutines unconfined, on whatever thread resumes them.)
 */
class MainThreadTestDispatcher : OpenTestDispatcher() {
    private val queue = StandardTestDispatcher()
    override val scheduler get() = queue.scheduler

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
    }
}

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

/**
 * Puts [token] where Firebase Messaging keeps the registration token it got before, so that
 * FirebaseMessaging.getInstance().token answers it at once, as on a device registered earlier (there
 * is no Firebase server to ask here). Done before Firebase starts, which would otherwise take the
 * store for one restored from a backup (no marker file yet) and clear it. Firebase renews tokens of
 * 22 characters or fewer (it takes them for installation ids): use a longer one.
 */
private fun cacheFcmToken(token: String) {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    @Suppress("DEPRECATION")
    val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toString()
    val cached = JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis())
    File(ctx.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
    ctx.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
        .putString("|T|${ctx.getString(R.string.gcm_defaultSenderId)}|*", cached.toString()).commit()
}
