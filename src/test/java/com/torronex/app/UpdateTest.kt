/*
 * Drives the in-app update flow under Robolectric, from the settings entry to the hand-off to the
 * package installer. The settings tap only records an intent for UpdateActivity, so the test
 * builds that activity from the recorded intent and drives it through its controller. It then
 * checks the shown versions per channel, the download into the cache, and the refusal while
 * installs are not allowed. After the permission is granted it checks the exact install intent,
 * and finally that the screen recovers after a pause and resume. The steps must run in this order,
 * because the permission is granted only after the refused attempt.
 */
package com.torronex.app

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.torronex.app.ui.update.UpdateActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    @Test
    fun updateComparesVersionsDownloadsTheApkAndHandsItToTheInstaller() {
        compose.onNodeWithText(compose.text(R.string.settings_open)).performClick()
        compose.onNodeWithText(compose.text(R.string.settings_check_updates)).performScrollTo().performClick()
        // first() throws if settings started no intent for UpdateActivity, so a broken launch
        // fails here rather than at a later wait.
        val started = compose.startedIntents().first { it.component?.className == UpdateActivity::class.java.name }
        // setup() runs the activity through create, start and resume before any text is looked up.
        val controller = Robolectric.buildActivity(UpdateActivity::class.java, started).setup()
        val update = controller.get()

        compose.waitForText(update.getString(R.string.update_current_fmt, "0.37.0-beta"))
        compose.waitForText(update.getString(R.string.update_channel_version_fmt, "0.38.0-beta"))
        compose.onNodeWithText(update.getString(R.string.update_tab_stable)).performClick()
        // The stable tab is the one selected when Download is tapped, which is why the APK below
        // is the stable one.
        compose.waitForText(update.getString(R.string.update_channel_version_fmt, "0.36.0"))

        // Without the install permission the download ends on the permission panel.
        compose.onNodeWithText(update.getString(R.string.update_download)).performClick()
        compose.waitForText(update.getString(R.string.update_permission_needed))
        // length() is 0 for a missing file, so this assertion also checks that the download was
        // written to this path.
        val apk = File(update.cacheDir, "updates/torronex-stable.apk")
        assertTrue(apk.length() > 0)

        // The install permission is granted only now, after the refused attempt above has been
        // checked.
        shadowOf(update.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(update.getString(R.string.update_already_allowed)).performClick()
        val installer = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The URI has to equal what FileProvider builds for the same file under this authority, so
        // a change of authority must be made here too.
        assertEquals(FileProvider.getUriForFile(update, "com.torronex.app.fileprovider", apk), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The infix and binds tighter than !=, so this tests that the read-grant bit is set on the
        // intent.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        compose.waitForText(update.getString(R.string.update_installing))

        // Backing out of the installer lets the download start again.
        controller.pause().resume()
        // An enabled Download button after resuming shows the installing state was left.
        compose.onNodeWithText(update.getString(R.string.update_download)).assertIsEnabled()
    }
}
