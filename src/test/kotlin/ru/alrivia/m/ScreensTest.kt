/*
 * Robolectric screen tests built on the AppTest helpers. They cover how the splash screen routes a
 * deep link before and after sign-in, profile editing with avatar colour, the background-service
 * switch and logout, the media viewer's layout for each kind, and how a bot's XHTML message is
 * stored, notified and shown compared with a human's. Each test opens an activity, clicks views,
 * then polls with waitFor, because the saves, deliveries and list updates finish asynchronously.
 */
package ru.alrivia.m

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScreensTest : AppTest() {
    /**
     * Returns the dialog opened most recently, cast to AlertDialog, so it is only meaningful
     * straight after the click that opens one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun startRoutes() {
        val link = Uri.parse(Portal.url + "/i/abc")
        // Each call launches a new splash screen carrying the deep link, requires it to finish at
        // once, and returns the activity it started next, so the same link can be checked signed
        // out and then signed in.
        fun next() = open(SplashActivity::class.java, Intent(app, SplashActivity::class.java).setData(link))
            .also { assertTrue(it.isFinishing) }.let { shadowOf(app).nextStartedActivity }
        next().let { assertEquals(LoginActivity::class.java.name, it.component!!.className); assertEquals(link, it.data) }
        signIn()
        next().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertEquals(link, it.data) }
    }

    @Test fun profile() {
        signIn("Анна")
        val jid = myJid
        val p = open(ProfileActivity::class.java)
        val nick = p.requireViewById<EditText>(R.id.nickname)
        val save = p.requireViewById<View>(R.id.save)
        // A name made only of whitespace counts as empty, so saving must stop with an error on the
        // field.
        nick.setText(" "); save.performClick()
        assertEquals("Введите имя", nick.error)
        nick.setText("Аня"); p.requireViewById<EditText>(R.id.about).setText("О себе")
        save.performClick()
        // Saving is asynchronous: the test waits for the about text, then checks the nickname both
        // in Session.user and in the stored profile.
        waitFor("saved") { Session.user.optString("about") == "О себе" }
        assertEquals("Аня", Session.user.optString("nickname")); assertEquals("Аня", Hub.store.profile(jid)!!.nickname)
        // Picks the first colour that differs from the current one, so the change can be seen; if
        // the current colour is colorNames[0], the index is 1.
        val color = Avatars.colorNames.indexOfFirst { it != Session.user.getJSONObject("avatar").optString("color") }
        p.requireViewById<View>(R.id.ava).performClick()
        dialog().listView.performItemClick(null, color, 0)
        waitFor("colour") { Session.user.getJSONObject("avatar").optString("color") == Avatars.colorNames[color] }
        val bg = p.requireViewById<View>(R.id.background)
        shadowOf(app).clearStartedServices()
        // The first click is expected to stop ConnectionService and the second to start it again,
        // so the switch begins in the running state.
        bg.performClick()
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        bg.performClick()
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        p.requireViewById<View>(R.id.logout).performClick()
        // Confirming logout must end the session, drop the stored profile for this jid and open
        // the login screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("signed out") { !Session.loggedIn }
        assertNull(Hub.store.profile(jid))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun viewer() {
        for (kind in listOf("image", "video")) {
            val v = open(MediaViewerActivity::class.java, Intent(app, MediaViewerActivity::class.java)
                .putExtra("url", Portal.url + "/f.$kind").putExtra("kind", kind).putExtra("name", "f.$kind"))
            // Exactly one player view is visible: for "image" the expected list is [true, false].
            assertEquals(listOf(kind == "image", kind == "video"),
                listOf(R.id.image, R.id.video).map { v.requireViewById<View>(it).visibility == View.VISIBLE })
            assertEquals("f.$kind", v.requireViewById<TextView>(R.id.title).text.toString())
            v.requireViewById<View>(R.id.close).performClick()
            assertTrue(v.isFinishing)
        }
    }

    @Test fun botRichMessage() {
        signIn()
        val bot = peer("Бот")
        val human = peer("Человек")
        // Only the bot is given an is_bot profile, so the same stanza from the two peers can be
        // handled differently.
        Hub.saveProfile(JSONObject().put("id", bot.id).put("jid", bot.jid).put("nickname", "Бот").put("is_bot", true))
        for (p in listOf(bot, human)) {
            // Both peers send id "r1" with a plain body and an XHTML alternative.
            p.smack.sendStanza(StanzaBuilder.buildMessage("r1").to(myJid).ofType(Message.Type.chat).setBody("Сайт https://example.org/")
                .addExtension(XHTMLExtension().apply {
                    addBody("<body xmlns=\"http://www.w3.org/1999/xhtml\"><b>Сайт</b>: <a href=\"https://example.org/\">пример</a></body>")
                }).build())
        }
        waitFor("stored") { listOf(bot, human).all { Hub.store.get(it.jid, "r1") != null } }
        // The human's copy is stored without the rich part.
        assertNull(Hub.store.get(human.jid, "r1")!!.rich)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notified") {
            // A human's notification would carry the plain body, so the text "Сайт: пример" can
            // only come from the bot's XHTML.
            nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "Сайт: пример" }
        }
        val list = chat(bot.jid).requireViewById<View>(R.id.list)
        // findViewById returns null until the list has a row, so the check keeps polling; it
        // passes only with the rendered text and exactly one link span.
        waitFor("link shown") {
            (list.findViewById<TextView>(R.id.body)?.text as? Spanned)?.let { t ->
                t.toString() == "Сайт: пример" && t.getSpans(0, t.length, URLSpan::class.java).single().url == "https://example.org/"
            } == true
        }
    }
}
