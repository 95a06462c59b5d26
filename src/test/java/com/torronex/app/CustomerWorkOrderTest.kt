/*
 * Follows a customer from the machine home through its request history into a closed request's
 * report, then gives feedback on it. Feedback that says the problem remains is refused without a
 * comment and accepted once one is typed. Confirming the result afterwards shows the confirmed
 * message.
 */
package com.torronex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerWorkOrderTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    @Test
    fun customerReadsAPastReportAndGivesFeedback() {
        // openCustomerHome is shared with other tests and starts every step below from the
        // machine's home screen.
        compose.openCustomerHome()
        compose.tap(compose.text(R.string.work_history))
        // The machine's requests, the closed one with its finalized report.
        compose.waitForText("TX-00001 · 70277770 · OPEN")
        compose.onNodeWithText("TX-00002 · 70277770 · CLOSED").performClick()
        // This text is in the closed request's finalized report, so it shows only once that report
        // has opened.
        compose.waitForText("Filtro del gruppo ostruito")

        // Saying the problem remains needs a comment.
        compose.tap(compose.text(R.string.work_problem_remains))
        // The first tap has no comment yet, so only the comment-required message appears and no
        // feedback is recorded.
        compose.waitForText(compose.text(R.string.work_comment_required))
        // The comment field is scrolled into view before typing, because it may sit below the
        // report.
        compose.onNodeWithText(compose.text(R.string.work_comment)).performScrollTo().performTextInput("Perde ancora pressione")
        compose.tap(compose.text(R.string.work_problem_remains))
        compose.waitForText(compose.text(R.string.work_feedback_rejected))

        compose.tap(compose.text(R.string.work_confirm_result))
        compose.waitForText(compose.text(R.string.work_feedback_confirmed))
    }
}
