package com.torronex.app

import androidx.test.core.app.ApplicationProvider
import com.torronex.app.core.SettingsStore
import com.torronex.stub.BackendStandIn
import org.junit.rules.ExternalResource

/** Starts the backend stand-in on a free port and saves its address in Settings, as a user would. */
class StandInRule : ExternalResource() {
    lateinit var server: BackendStandIn

    override fun before() {
        server = BackendStandIn().start(0)
        SettingsStore(ApplicationProvider.getApplicationContext()).setBaseUrl(server.origin)
    }

    override fun after() = server.stop()
}
