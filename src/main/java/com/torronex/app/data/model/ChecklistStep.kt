package com.torronex.app.data.model

/** One checklist step: its label plus the media options for that step. */
data class ChecklistStep(
    val text: String,
    val media: List<StepMedia> = emptyList(),
)
