/*
 * Groups an optional report and hold; both default to null, so either may be absent.
 */
package com.torronex.app.data.model

data class WorkOrder(val report: WorkReport? = null, val hold: WorkHold? = null)
