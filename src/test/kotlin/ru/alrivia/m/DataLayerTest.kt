/*
 * Tests the data layer under Robolectric: Store's rules for messages, chats, metadata and
 * profiles, Session's save and clear cycle, and Net's handling of requests and errors against a
 * local HTTP server. storeRules is one sequential scenario in which each step relies on the rows
 * left by the steps before it. Session holds global state, so the tests set the portal themselves
 * and clear the session after use.
 */
package ru.alrivia.m

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a Msg whose author defaults to "me@x" for own messages and to the chat's jid
     * otherwise, with body "t" plus the id and SENT status.
     */
    private fun msg(chat: String, id: String, ts: Long, mine: Boolean = false, sid: String? = null, status: Int = Msg.SENT,
                    author: String = if (mine) "me@x" else chat, body: String = "t$id", file: String? = null) =
        Msg(chat, id, sid, author, mine, body, file, null, null, null, ts, status, false, false)

    @Test
    fun storeRules() {
        val s = Store(ctx)
        // insert: new only once, by id or by sid; a duplicate fills the missing sid
        assertTrue(s.insert(msg("a@x", "1", 100, mine = true, status = Msg.PENDING)))
        assertFalse(s.insert(msg("a@x", "1", 100, mine = true, sid = "S1")))
        assertEquals("S1", s.get("a@x", "1")!!.sid)
        assertFalse(s.insert(msg("a@x", "other", 100, sid = "S1")))
        assertTrue(s.insert(msg("b@x", "1", 50)))
        // pending: own PENDING, oldest first
        assertTrue(s.insert(msg("a@x", "2", 200, mine = true, status = Msg.PENDING)))
        assertTrue(s.insert(msg("b@x", "3", 150, mine = true, status = Msg.PENDING)))
        // Ordered by timestamp across chats: 1 at 100, 3 at 150, 2 at 200. The incoming "1" in b@x
        // is not own, so it is left out.
        assertEquals(listOf("1", "3", "2"), s.pending().map { it.id })
        // setStatus: null chat finds any chat; positive codes never go down; failures set as given
        s.setStatus(null, "3", Msg.DELIVERED); s.setStatus("b@x", "3", Msg.SENT)
        // DELIVERED followed by SENT stays DELIVERED.
        assertEquals(Msg.DELIVERED, s.get("b@x", "3")!!.status)
        s.setStatus("b@x", "3", Msg.FAILED)
        assertEquals(Msg.FAILED, s.get("b@x", "3")!!.status)
        // edit/retract only by the author
        s.edit("b@x", "1", "me@x", "no"); assertEquals("t1", s.get("b@x", "1")!!.body)
        s.edit("b@x", "1", "b@x", "yes"); s.get("b@x", "1")!!.let { assertEquals("yes", it.body); assertTrue(it.edited) }
        s.retract("b@x", "1", "me@x"); assertFalse(s.get("b@x", "1")!!.deleted)
        s.retract("b@x", "1", "b@x"); s.get("b@x", "1")!!.let { assertTrue(it.deleted); assertEquals("", it.body) }
        // markReadUpTo: own messages up to and including that one
        s.setStatus(null, "1", Msg.SENT); s.setStatus(null, "2", Msg.SENT)
        s.insert(msg("a@x", "4", 300, mine = true))
        // Messages 1 (ts 100) and 2 (ts 200) become READ. Message 4 (ts 300) comes after 2, so it
        // stays SENT.
        s.markReadUpTo("a@x", "2")
        assertEquals(listOf(Msg.READ, Msg.READ, Msg.SENT), listOf("1", "2", "4").map { s.get("a@x", it)!!.status })
        // page: newest `limit`, oldest first, hidden left out
        s.insert(msg("a@x", "5", 400))
        assertEquals(listOf("4", "5"), s.page(listOf("a@x"), 2).map { it.id })
        // Across both chats the newest four by timestamp are 5, 4, 2 and 3; they are returned
        // oldest first as 3, 2, 4, 5.
        assertEquals(listOf("3", "2", "4", "5"), s.page(listOf("a@x", "b@x"), 4).map { it.id })
        s.hide("a@x", "5")
        // Once 5 is hidden, the newest two visible messages in a@x are 2 and 4.
        assertEquals(listOf("2", "4"), s.page(listOf("a@x"), 2).map { it.id })
        assertEquals("1", s.oldest("a@x")!!.id)
        // lastIncoming still returns 5 even though it is hidden.
        assertEquals("5", s.lastIncoming("a@x")!!.id)
        // chats: newest first, last visible message, unread
        s.addUnread("a@x"); s.addUnread("a@x"); s.addUnread("b@x"); s.clearUnread("b@x")
        s.insert(msg("c@x", "6", 50, body = "", file = "http://h/f/voice-1.m4a"))
        val rows = s.chats()
        // Chats are ordered by their last visible message: a@x at 300 (4, since 5 is hidden), b@x
        // at 150 and c@x at 50.
        assertEquals(listOf("a@x", "b@x", "c@x"), rows.map { it.jid })
        rows[0].let { assertEquals("t4", it.lastText); assertTrue(it.lastMine); assertEquals(2, it.unread); assertEquals(300L, it.lastTs) }
        assertEquals(0, rows[1].unread)
        // An empty body with a voice- file name is shown as the voice label.
        assertEquals("🎤 Голосовое", rows[2].lastText)
        // local uri, file, meta, room cursors
        s.setLocal("c@x", "6", "file:///x"); assertEquals("file:///x", s.localPath("c@x", "6"))
        s.setFile("c@x", "6", "http://h/f/a.png", Msg.PENDING); assertEquals("http://h/f/a.png", s.get("c@x", "6")!!.file)
        s.setMeta("k", "v"); assertEquals("v", s.meta("k")); s.setMeta("k", null); assertNull(s.meta("k"))
        s.setRoomSid("r@muc", "X"); assertEquals("X", s.roomSid("r@muc"))
        // profiles
        assertEquals(Long.MAX_VALUE, s.profileAge("u@x"))
        s.saveProfile(JSONObject("""{"id":7,"jid":"U@x","nickname":"Ann","avatar":{"type":"emoji","emoji":"🙂"},"is_bot":true}"""))
        // The profile was saved under "U@x" and is found as "u@x", so jids are matched
        // case-insensitively.
        s.profile("u@x")!!.let { assertEquals(7, it.id); assertEquals("Ann", it.nickname); assertEquals("🙂", it.avatar!!.optString("emoji")); assertTrue(it.isBot) }
        assertTrue(s.profileAge("u@x") < 60_000)
        // wipe
        s.wipe()
        assertTrue(s.chats().isEmpty()); assertNull(s.profile("u@x")); assertNull(s.roomSid("r@muc"))
    }

    @Test
    fun sessionLifecycle() {
        Session.init(ctx)
        Session.portal = "http://127.0.0.1:1"
        assertFalse(Session.loggedIn); assertNull(Session.account())
        Session.save(JSONObject("""{"token":"T","device":{"id":5},"user":{"id":1,"nickname":"Ann"},
            "xmpp":{"jid":"Ann@Host","password":"p","host":"127.0.0.1","port":5222,"muc":"conference.host","bots":"bots.host"}}"""))
        // The saved jid "Ann@Host" is returned in lower case.
        assertTrue(Session.loggedIn); assertEquals("ann@host", Session.jid); assertEquals("Ann", Session.nickname)
        assertEquals(5, Session.deviceId); assertEquals("bots.host", Session.bots); assertEquals("T", Session.token)
        assertEquals("conference.host", Session.account()!!.muc)
        Session.clear()
        assertFalse(Session.loggedIn); assertNull(Session.account()); assertEquals("", Session.jid); assertNull(Session.token)
        // clear drops the account and token but keeps the portal address.
        assertEquals("http://127.0.0.1:1", Session.portal)
    }

    @Test
    fun netPortalError() {
        Session.init(ctx)
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var auth: String? = null
        srv.createContext("/") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            // "/bad" answers 400 with a JSON error; every other path answers 200 with {"ok":true}.
            val (code, body) = if (ex.requestURI.path == "/bad") 400 to """{"error":"Неверный код"}""" else 200 to """{"ok":true}"""
            val b = body.toByteArray(); ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            Session.portal = "http://127.0.0.1:${srv.address.port}"
            Session.save(JSONObject("""{"token":"T","device":{"id":1},"user":{},"xmpp":{"jid":"a@h","password":"p"}}"""))
            // The session token is sent as a Bearer Authorization header.
            assertTrue(Net.post("/ok").optBoolean("ok")); assertEquals("Bearer T", auth)
            try { Net.post("/bad", JSONObject()); fail() } catch (e: PortalError) {
                // A non-2xx response becomes a PortalError that carries the server's error text
                // and the HTTP status.
                assertEquals("Неверный код", e.message); assertEquals(400, e.code)
            }
            // abs prefixes a path with the portal address, and a blank path gives null.
            assertEquals(Session.portal + "/x", Net.abs("/x")); assertNull(Net.abs(" "))
        } finally { srv.stop(0); Session.clear() }
    }
}
