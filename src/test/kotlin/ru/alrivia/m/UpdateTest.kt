/*
 * Tests the in-app update flow, the install result receiver and the push messaging service. serve
 * writes a fake APK and a version file into the portal stub's directory, and asked counts version
 * requests in the portal log to know when a check has run. The update test steps through an
 * unchanged version, a newer version being offered, the install permission prompt, the creation of
 * an installer session, and a checksum failure after the APK bytes change.
 */
package ru.alrivia.m

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    private val dir = File(Portal.dir, "app")
    /**
     * The APK is 200,000 copies of the fill byte, so a new fill changes the content but keeps the
     * size.
     */
    private fun serve(version: String, fill: Int) {
        dir.mkdirs(); File(dir, "app.apk").writeBytes(ByteArray(200_000) { fill.toByte() }); File(dir, "app.version").writeText(version)
    }
    private fun asked() = File(Portal.dir, "portal.log").readLines().count { "/app/version" in it }

    @Test fun update() {
        signIn()
        try {
            serve("1.0.6", 1)
            val n = asked()
            val same = open(MainActivity::class.java).requireViewById<TextView>(R.id.update)
            // Waiting for a new version request makes sure the check against 1.0.6 has finished
            // before the served version changes.
            waitFor("version asked") { asked() > n }
            serve("1.0.7", 2)
            val b = open(MainActivity::class.java).requireViewById<TextView>(R.id.update)
            waitFor("offered") { b.visibility == View.VISIBLE }
            assertEquals(View.GONE, same.visibility)
            assertEquals("Доступна версия 1.0.7 — обновить", b.text.toString())
            b.performClick()
            // Without install permission, the first click shows a toast and opens the
            // unknown-sources settings.
            assertEquals("Разрешите установку из Messenger и нажмите ещё раз", ShadowToast.getTextOfLatestToast())
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            b.performClick()
            // Once permission is granted, the button must read "Установка…" yet stay enabled, with
            // one installer session created.
            waitFor("installing") { b.text.toString() == "Установка…" && b.isEnabled }
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
            // The version stays 1.0.7 but the bytes change, and the next attempt is expected to
            // report a checksum mismatch.
            serve("1.0.7", 3)
            b.performClick()
            waitFor("failed") { b.text.toString() == "Не удалось скачать: контрольная сумма не совпала. Ещё раз" }
        } finally { dir.deleteRecursively() }
    }

    @Test fun installResult() {
        // Sends an explicit broadcast to the receiver with its action and status, lets extra add
        // the extras for that status, then runs idle so the broadcast is delivered before any
        // assertion.
        fun result(status: Int, extra: (Intent) -> Intent) = app.sendBroadcast(extra(Intent(app, InstallResultReceiver::class.java)
            .setAction(InstallResultReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status))).also { idle() }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For pending user action, the receiver must start the confirmation intent carried in
        // EXTRA_INTENT.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION) { it.putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // For a failure, the toast prefixes the status message.
        result(PackageInstaller.STATUS_FAILURE_STORAGE) { it.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места") }
        assertEquals("Не удалось установить обновление: нет места", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pushToken() {
        signIn()
        Robolectric.setupService(MessagingService::class.java).onNewToken("tok-1")
        waitFor("token at portal") {
            // Polls the portal until the first listed device carries the new push token.
            Portal.call("GET", "/devices", token = me.getString("token")).getJSONArray("devices").getJSONObject(0).optString("push") == "tok-1"
        }
    }

    @Test fun pushNotifies() {
        signIn()
        Muted.set(app, "muted@localhost", -1)
        val s = Robolectric.setupService(MessagingService::class.java)
        for (c in listOf("muted@localhost", "a@localhost")) s.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("chat", c).addData("title", "Аня").addData("body", "Привет $c").build())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only the message for the chat that was not muted produces a notification.
        assertEquals(listOf("Привет a@localhost"), nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }
}
