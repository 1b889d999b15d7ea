/*
 * End-to-end tests of Hub against the live servers. They cover message status steps, unread counts
 * and notifications with mute, carbons, edits and retractions, rooms, chat states, archive
 * catch-up and paging, file upload, last-seen, invitations, a refused password, and
 * ConnectionService. Each test signs in through AppTest and drives one or more Peers. It then
 * polls Hub.store, the notification shadow or a peer's got list with waitFor. The helpers read the
 * state of one message or chat straight from Hub.store.
 */
package ru.alrivia.m

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alrivia.m.xmpp.Incoming.Kind
import ru.alrivia.m.xmpp.XmppClient

class HubTest : AppTest() {
    /** Второе устройство того же аккаунта. */
    private fun device() = peer(me)
    private fun msg(chat: String, id: String) = Hub.store.get(chat, id)
    private fun status(chat: String, id: String) = msg(chat, id)?.status
    /**
     * A chat that is missing from the list counts as 0.
     */
    private fun unread(chat: String) = Hub.store.chats().firstOrNull { it.jid == chat }?.unread ?: 0
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    /**
     * Sends plain text with every optional Outgoing field null. It returns the generated id so the
     * message can be found in Hub.store.
     */
    private fun Peer.say(to: String, text: String) =
        XmppClient.newId().also { client.send(XmppClient.Outgoing(to, text, it, null, null, null, null)) }
    private fun Peer.has(kind: Kind, ref: String) = got.any { it.kind == kind && it.ref == ref }

    @Test fun sendGoesPendingSentDeliveredRead() {
        signIn(); val bob = Portal.signUp("Боб"); val to = bob.getJSONObject("xmpp").getString("jid")
        // Hub is stopped before sending, so the message must be stored PENDING and wait for the
        // connection.
        Hub.stop()
        val id = Hub.send(to, "привет")
        waitFor("pending") { status(to, id) == Msg.PENDING }
        Hub.start()
        waitFor("sent") { status(to, id) == Msg.SENT }
        // Bob connects only after SENT, so DELIVERED can only come once his client is online.
        val b = peer(bob)
        waitFor("delivered") { status(b.jid, id) == Msg.DELIVERED }
        assertEquals("привет", b.last(Kind.MESSAGE)!!.body)
        // Bob's displayed marker for the id he received must turn the message READ.
        b.client.displayed(myJid, b.last(Kind.MESSAGE)!!.id!!)
        waitFor("read") { status(b.jid, id) == Msg.READ }
    }

    @Test fun receiveCountsUnreadAndNotifiesUnlessMuted() {
        signIn(); val b = peer("Боб")
        var applied = 0
        // Counts change events for Bob's chat. A muted message posts no notification, so this
        // count is the only sign that the second message was applied.
        val l = object : Hub.Listener { override fun onChanged(chat: String?) { if (chat == b.jid) applied++ } }
        Hub.addListener(l)
        b.say(myJid, "раз")
        waitFor("notification") { notes().isNotEmpty() }
        assertEquals(1, unread(b.jid))
        assertEquals("раз", notes().single().text(Notification.EXTRA_TEXT))
        Muted.set(app, b.jid, 60)
        b.say(myJid, "два")
        waitFor("second applied") { applied >= 2 }
        Hub.removeListener(l)
        assertEquals(2, unread(b.jid))
        // The single notification still shows the first text, so the muted message added unread
        // but no notification.
        assertEquals("раз", notes().single().text(Notification.EXTRA_TEXT))
    }

    @Test fun carbonFromOtherDeviceIsMineAndClearsUnread() {
        signIn(); val b = peer("Боб"); val d = device()
        b.say(myJid, "ты тут?")
        waitFor("unread") { unread(b.jid) == 1 && notes().isNotEmpty() }
        // Sent from the second device of the same account, so it reaches Hub as a carbon.
        val id = d.say(b.jid, "да, с телефона")
        waitFor("carbon") { msg(b.jid, id)?.mine == true && unread(b.jid) == 0 && notes().isEmpty() }
        assertEquals(myJid, msg(b.jid, id)!!.author)
    }

