/*
 * Drives one Smack TCP connection for a single account and reports everything through Events.
 * connect logs in, enables carbons on a fresh session and moves status to ONLINE. Live,
 * carbon-copied and archived message stanzas all go through parse, which turns each into an
 * Incoming or drops it. recent and history read MAM pages, and send and the smaller senders build
 * message stanzas with the helper message. The connection is built lazily and kept for the
 * client's lifetime, so stream management state carries over between connect calls; every status
 * change goes through the synchronized setStatus.
 */
package ru.alrivia.m.xmpp

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.util.Date
import java.util.UUID
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smack.roster.AbstractRosterListener
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.SubscribeListener
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.sm.predicates.ForEveryMessage
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.carbons.packet.CarbonExtension
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.mam.element.MamElements
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.ping.PingManager
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.jivesoftware.smackx.sid.element.StanzaIdElement
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import ru.alrivia.m.xmpp.Incoming.Kind

/** XMPP-соединение поверх Smack: вход, события, архив, отправка. */
class XmppClient(val account: Account, private val events: Events) {
    /**
     * isRoom compares the part after '@' with muc, and parse compares the sender's domain with it,
     * to tell rooms from one-to-one chats.
     */
    data class Account(val jid: String, val password: String, val host: String, val port: Int, val muc: String)

    interface Events {
        fun onStatus(status: Status)
        fun onAuthFailed()
        fun onOnline(resumed: Boolean)
        fun onPresence(jid: String, available: Boolean)
        /**
         * carbon is true only for copies delivered by the CarbonManager listener.
         */
        fun onIncoming(msg: Incoming, carbon: Boolean)
        /**
         * Receives the stanza ID of an outgoing Message once the server acknowledges it under
         * stream management.
         */
        fun onAcked(id: String)
    }

    enum class Status { OFFLINE, CONNECTING, ONLINE }

    data class Outgoing(val chat: String, val body: String, val id: String, val replyId: String?,
                        val replyAuthor: String?, val file: String?, val fwd: String?)

    /**
     * Volatile so probe and other threads read the latest value. It is written only inside the
     * synchronized setStatus.
     */
    @Volatile
    var status = Status.OFFLINE
        private set

    private val me = JidCreate.entityBareFrom(account.jid)
    /**
     * Lower-cased bare JID. parse compares it with the lower-cased sender to set mine, and
     * setRooms uses it as the room nickname.
     */
    private val self = me.toString().lowercase()

    // Создаётся при первом connect() (там же резолвится хост, не в главном потоке) и живёт
    // до конца клиента, чтобы поток можно было возобновить (XEP-0198).
    private val conn: XMPPTCPConnection by lazy { build() }

