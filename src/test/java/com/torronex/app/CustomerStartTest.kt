/*
 * Exercises the customer's way into a machine's home screen, by typing a payload into the text
 * field or by answering the scanner's intent with one. The test feeds an empty value, an unknown
 * one and a JSON payload through the field, then logs out and repeats with scanned contents. Each
 * result is read back as the message or machine label the screen shows.
 */
package com.torronex.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerStartTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun click(id: Int) = compose.onNodeWithText(compose.text(id)).performClick()

    /** Taps "scan" and answers the zxing scanner's intent with [contents], as the scanner app does. */
    private fun scan(contents: String) {
        click(R.string.scan_qr_button)
        val shadow = shadowOf(compose.activity)
        // generateSequence keeps taking started-for-result activities until none is left, and
        // first picks the scan request, skipping any other launch. If there is no scan request,
        // first throws NoSuchElementException.
        val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intents.Scan.ACTION }
        // The result is delivered on the UI thread, so the activity's result callback runs on the
        // main thread.
        compose.runOnUiThread {
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
    }

    @Test
    fun typedOrScannedPayloadOpensTheMachinesHome() {
        val field = compose.onNode(hasSetTextAction())
        click(R.string.landing_need_help)
        // Emptying the field first makes the disabled check independent of whatever the field held
        // before.
        field.performTextReplacement("")
        compose.onNodeWithText(compose.text(R.string.client_start_use_payload)).assertIsNotEnabled()

        // This number gives the not-recognized message, and the screen stays put, so the same
        // field is reused on the next step.
        field.performTextReplacement("99999999")
        click(R.string.client_start_use_payload)
        compose.waitForText("Macchina non riconosciuta")

        field.performTextReplacement("""{"shopId":"SHOP-02","machineId":"70277771"}""")
        click(R.string.client_start_use_payload)
        compose.waitForText(compose.text(R.string.machine_label_fmt, "70277771"))

        // Logout may be below the visible area, so the node is scrolled into view before the
        // click.
        compose.onNodeWithText(compose.text(R.string.logout)).performScrollTo().performClick()
        click(R.string.landing_need_help)
        // A blank scan result is answered with the invalid-QR error rather than with a machine
        // home.
        scan(" ")
        compose.waitForText(compose.text(R.string.error_invalid_qr))
        scan("""{"shopId":"SHOP-03","machineId":"70277772"}""")
        compose.waitForText(compose.text(R.string.machine_label_fmt, "70277772"))
    }
}
