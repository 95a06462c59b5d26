package com.torronex.app

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.torronex.app.core.Config
import com.torronex.app.core.FcmStore
import com.torronex.app.core.TokenStore
import com.torronex.app.data.AuthRepository
import com.torronex.app.data.DeviceRepository
import com.torronex.app.data.MachineRepository
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.StaffDeviceManager
import com.torronex.app.data.TechnicianChatRepository
import com.torronex.app.push.PushMessagingService
import com.torronex.app.ui.call.IncomingCallActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    @get:Rule
    val standIn = StandInRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val origin get() = standIn.server.origin
    /**
     * A getter, so each read takes a fresh shadow of the system NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The service as Firebase creates it on a device. */
    private val service by lazy { Robolectric.buildService(PushMessagingService::class.java).create().get() }

    private fun receive(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("x").setData(data).build())

    private fun login(user: String, password: String) = runBlocking { AuthRepository(origin).login(user, password) }.getOrThrow()

    /**
     * There is no compose rule here, so this polls on wall-clock time every 50 ms; after 15 s,
     * check throws IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 15 s" }
            Thread.sleep(50)
        }
    }

    @Test
    fun customerCallPushOpensTheIncomingCallScreen() {
        runBlocking {
            val machine = MachineRepository(origin).machineSession("""{"shopId":"SHOP-01","machineId":"70277770"}""", "70277770").getOrThrow()
            DeviceRepository(origin).register(machine.token, machine.serial, "fcm-token-of-the-customer-device").getOrThrow()
            RequestRepository(origin).startVideo(login("marco", "marco123").token, 1).getOrThrow()
        }
        // single() also asserts that setting up the call produced exactly one push.
        receive(standIn.server.pushes.single().data)

        // The full-screen intent's saved intent shows which screen the notification would open and
        // with what extras.
        val screen = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        // The expected values: call 1, request 1, room request-1, token request-1|customer, and
        // Marco Rossi as the caller shown in the from extra.
        assertEquals(listOf(1, 1, "request-1", "request-1|customer", "Marco Rossi"), listOf(screen.getIntExtra("callId", 0),
            screen.getIntExtra("requestId", 0), screen.getStringExtra("room"), screen.getStringExtra("token"), screen.getStringExtra("from")))
    }

    @Test
    fun newTokenReRegistersTheStaffDeviceWhoseChatPushesAreShown() {
        Config.baseUrl = origin
        // Marco's session is stored first, so the new token can be registered as a staff device.
        TokenStore(app).save(login("marco", "marco123"))
        service.onNewToken("fcm-token-of-marco-staff-device")
        // The token is already stored when onNewToken returns, while the server registration is
        // awaited separately below.
        assertEquals("fcm-token-of-marco-staff-device", FcmStore.get(app))
        waitFor { standIn.server.staffDevices.any { it.userId == 1 && it.fcmToken == "fcm-token-of-marco-staff-device" } }

        // Giulia sends a chat message to user 1, which should produce a push to Marco's staff
        // device.
        runBlocking { TechnicianChatRepository(origin).send(login("giulia", "giulia123").token, 1, "Ciao Marco") }.getOrThrow()
        val chat = standIn.server.pushes.single { it.fcmToken == "fcm-token-of-marco-staff-device" }.data
        // The same push with a different installation value must post no notification.
        receive(chat + ("installation" to "another-installation"))
        assertNull(notifications.getNotification(StaffDeviceManager.NOTIFICATION_ID))
        // The unchanged push does post one, under StaffDeviceManager's notification id.
        receive(chat)
        assertNotNull(notifications.getNotification(StaffDeviceManager.NOTIFICATION_ID))
    }
}
