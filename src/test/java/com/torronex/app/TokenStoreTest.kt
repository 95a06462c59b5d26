/*
 * Checks when TokenStore yields a staff session. A session needs a staff role, a user id, a
 * version and the https origin that was current at save time.
 */
package com.torronex.app

import androidx.test.core.app.ApplicationProvider
import com.torronex.app.core.Config
import com.torronex.app.core.StaffSession
import com.torronex.app.core.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    private val store = TokenStore(ApplicationProvider.getApplicationContext())

    /**
     * Each call sets the global base URL first and overwrites the single saved session. The
     * username passed to save does not appear in the StaffSession returned.
     */
    private fun sessionAfterSave(origin: String, role: String = "technician", userId: Int = 1, version: Int = 2): StaffSession? {
        Config.baseUrl = origin
        store.save("tok", role, userId, "marco", version)
        return store.staffSession()
    }

    @Test
    fun staffSessionNeedsStaffRoleUserVersionAndTheHttpsOriginOfTheSignIn() {
        assertEquals(StaffSession("tok", "admin", 3, 2, "https://localhost:8443"), sessionAfterSave("https://localhost:8443", role = "admin", userId = 3))
        assertNull(sessionAfterSave("https://localhost:8443", role = "customer"))
        assertNull(sessionAfterSave("https://localhost:8443", userId = 0))
        assertNull(sessionAfterSave("https://localhost:8443", version = -1))
        // An empty base URL gives no session, even with a valid role, user and version.
        assertNull(sessionAfterSave(""))
        store.clear()
        assertNull(store.staffSession())
    }
}