    /**
     * InetAddress.getByName may block on DNS. Stream management with resumption, plus an ack
     * request after every message, lets onAcked report each sent message.
     */
    private fun build(): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(me.asDomainBareJid())
            .setHostAddress(InetAddress.getByName(account.host)).setPort(account.port)
            .setUsernameAndPassword(me.localpart.toString(), account.password)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            .build()
        val c = XMPPTCPConnection(config)
        c.setUseStreamManagement(true)
        c.setUseStreamManagementResumption(true)
        c.addRequestAckPredicate(ForEveryMessage.INSTANCE)
        // With automatic reconnection off, status stays OFFLINE after a drop until connect is
        // called again.
        ReconnectionManager.getInstanceFor(c).disableAutomaticReconnection()
        c.addConnectionListener(object : ConnectionListener {
            override fun connectionClosed() = setStatus(Status.OFFLINE)
            override fun connectionClosedOnError(e: Exception) = setStatus(Status.OFFLINE)
        })
        // Only Message stanzas that have an ID reach onAcked. Acks for presence or IQ are ignored.
        c.addStanzaAcknowledgedListener { s -> if (s is Message) s.stanzaId?.let { events.onAcked(it) } }
        c.addSyncStanzaListener({ s ->
            val m = s as Message
            // Carbon copies arrive through the CarbonManager listener and archive results through
            // page, so skipping them here keeps each one on a single path to onIncoming.
            if (CarbonExtension.from(m) == null && MamElements.MamResultExtension.from(m) == null)
                parse(m)?.let { events.onIncoming(it, false) }
        }, StanzaTypeFilter.MESSAGE)
        CarbonManager.getInstanceFor(c).addCarbonCopyReceivedListener { _, copy, _ ->
            parse(copy)?.let { events.onIncoming(it, true) }
        }
        // Every incoming receipt request is answered automatically.
        DeliveryReceiptManager.getInstanceFor(c).autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.always
        Roster.getInstanceFor(c).apply {
            subscriptionMode = Roster.SubscriptionMode.accept_all
            // Подписка взаимная: иначе «был в сети» видно только одной стороне.
            addSubscribeListener { _, _ -> SubscribeListener.SubscribeAnswer.ApproveAndAlsoRequestIfRequired }
            addRosterListener(object : AbstractRosterListener() {
                // getPresence(j) gives the roster's combined presence for the bare JID. One
                // resource going offline while another stays online therefore still reports
                // available.
                override fun presenceChanged(p: Presence) {
                    val j = p.from.asBareJid()
                    events.onPresence(j.toString().lowercase(), getPresence(j).isAvailable)
                }
            })
        }
        return c
    }

    @Synchronized
    private fun setStatus(s: Status) {
        // A repeated status returns early, so onStatus fires only on a change. For example,
        // disconnect after a drop already set OFFLINE fires nothing.
        if (status == s) return
        status = s
        events.onStatus(s)
    }

    /**
     * Swallows every Exception, so the senders below return normally whether or not the stanza
     * went out.
     */
    private inline fun quiet(f: () -> Unit) = try { f() } catch (e: Exception) {}

    fun connect() {
        setStatus(Status.CONNECTING)
        val c = try {
            // The socket connect is skipped while still connected, but login is always called.
            // streamWasResumed below tells whether that login resumed the earlier stream.
            conn.apply { if (!isConnected) connect(); login() }
        } catch (e: SASLErrorException) {
            // On bad credentials: a clean disconnect, then onAuthFailed, then the error is
            // rethrown to the caller.
            quiet { conn.disconnect() }
            setStatus(Status.OFFLINE)
            events.onAuthFailed()
            throw e
        } catch (e: Exception) {
            // Any other failure uses instantShutdown, which closes without sending a closing
            // stream element.
            quiet { conn.instantShutdown() }
            setStatus(Status.OFFLINE)
            throw e
        }
        val resumed = c.streamWasResumed()
        // Carbons are enabled only on a fresh session. A resumed stream keeps the earlier session.
        if (!resumed) quiet { CarbonManager.getInstanceFor(c).enableCarbons() }
        setStatus(Status.ONLINE)
        events.onOnline(resumed)
    }

    fun disconnect() {
        quiet { conn.disconnect() }
        setStatus(Status.OFFLINE)
    }

    /** Пинг сервера; нет ответа — соединение рвётся (поток остаётся возобновляемым). */
    fun probe() {
        if (status != Status.ONLINE) return
        // Any exception counts as a failed ping.
        val ok = try { PingManager.getInstanceFor(conn).pingMyServer(false) } catch (e: Exception) { false }
        if (!ok) {
            quiet { conn.instantShutdown() }
            // If a connection listener has already set OFFLINE, setStatus ignores this repeat.
            setStatus(Status.OFFLINE)
        }
    }

    /** Входит в комнаты (ник — свой bare jid), из остальных выходит. */
    @Synchronized
    fun setRooms(jids: Collection<String>) {
        val want = jids.map { it.lowercase() }.toSet()
        val mucs = MultiUserChatManager.getInstanceFor(conn)
        // Example: with a@ and b@ joined and {b@, c@} wanted, this leaves a@, keeps b@ and joins
        // c@.
        mucs.joinedRooms.filter { it.toString() !in want }.forEach { quiet { mucs.getMultiUserChat(it).leave() } }
        // Each room is wrapped separately, so one failed join does not stop the rest.
        for (j in want) quiet {
            val muc = mucs.getMultiUserChat(JidCreate.entityBareFrom(j))
            // No history is replayed on join; room backlog comes from the archive via recent and
            // history.
            if (!muc.isJoined) muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(self)).requestNoHistory().build())
        }
    }

    /** Новое после курсора after (без курсора — последние max); room = архив комнаты. */
    fun recent(after: String?, max: Int, room: String? = null): Page {
        val args = MamManager.MamQueryArgs.builder().setResultPageSize(max)
        // With a cursor, the query pages forward from that archive uid. Without one, it fetches
        // the last page, the newest max entries.
        if (after != null) args.afterUid(after) else args.queryLastPage()
        return page(mam(room).queryArchive(args.build()), newest = true)
    }

    /** Страница до max сообщений чата старше before (null — самые новые). */
    fun history(chat: String, before: String?, max: Int): Page {
        val room = isRoom(chat)
        val args = MamManager.MamQueryArgs.builder().setResultPageSize(max)
        // Room archives are already per room. Only one-to-one chats filter the account's own
        // archive by peer JID.
        if (!room) args.limitResultsToJid(JidCreate.bareFrom(chat))
        if (before != null) args.beforeUid(before) else args.queryLastPage()
        // newest=false makes the cursor the oldest result, which the next call passes back as
        // before to get the next older page.
        return page(mam(if (room) chat else null).queryArchive(args.build()), newest = false)
    }

    private fun mam(room: String?): MamManager = if (room == null) MamManager.getInstanceFor(conn)
        else MamManager.getInstanceFor(MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(room)))

    private fun page(q: MamManager.MamQuery, newest: Boolean): Page {
        val results = q.page.mamResultExtensions
        // Each result's archive id becomes sid, and its forwarding delay stamp becomes the
        // timestamp.
        val items = results.mapNotNull { r -> parse(r.forwarded.forwardedStanza, r.id, r.forwarded.delayInformation?.stamp) }
        // The cursor comes from the raw results, so stanzas that parse drops still advance it. For
        // example, 20 results with 3 unshowable give 17 items and a cursor from result 20 or 1.
        return Page(items, (if (newest) results.lastOrNull() else results.firstOrNull())?.id, q.isComplete)
    }

    fun send(o: Outgoing) = quiet {
        // A file-only message carries its URL as the body, so clients without out-of-band support
        // still see the link.
        val b = message(o.chat, o.id).setBody(o.body.ifEmpty { o.file ?: "" })
        o.file?.let { b.addExtension(StandardExtensionElement.builder("x", OOB).addElement("url", it).build()) }
        o.replyId?.let {
            val r = StandardExtensionElement.builder("reply", REPLY).addAttribute("id", it)
            o.replyAuthor?.let { a -> r.addAttribute("to", a) }
            b.addExtension(r.build())
        }
        o.fwd?.let { b.addExtension(StandardExtensionElement.builder("fwd", FWD).addAttribute("from", it).build()) }
        // Markable lets the peer answer with a displayed marker, which parse reports as DISPLAYED.
        b.addExtension(ChatMarkersElements.MarkableExtension.INSTANCE)
        // Receipt requests and subscription requests are sent only for one-to-one chats.
        if (!isRoom(o.chat)) {
            b.addExtension(DeliveryReceiptRequest())
            subscribe(o.chat)
        }
        // The stanza ID is o.id, which onAcked reports back after the server acknowledges it.
        conn.sendStanza(b.build())
    }

    fun edit(chat: String, id: String, text: String) = quiet {
        // The correction gets a new stanza ID and points at the original message through id.
        conn.sendStanza(message(chat).setBody(text).addExtension(MessageCorrectExtension(id)).build())
    }

    fun retract(chat: String, id: String) = quiet {
        // The fixed body is fallback text for clients without retraction support, which the
        // fallback element marks.
        conn.sendStanza(message(chat).setBody("Сообщение удалено")
            .addExtension(StandardExtensionElement.builder("retract", RETRACT).addAttribute("id", id).build())
            .addExtension(StandardExtensionElement.builder("fallback", "urn:xmpp:fallback:0").addAttribute("for", RETRACT).build())
            .build())
    }

    fun displayed(chat: String, id: String) = quiet {
        conn.sendStanza(message(chat).addExtension(ChatMarkersElements.DisplayedExtension(id)).build())
    }

    fun chatState(chat: String, state: ChatState) = quiet {
        conn.sendStanza(message(chat).addExtension(ChatStateExtension(state)).build())
    }

    /** Последняя активность контакта (XEP-0012), epoch ms; нужна взаимная подписка. */
    fun lastSeen(jid: String): Long? = try {
        val idle = LastActivityManager.getInstanceFor(conn).getLastActivity(JidCreate.bareFrom(jid)).idleTime
        // idleTime is in seconds. For example, idle 120 gives now minus 120000 ms, and a negative
        // idle gives null.
        if (idle < 0) null else System.currentTimeMillis() - idle * 1000
    } catch (e: Exception) { null }

    /** HTTP Upload (XEP-0363): слот, затем PUT с прогрессом; возвращает адрес для скачивания. */
    fun upload(name: String, size: Long, mime: String, open: () -> InputStream, progress: (Long) -> Unit): String {
        val slot = HttpFileUploadManager.getInstanceFor(conn).run {
            // Service discovery runs only until it has succeeded once.
            if (!isUploadServiceDiscovered) discoverUploadService()
            requestSlot(name, size, mime)
        }
        val http = slot.putUrl.openConnection() as HttpURLConnection
        try {
            http.requestMethod = "PUT"
            http.doOutput = true
            // The fixed length must equal the bytes actually read from open(), or the write or the
            // close fails with IOException.
            http.setFixedLengthStreamingMode(size)
            http.setRequestProperty("Content-Type", mime)
            // Slot headers are set after Content-Type and can override it.
            slot.headers?.forEach { (k, v) -> http.setRequestProperty(k, v) }
            open().use { input ->
                http.outputStream.use { out ->
                    val buf = ByteArray(32 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // progress receives the running total after each read of up to 32 KiB.
                        progress(done)
                    }
                }
            }
            // A non-2xx status fails the upload only after the whole body has been sent.
            if (http.responseCode !in 200..299) throw IOException("upload: HTTP ${http.responseCode}")
        } finally {
            http.disconnect()
        }
        // Returns the download URL. The PUT URL serves only this upload.
        return slot.getUrl.toString()
    }

    /**
     * A JID with no '@' is compared as the whole string.
     */
    private fun isRoom(jid: String) = jid.substringAfter('@') == account.muc

    /**
     * Without an explicit id, each call gets a new UUID.
     */
    private fun message(chat: String, id: String = newId()): MessageBuilder = StanzaBuilder.buildMessage(id)
        .to(JidCreate.entityBareFrom(chat))
        .ofType(if (isRoom(chat)) Message.Type.groupchat else Message.Type.chat)

    // Первое сообщение контакту без подписки заодно просит её.
    private fun subscribe(chat: String) = quiet {
        val jid = JidCreate.bareFrom(chat)
        val roster = Roster.getInstanceFor(conn)
        // A request is sent only when not yet subscribed and none is pending, so repeated sends do
        // not repeat it.
        if (!roster.iAmSubscribedTo(jid) && roster.getEntry(jid)?.isSubscriptionPending != true)
            roster.sendSubscriptionRequest(jid)
    }

    private fun ext(m: Message, name: String, ns: String) = m.getExtensionElement(name, ns) as? StandardExtensionElement

    /** Stanza → Incoming; null — нечего показывать. sid и stamp — из архива, если оттуда. */
    private fun parse(m: Message, sid: String? = null, stamp: Date? = null): Incoming? {
        // Stanzas with no sender are dropped.
        val from = m.from ?: return null
        val room = from.domain.toString() == account.muc
        val chat: String
        val author: String
        if (room) {
            chat = from.asBareJid().toString().lowercase()
            // In rooms the author is the occupant nickname taken from the resource.
            author = from.resourceOrEmpty.toString().lowercase()
        } else {
            val f = from.asBareJid().toString().lowercase()
            author = f
            // A one-to-one stanza from self is filed under its recipient, or dropped if it has
            // none.
            chat = if (f == self) m.to?.asBareJid()?.toString()?.lowercase() ?: return null else f
        }
        // The timestamp is the archive stamp, else the stanza's delay stamp, else the current
        // time.
        val ts = (stamp ?: DelayInformation.from(m)?.stamp)?.time ?: System.currentTimeMillis()
        val id = m.stanzaId
        // uid prefers the archive result id, then the stanza-id element.
        val uid = sid ?: StanzaIdElement.getStanzaId(m)?.id
        fun ev(kind: Kind, ref: String?, body: String = "", state: String? = null, at: String = chat) =
            Incoming(kind, at, id, uid, author, author == self, body, null, null, null, null, ts, room || kind == Kind.INVITE, ref, state)

        // Errors are reported only when the stanza has an ID, which is passed as ref so the failed
        // send can be matched.
        if (m.type == Message.Type.error) return id?.let { ev(Kind.ERROR, it) }
        GroupChatInvitation.from(m)?.let { return ev(Kind.INVITE, null, at = it.roomAddress.lowercase()) }
        if (MUCUser.from(m)?.invite != null) return ev(Kind.INVITE, null)
        // Checks run in a fixed order and the first match wins, so a correction with a body is
        // reported as EDIT, never MESSAGE.
        MessageCorrectExtension.from(m)?.let { return ev(Kind.EDIT, it.idInitialMessage, m.body ?: "") }
        ext(m, "retract", RETRACT)?.let { return ev(Kind.RETRACT, it.getAttributeValue("id")) }
        DeliveryReceipt.from(m)?.let { return ev(Kind.RECEIPT, it.id) }
        ChatMarkersElements.DisplayedExtension.from(m)?.let { return ev(Kind.DISPLAYED, it.id) }
        val body = m.body ?: ""
        val file = ext(m, "x", OOB)?.getFirstElement("url")?.text
        if (body.isNotEmpty() || file != null) {
            val rich = XHTMLExtension.from(m)?.bodies?.firstOrNull()?.toString()?.let {
                // Keeps the text between the first '>' and the last '<': '<body><b>x</b></body>'
                // gives '<b>x</b>'. If the last '<' comes before the first '>', the result is
                // empty.
                val s = it.indexOf('>') + 1
                val e = it.lastIndexOf('<')
                if (e >= s) it.substring(s, e) else ""
            }
            return Incoming(Kind.MESSAGE, chat, id, uid, author, author == self, body, file,
                ext(m, "reply", REPLY)?.getAttributeValue("id"), rich,
                ext(m, "fwd", FWD)?.getAttributeValue("from"), ts, room, null, null)
        }
        (m.getExtension(ChatStateExtension.NAMESPACE) as? ChatStateExtension)?.let {
            return ev(Kind.CHATSTATE, null, state = it.chatState.name)
        }
        // Anything else, such as an empty stanza with no chat state, gives null and is not
        // reported.
        return null
    }

    companion object {
        private const val OOB = "jabber:x:oob"
        private const val REPLY = "urn:xmpp:reply:0"
        private const val RETRACT = "urn:xmpp:message-retract:1"
        /**
         * Namespace of the fwd element, which send writes and parse reads back as fwd.
         */
        private const val FWD = "urn:ru.alrivia.m:fwd"

        fun newId(): String = UUID.randomUUID().toString()
    }
}