    @Test fun editAndDeleteReachTheOtherSide() {
        signIn(); val b = peer("Боб")
        val id = Hub.send(b.jid, "черновик")
        waitFor("received") { b.last(Kind.MESSAGE)?.id == id }
        Hub.edit(b.jid, id, "чистовик")
        waitFor("edit") { b.has(Kind.EDIT, id) }
        assertEquals("чистовик", b.last(Kind.EDIT)!!.body)
        assertTrue(msg(b.jid, id)!!.edited)
        Hub.deleteForAll(b.jid, id)
        waitFor("retract") { b.has(Kind.RETRACT, id) }
        assertTrue(msg(b.jid, id)!!.deleted)
        // Bob edits his own message afterwards, so this checks edits in the incoming direction as
        // well.
        val x = b.say(myJid, "опечадка")
        waitFor("incoming") { msg(b.jid, x) != null }
        b.client.edit(myJid, x, "опечатка")
        waitFor("edited") { msg(b.jid, x)!!.body == "опечатка" }
    }

    @Test fun roomMessageBetweenMembers() {
        signIn(); val b = peer("Боб")
        // The group is created by this user with Bob as a member. refreshRooms must have filled
        // Hub.rooms by the time it returns, because the next line reads it without waiting.
        val room = room(Portal.group(Session.token!!, "Клуб", b.id))
        Hub.refreshRooms()
        assertEquals("Клуб", Hub.rooms[room]!!.group)
        b.client.setRooms(listOf(room))
        val id = Hub.send(room, "всем привет")
        waitFor("in room") { b.got.any { it.id == id } }
        b.got.first { it.id == id }.let { assertEquals(room, it.chat); assertEquals(myJid, it.author); assertTrue(it.isRoom) }
        val r = b.say(room, "и тебе")
        // Waits for both Bob's reply and the SENT status of this user's own room message.
        waitFor("reply") { msg(room, r) != null && status(room, id) == Msg.SENT }
        msg(room, r)!!.let { assertEquals(b.jid, it.author); assertFalse(it.mine) }
    }

    @Test fun typingShownAndExpiring() {
        signIn(); val b = peer("Боб")
        val typing = { Hub.typingIn(listOf(b.jid)) }
        b.client.chatState(myJid, ChatState.composing)
        waitFor("typing") { typing() == listOf(b.jid) }
        b.client.chatState(myJid, ChatState.paused)
        waitFor("paused") { typing().isEmpty() }
        b.client.chatState(myJid, ChatState.composing)
        waitFor("typing again") { typing().isNotEmpty() }
        b.say(myJid, "вот")
        waitFor("message stops it") { typing().isEmpty() }
        b.client.chatState(myJid, ChatState.composing)
        waitFor("typing once more") { typing().isNotEmpty() }
        val t = System.currentTimeMillis()
        // After the last composing state nothing follows, so the indicator must clear by itself.
        // This takes more than 5 s and must finish within the 12 s allowed.
        waitFor("expired", 12000) { typing().isEmpty() }
        assertTrue(System.currentTimeMillis() - t > 5000)
    }

    @Test fun catchUpFromArchiveThenOlderPages() {
        signIn(); val b = peer("Боб"); val d = device()
        val old = Hub.client!!
        Hub.stop()
        waitFor("offline") { old.status == XmppClient.Status.OFFLINE }
        // другое устройство в сети: сообщения не копятся офлайн, остаются только в архиве
        val ids = (1..60).map { b.say(myJid, "№$it") }
        // The other device receiving all 60 messages shows they have reached the server.
        waitFor("archived") { d.got.count { it.kind == Kind.MESSAGE } == 60 }
        Hub.start()
        waitFor("caught up") { msg(b.jid, ids.last()) != null }
        // Catch-up loads the newest message but not the first of the 60, so older ones are left
        // for paging. No notification may be posted for them.
        assertNull(msg(b.jid, ids[0]))
        assertTrue(notes().isEmpty())
        var pages = 0
        // Pages through with loadOlder until it returns -1, failing if 10 pages are reached.
        while (Hub.loadOlder(b.jid) != -1) assertTrue(++pages < 10)
        assertTrue(pages > 0 && ids.all { msg(b.jid, it) != null })
    }

