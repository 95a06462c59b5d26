/*
 * Immutable value bundling descriptive strings, a video path, a live flag and ordered checklist
 * steps.
 */
package com.torronex.app.data.model

data class SupportContent(
    val model: String, val code: String, val title: String, val description: String,
    val severity: String, val videoPath: String, val live: Boolean,
    val steps: List<ChecklistStep>
)
