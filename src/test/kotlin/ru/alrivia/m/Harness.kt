/*
 * Test support for Robolectric tests that run against a live portal stub and XMPP server. Portal
 * sends JSON requests over HTTP, reads the sign-in codes the stub writes under dir, and creates
 * accounts and groups. Peer is a second XMPP client that records everything it receives. AppTest
 * is the base class for tests. It points Session at the stub before each test and signs the device
 * in through Hub. It opens activities and polls conditions while advancing the main looper. After
 * each test it destroys the opened activities, stops Hub and disconnects every peer.
 */
package ru.alrivia.m

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.alrivia.m.xmpp.Incoming
import ru.alrivia.m.xmpp.XmppClient

/** Портал-заглушка и prosody уже запущены (bash stubs/run.sh mvn -B test); аккаунты заводятся через портал. */
object Portal {
    val url = "http://127.0.0.1:" + (System.getenv("PORTAL_PORT") ?: "8080")
    /**
     * The directory defaults to a path relative to the working directory when STUBS_DIR is unset.
     */
    val dir = File(System.getenv("STUBS_DIR") ?: "target/stubs-run")
    /**
     * This counter is appended after nanoTime, so two addresses made within the same nanosecond
     * still differ.
     */
    private var n = 0

    /**
     * Reading responseCode sends the request. Replies with status 400 or above are read from
     * errorStream, so a refusal is returned as JSON instead of being thrown. A body that is not
     * JSON makes the JSONObject constructor throw.
     */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /**
     * This fails with an exception if the stub has not yet written a code file for this address.
     * trim drops the trailing newline.
     */
    fun code(email: String) = File(dir, "codes/$email").readText().trim()

    fun email() = "u${System.nanoTime()}x${n++}@test.ru"

    /** Новый аккаунт: код, подтверждение, шаг с именем. */
    fun signUp(nick: String): JSONObject {
        val email = email()
        call("POST", "/auth/code", JSONObject().put("email", email))
        val req = JSONObject().put("email", email).put("code", code(email)).put("device_kind", "test").put("device_label", "t")
        // The first confirm carries no nickname. The same req object is then extended with put, so
        // the second call repeats the code and adds the name.
        call("POST", "/auth/code/confirm", req)
        return call("POST", "/auth/code/confirm", req.put("nickname", nick))
    }

    /** Группа от имени владельца token; разделы по названиям (без них — один «Общий»). */
    fun group(token: String, title: String, vararg members: Int, sections: List<String> = emptyList()): JSONObject =
        call("POST", "/groups", JSONObject().put("title", title).put("member_ids", JSONArray(members.toList()))
            .put("sections", JSONArray(sections)), token).getJSONObject("group")
}

/**
 * Returns the room JID of section i, which is the first section by default.
 */
fun room(g: JSONObject, i: Int = 0): String = g.getJSONArray("sections").getJSONObject(i).getString("room")

/**
 * Builds the XMPP login from the "xmpp" block of a sign-up reply, the same block that Peer reads
 * its jid from.
 */
fun account(res: JSONObject) = res.getJSONObject("xmpp").let {
    XmppClient.Account(it.getString("jid"), it.getString("password"), it.getString("host"), it.getInt("port"), it.getString("muc"))
}

/** Собеседник на другом конце: свой XmppClient, всё входящее копится в got. */
class Peer(val res: JSONObject) : XmppClient.Events {
    val jid: String = res.getJSONObject("xmpp").getString("jid")
    val token: String = res.getString("token")
    val id: Int = res.getJSONObject("user").getInt("id")
    /**
     * Copy-on-write, so scans from the test thread iterate a snapshot while client callbacks
     * append.
     */
    val got = CopyOnWriteArrayList<Incoming>()
    /**
     * The peer starts connecting as soon as it is constructed.
     */
    val client = XmppClient(account(res), this).also { it.connect() }
    fun last(kind: Incoming.Kind) = got.lastOrNull { it.kind == kind }
    /** Smack-соединение клиента: для станз, которых XmppClient не шлёт (приглашение, XHTML-IM). */
    val smack get() = (XmppClient::class.java.getDeclaredField("conn\$delegate").apply { isAccessible = true }
        .get(client) as Lazy<*>).value as XMPPTCPConnection
    /**
     * Carbons are recorded like any other message.
     */
    override fun onIncoming(msg: Incoming, carbon: Boolean) { got += msg }
    /**
     * The other events are ignored.
     */
    override fun onStatus(status: XmppClient.Status) {}
    override fun onAuthFailed() {}
    override fun onOnline(resumed: Boolean) {}
    override fun onPresence(jid: String, available: Boolean) {}
    override fun onAcked(id: String) {}
}

/**
 * Runs every subclass under Robolectric, which shares one application and a paused main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    /**
     * This is set only by signIn, so reading it earlier throws.
     */
    lateinit var me: JSONObject
    val myJid get() = Session.jid
    private val opened = mutableListOf<ActivityController<*>>()
    private val peers = mutableListOf<Peer>()

    /**
     * Runs before test code, so Session already uses the stub when a test signs in.
     */
    @Before fun pointAtPortal() { Session.portal = Portal.url }

    @After fun tearDown() {
        // Activities are torn down newest first. Each teardown is wrapped so that one failure does
        // not skip the rest, and Hub and the peers stop afterwards.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        Hub.stop()
        peers.forEach { runCatching { it.client.disconnect() } }
    }

    /** Вход этим устройством (как LoginActivity после ответа портала) и ожидание связи. */
    fun signIn(nick: String = "Я", res: JSONObject = Portal.signUp(nick)): JSONObject {
        me = res
        Session.save(me)
        Hub.start()
        waitFor("online") { Hub.status == XmppClient.Status.ONLINE }
        return me
    }

    fun peer(nick: String) = peer(Portal.signUp(nick))
    fun peer(res: JSONObject) = Peer(res).also { peers += it }

    /**
     * setup() takes the activity through create, start and resume. The controller is kept so
     * tearDown can destroy it.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    fun chat(jid: String) = open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", jid))

    /**
     * Advances the paused main looper by ms of virtual time and runs the tasks that fall due.
     */
    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each pass idles the looper first, so posted UI work happens before cond is checked, and cond
     * is checked at least once. The deadline is wall-clock time, and the 20 ms sleep gives the
     * network threads time to run.
     */
    fun waitFor(what: String, ms: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("не дождались: $what")
            Thread.sleep(20)
        }
    }
}