    @Test fun fileUploadArrivesAsFileMessage() {
        signIn(); val b = peer("Боб")
        // 3 shl 20 gives 3 145 728 bytes, each holding its index truncated to a byte.
        val bytes = ByteArray(3 shl 20) { it.toByte() }
        val f = File.createTempFile("note", ".bin").apply { writeBytes(bytes); deleteOnExit() }
        val id = Hub.sendFile(b.jid, Uri.fromFile(f))
        val seen = mutableListOf<Int>()
        // Records each status value that differs from the last one seen. -9 is used while nothing
        // has been seen yet.
        waitFor("sent") { status(b.jid, id)?.let { if (seen.lastOrNull() != it) seen += it }; (seen.lastOrNull() ?: -9) >= Msg.SENT }
        assertEquals(Msg.UPLOADING, seen.first())
        val url = msg(b.jid, id)!!.file!!
        waitFor("file message") { b.got.any { it.kind == Kind.MESSAGE && it.id == id && it.file == url } }
        // Downloads the uploaded file from the returned URL and compares it byte for byte.
        assertTrue(URL(url).readBytes().contentEquals(bytes))
    }

    @Test fun lastSeenAfterPeerLeaves() {
        signIn(); val b = peer("Боб")
        assertNull(Hub.lastSeen(b.jid))
        Hub.send(b.jid, "привет")
        // Sending to Bob is what this test relies on for his presence to reach Hub.
        waitFor("subscribed") { Hub.lastSeen(b.jid) != null && Hub.isOnline(b.jid) }
        val t = System.currentTimeMillis()
        b.client.disconnect()
        waitFor("gone") { !Hub.isOnline(b.jid) && System.currentTimeMillis() > t + 2500 }
        // After Bob disconnects and at least 2.5 s pass, his last-seen time must lie within 1.5 s
        // of the disconnect.
        assertTrue(Hub.lastSeen(b.jid)!! in t - 1500..t + 1500)
    }

    @Test fun inviteRefreshesRooms() {
        signIn(); val b = peer("Боб")
        val room = room(Portal.group(b.token, "Приглашение", me.getJSONObject("user").getInt("id")))
        assertFalse(room in Hub.rooms)
        // XmppClient has no call for invitations, so the stanza is sent through the raw Smack
        // connection.
        b.smack.sendStanza(StanzaBuilder.buildMessage()
            .to(JidCreate.entityBareFrom(myJid)).addExtension(GroupChatInvitation(room)).build())
        waitFor("room") { room in Hub.rooms }
    }

    @Test fun refusedPasswordSignsOut() {
        // A wrong password is saved into the session, so the login must be refused.
        Session.save(Portal.signUp("Я").apply { getJSONObject("xmpp").put("password", "wrong") })
        Hub.start()
        waitFor("signed out") { !Session.loggedIn }
        assertEquals("Нужно войти заново", notes().single().text(Notification.EXTRA_TITLE))
        assertNull(Hub.client)
    }

    @Test fun connectionServiceKeepsHubStarted() {
        // With no session saved, the service must stop itself.
        val idle = Robolectric.buildService(ConnectionService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(idle.get()).isStoppedBySelf)
        Session.save(Portal.signUp("Я"))
        val s = Robolectric.buildService(ConnectionService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(s.get()).lastForegroundNotification)
        waitFor("online") { Hub.status == XmppClient.Status.ONLINE }
        ConnectionService.setEnabled(app, false)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // a profile lookup on a slow network does not hold up stop()
        val asked = CountDownLatch(1)
        // Port 0 lets the system pick a free port. The handler holds /users/lookup for 3 s and
        // answers 500 to every path.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") {
            if (it.requestURI.path == "/users/lookup") { asked.countDown(); Thread.sleep(3000) }
            it.sendResponseHeaders(500, -1); it.close()
        }
        srv.start()
        try {
            Session.portal = "http://127.0.0.1:${srv.address.port}"
            Hub.ensureProfile("slow@localhost")
            // Makes sure the slow lookup is in progress before Hub.stop is timed, which must
            // return within 1 s.
            assertTrue(asked.await(5, TimeUnit.SECONDS))
            val t = System.currentTimeMillis(); Hub.stop()
            assertTrue(System.currentTimeMillis() - t < 1000)
        } finally { srv.stop(0) }
    }
}
