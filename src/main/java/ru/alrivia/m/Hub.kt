package ru.alrivia.m

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smackx.chatstates.ChatState
import org.json.JSONException
import org.json.JSONObject
import ru.alrivia.m.xmpp.Incoming
import ru.alrivia.m.xmpp.Page
import ru.alrivia.m.xmpp.XmppClient

/**
 * Синглтон, владеющий XMPP-соединением, кэшем сообщений и каталогом комнат.
 */
object Hub : XmppClient.Events {
    private const val TAG = "Hub"

    lateinit var app: Context
        private set
    lateinit var store: Store
        private set

    @Volatile
    var client: XmppClient? = null
        private set

    /** Однопоточный исполнитель для работы с базой и отложенных задач. */
    private val io = Executors.newSingleThreadScheduledExecutor()
    private val bg = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    private val listeners = CopyOnWriteArraySet<Listener>()

    /** Чаты, открытые на экране прямо сейчас; входящее туда не копит счётчик непрочитанного. */
    @Volatile
    var activeChats: Set<String> = emptySet()

    // ---- комнаты (REST /rooms) ----

    /** jid → сведения о комнате: название, группа, секция. */
    @Volatile
    var rooms: Map<String, RoomInfo> = emptyMap()
        private set

    /** jid контактов, которые сейчас в сети. */
    private val online = ConcurrentHashMap.newKeySet<String>()

    fun init(ctx: Context) {
        app = ctx.applicationContext
        store = Store(app)
        rooms = parseRooms(store.meta("rooms"))
    }

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    // Рассылает событие слушателям в главном потоке.
    private fun fire(f: (Listener) -> Unit) = main.post { listeners.forEach(f) }

    interface Listener {
        fun onChanged(chat: String?) {}
        fun onStatus(status: XmppClient.Status) {}
        /** Изменился presence контакта (вход/выход). */
        fun onPresence(jid: String) {}
        /** Обновился каталог комнат. */
        fun onRooms() {}
        /** В чате изменился состав печатающих. */
        fun onTyping(chat: String) {}
    }

    /** Кто прямо сейчас печатает в этих чатах (кроме себя). */
    fun typingIn(chats: Collection<String>): List<String> {
        // Entries whose expiry time has passed are ignored even though they stay in the map.
        val now = System.currentTimeMillis()
        return chats.flatMap { chat ->
            typing[chat]?.filter { it.value > now }?.keys ?: emptyList()
        }.filter { it != Session.jid }
    }

    private val typing = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    /**
     * Returns whether the post was queued on the main looper.
     */
    fun changed(chat: String?): Boolean = fire { it.onChanged(chat) }

    val status: XmppClient.Status get() = client?.status ?: XmppClient.Status.OFFLINE

    // ---- жизненный цикл соединения ----

    @Synchronized
    fun start() {
        // A second start() never creates another client. It only pings, or reconnects if the
        // client is offline.
        if (client != null) { kick(); return }
        val account = Session.account() ?: return
        client = XmppClient(account, this)
        bg.execute { connectLoop() }
    }

    private fun connectLoop() {
        val c = client ?: return
        try {
            c.connect()
            retryDelay = 5
        } catch (e: Exception) {
            // A client that stop() or logout replaced, or a session that has logged out, must not
            // keep rescheduling itself.
            if (client != c || !Session.loggedIn) return
            Log.w(TAG, "вход не удался: ${e.message}")
            // Отказ SASL: повтор с тем же паролем бесполезен.
            if (e is SASLErrorException) return
            // Повтор с удваивающейся задержкой, не больше 120 с.
            io.schedule({ bg.execute { connectLoop() } }, retryDelay, TimeUnit.SECONDS)
            // The schedule uses the value before doubling, so the delays run 5, 10, 20, 40, 80,
            // 120, 120 s. A successful connect or a kick() while offline resets the delay to 5.
            retryDelay = (retryDelay * 2).coerceAtMost(120)
        }
    }

    @Volatile
    private var retryDelay = 5L

    /** Проверка живости: пинг, а при обрыве — переподключение. */
    fun kick() {
        val c = client ?: return
        bg.execute {
            if (c.status == XmppClient.Status.OFFLINE) { retryDelay = 5; connectLoop() } else c.probe()
        }
    }

    @Synchronized
    fun stop() {
        val c = client ?: return
        // The client is cleared before disconnecting, so a connectLoop that fails afterwards sees
        // client != c and stops retrying.
        client = null
        bg.execute { c.disconnect() }
    }

    /** Полный выход: снимает push, сносит кэш, стирает аккаунт. */
    fun logout(done: () -> Unit = {}) {
        stop()
        val device = Session.deviceId
        bg.execute {
            // Сеть может отсутствовать — зачистку аккаунта это не отменяет.
            runCatching { Push.unregister() }
            // A device id of 0 or below means no device was registered on the server.
            runCatching { if (device > 0) Net.api("DELETE", "/devices/$device") }
            // The wipe runs on the database executor, after the writes already queued there.
            io.submit { store.wipe() }.get()
            // Session and UI state are cleared on the main thread, after the database is wiped.
            main.post {
                Session.clear()
                Muted.clear(app)
                Notify.clearAll(app)
                rooms = emptyMap()
                online.clear()
                olderCursor.clear()
                done()
            }
        }
    }

    // ---- коллбэки клиента ----

    override fun onStatus(status: XmppClient.Status) {
        // Presence is only known while online, so the set is emptied on any other status.
        if (status != XmppClient.Status.ONLINE) online.clear()
        fire { it.onStatus(status) }
    }

    override fun onAuthFailed() {
        // Пароль устройства отклонён: повтор не поможет, выходим из аккаунта.
        Log.w(TAG, "пароль устройства не принят")
        main.post {
            // The check stops repeated auth failures from logging out twice.
            if (Session.loggedIn) logout {
                Notify.signedOut(app)
                fire { it.onStatus(XmppClient.Status.OFFLINE) }
            }
        }
    }

    override fun onOnline(resumed: Boolean) {
        // Сеть и диск — строго тут, на bg, не в smack-потоке.
        bg.execute {
            runCatching { refreshRooms() }.onFailure { Log.w(TAG, "rooms: ${it.message}") }
            // This runs even if the refresh failed, and then uses the cached catalogue.
            client?.setRooms(rooms.keys)
            // A resumed stream has lost nothing, so archive catch-up is skipped.
            if (!resumed) catchUp()
            flushOutbox()
            // Список заглушённых чатов перечитывается при каждом входе.
            runCatching { Muted.refresh(app) }
            Push.register()
        }
    }

    override fun onPresence(jid: String, available: Boolean) {
        if (available) online.add(jid) else online.remove(jid)
        fire { it.onPresence(jid) }
    }

    // ---- каталог комнат ----

    fun isOnline(jid: String): Boolean = jid in online

    private fun parseRooms(raw: String?): Map<String, RoomInfo> {
        // Missing or malformed cached JSON yields an empty catalogue. Keys are lowercased for both
        // the map key and the jid.
        val data = runCatching { JSONObject(raw ?: "{}") }.getOrElse { JSONObject() }
        return data.keys().asSequence().associate { k ->
            val r = data.getJSONObject(k)
            k.lowercase() to RoomInfo(
                jid = k.lowercase(), groupId = r.optInt("group_id"), group = r.optString("group"),
                sectionId = r.optInt("section_id"), section = r.optString("section"),
                icon = r.optString("icon", "#"), isDefault = r.optBoolean("is_default"),
                title = r.optString("title"), position = r.optInt("position")
            )
        }
    }

    @Throws(JSONException::class)
    fun refreshRooms() {
        val data = Net.get("/rooms").getJSONObject("rooms")
        // The raw server object is cached so that init can rebuild the catalogue offline.
        store.setMeta("rooms", data.toString())
        rooms = parseRooms(data.toString())
        client?.setRooms(rooms.keys)
        fire { it.onRooms(); it.onChanged(null) }
    }

    /**
     * Without an account, only catalogued rooms match, because no ordinary jid ends in the NUL
     * character.
     */
    fun isRoom(jid: String): Boolean = jid in rooms || jid.endsWith("@" + (Session.account()?.muc ?: "\u0000"))

    fun groupRooms(groupId: Int): List<RoomInfo> =
        rooms.values.filter { it.groupId == groupId }.sortedWith(compareBy({ !it.isDefault }, { it.position }))

    override fun onIncoming(msg: Incoming, carbon: Boolean) {
        io.execute {
            runCatching { apply(msg, archive = false, notify = !carbon) }
                .onFailure { Log.e(TAG, "apply", it) }
        }
    }

    override fun onAcked(id: String) {
        io.execute { store.setStatus(null, id, Msg.SENT); changed(null) }
    }

    /** Применяет входящее событие к базе и оповещает слушателей. */
    private fun apply(inc: Incoming, archive: Boolean, notify: Boolean) {
        val chat = inc.chat
        when (inc.kind) {
            Incoming.Kind.MESSAGE -> {
                // Без id ключом служит sid.
                val key = inc.id ?: inc.sid ?: return
                val m = Msg(
                    chat = chat, id = key, sid = inc.sid, author = inc.author, mine = inc.mine,
                    body = inc.body, file = inc.file, replyId = inc.replyId, rich = inc.rich?.takeIf { isBot(inc.author) },
                    fwd = inc.fwd, ts = inc.ts, status = Msg.SENT, false, false
                )
                // Only a first insert counts as new, so a message seen again through the archive
                // or a carbon adds no unread and no notification.
                val isNew = store.insert(m)
                // Курсор архива: у комнаты свой, у личных чатов общий.
                if (inc.sid != null && !archive && !catchingUp) {
                    if (inc.isRoom) store.setRoomSid(chat, inc.sid)
                    else store.setMeta("mam_last", inc.sid)
                }
                ensureProfile(inc.author)
                if (!inc.isRoom) ensureProfile(chat)
                if (inc.mine) clearTyping(chat, inc.author)
                if (isNew && !inc.mine) {
                    clearTyping(chat, inc.author) // прислал — значит, не печатает
                    // Unread is counted when the app is in the background or the chat is not on
                    // screen.
                    if (!App.foreground || chat !in activeChats) {
                        store.addUnread(chat)
                        if (notify) Notify.message(app, m)
                    }
                }
                // An own new live message, sent from another device, means the chat was read
                // there.
                if (isNew && inc.mine && !archive) {
                    store.clearUnread(chat)
                    Notify.clear(app, chat)
                }
            }
            Incoming.Kind.EDIT -> inc.ref?.let { store.edit(chat, it, inc.author, inc.body) }
            Incoming.Kind.RETRACT -> inc.ref?.let { store.retract(chat, it, inc.author) }
            Incoming.Kind.RECEIPT -> inc.ref?.let { store.setStatus(chat, it, Msg.DELIVERED) }
            Incoming.Kind.DISPLAYED -> {
                val ref = inc.ref
                if (ref != null) {
                    // Своя отметка прочтения (с другого устройства) сбрасывает
                    // непрочитанное; чужая двигает указатель прочитанного.
                    if (inc.mine) { store.clearUnread(chat); Notify.clear(app, chat) }
                    else store.markReadUpTo(chat, ref)
                }
            }
            Incoming.Kind.CHATSTATE -> {
                if (!inc.mine && !archive) {
                    // Отметка «печатает» живёт 7 секунд.
                    val who = typing.getOrPut(chat) { ConcurrentHashMap() }
                    // Example: composing at time t hides the indicator at t+7000. The repaint at
                    // t+7500 then finds the entry filtered out by typingIn.
                    if (inc.state == "composing") who[inc.author] = System.currentTimeMillis() + 7000
                    else who.remove(inc.author)
                    fire { it.onTyping(chat) }
                    // Повторно оповестить, когда отметка истечёт.
                    io.schedule({ fire { it.onTyping(chat) } }, 7500, TimeUnit.MILLISECONDS)
                }
                // Typing changes no stored messages, so changed(chat) is skipped.
                return
            }
            Incoming.Kind.ERROR -> inc.ref?.let { store.setStatus(chat, it, Msg.FAILED) }
            Incoming.Kind.INVITE -> {
                bg.execute { runCatching { refreshRooms() } }
                // An invite only refreshes the room catalogue. That runs on bg because it is a
                // network call.
                return
            }
            else -> {}
        }
        changed(chat)
    }

    /** Глушит индикатор у автора; изменился состав — сообщаем экрану. */
    private fun clearTyping(chat: String, author: String) {
        // Listeners are notified only if the author really was marked as typing.
        if (typing[chat]?.remove(author) != null) fire { it.onTyping(chat) }
    }

    // ---- история и навёрстывание ----

    @Volatile
    private var catchingUp = false

    /** Догружает из архива пропущенное: личные сообщения и каждую комнату по своему курсору. */
    private fun catchUp() {
        val c = client ?: return
        catchingUp = true
        try {
            // Без курсора (первый вход) уведомлений не показываем.
            val first = store.meta("mam_last") == null
            store.setMeta("mam_last", pull(store.meta("mam_last"), !first) { c.recent(it, 100) })
            rooms.keys.forEach { room ->
                val after = store.roomSid(room)
                runCatching {
                    // Комната без курсора получает одну страницу в 50 сообщений.
                    val latest = pull(after, after != null) {
                        // A room with a cursor can pull up to 20 pages of 100, which is 2000
                        // messages. A room without one gets one page of 50.
                        c.recent(it, if (it == null) 50 else 100, room)
                    }
                    latest?.let { store.setRoomSid(room, it) }
                }.onFailure { e -> Log.w(TAG, "catchup $room: ${e.message}") }
            }
        } catch (e: Exception) {
            Log.w(TAG, "catchup: ${e.message}")
        } finally {
            catchingUp = false
        }
        changed(null)
    }

    /** Тащит архив страницами (не больше 20) и возвращает последний курсор. */
    @Throws(InterruptedException::class)
    private fun pull(after: String?, notify: Boolean, query: (String?) -> Page): String? {
        var cursor = after
        repeat(20) {
            val page = query(cursor)
            // Страница применяется в потоке io; ждём её не дольше 30 с.
            val done = CountDownLatch(1)
            io.execute {
                page.items.forEach { runCatching { apply(it, archive = true, notify = notify) } }
                done.countDown()
            }
            // Nothing here may run on the io thread. The page is queued on that single-thread
            // executor, so waiting from io would block until the 30 s timeout for every page.
            // After a timeout the loop moves on even if the page has not been applied.
            done.await(30, TimeUnit.SECONDS)
            page.last?.let { cursor = it }
            // Без курсора берётся только одна страница.
            if (page.complete || page.items.isEmpty() || after == null) return cursor
        }
        return cursor
    }

    /** Курсор догрузки старых страниц по чатам: sid самой старой полученной записи. */
    private val olderCursor = ConcurrentHashMap<String, String>()

    /**
     * Догружает из архива страницу (до 50) сообщений старше уже полученных.
     * Возвращает число полученных; -1 — архив исчерпан; 0 — нет связи или ошибка.
     */
    fun loadOlder(chat: String): Int {
        val c = client ?: return 0
        if (c.status != XmppClient.Status.ONLINE) return 0
        // null when the chat has nothing stored or its oldest record has no sid, such as an unsent
        // local message.
        val after = olderCursor[chat] ?: store.oldest(chat)?.sid
        val page = runCatching { c.history(chat, after, 50) }.getOrElse { return 0 }
        // Следующая страница — от самой старой записи этой (в ней бывают одни отметки, а время архива — до секунды).
        page.last?.let { olderCursor[chat] = it }
        val done = CountDownLatch(1)
        io.execute {
            // Время архива — до секунды: страница встаёт раньше самой старой записи чата.
            val floor = store.oldest(chat)?.ts
            page.items.forEach { runCatching { apply(if (floor != null && it.ts >= floor) it.copy(ts = floor - 1) else it, archive = true, notify = false) } }
            done.countDown()
        }
        // The same rule as in pull applies here: calling this on io stalls for the full 30 s.
        done.await(30, TimeUnit.SECONDS)
        // -1 is returned only for a complete and empty page. A complete page that still has items
        // returns its size, and the next call returns -1.
        return if (page.complete && page.items.isEmpty()) -1 else page.items.size
    }

    // ---- отправка ----

    fun myAuthor() = Session.jid

    fun send(chat: String, text: String, replyId: String? = null, fwd: String? = null, file: String? = null): String {
        val id = XmppClient.newId()
        val m = Msg(
            chat = chat, id = id, sid = null, author = myAuthor(), mine = true,
            body = text, file = file, replyId = replyId, rich = null, fwd = fwd,
            ts = System.currentTimeMillis(), status = Msg.PENDING, false, false
        )
        // The record is stored first so it is pending in the outbox if transmit finds no client.
        // The network call runs on bg, never on io.
        io.execute {
            store.insert(m)
            changed(chat)
            bg.execute { transmit(m) }
        }
        return id
    }

    private fun transmit(m: Msg) {
        val c = client?.takeIf { it.status == XmppClient.Status.ONLINE } ?: return // нет связи — уйдёт из flushOutbox при переподключении
        // Вместе с ответом уходит автор цитируемого сообщения.
        val replyAuthor = m.replyId?.let { store.get(m.chat, it)?.author }
        c.send(XmppClient.Outgoing(m.chat, m.body, m.id, m.replyId, replyAuthor, m.file, m.fwd))
    }

    /** Неотправленные сообщения переотправляются при восстановлении связи. */
    private fun flushOutbox() = store.pending().forEach { transmit(it) }

    // ---- вложения ----

    /** Прогресс 0..1 по id; живёт только в памяти. Обновления идут через changed(). */
    val progress = ConcurrentHashMap<String, Float>()

    /** Загружает файл и шлёт сообщение со ссылкой; запись в базе появляется сразу. */
    fun sendFile(chat: String, uri: Uri, nameHint: String? = null, mime: String? = null, replyId: String? = null): String {
        val id = XmppClient.newId()
        val m = Msg(
            chat = chat, id = id, sid = null, author = myAuthor(), mine = true,
            body = "", file = null, replyId = replyId, rich = null, fwd = null,
            ts = System.currentTimeMillis(), status = Msg.UPLOADING, false, false
        )
        io.execute {
            store.insert(m)
            // The source uri is kept so that retry can upload it again.
            store.setLocal(chat, id, uri.toString())
            changed(chat)
            bg.execute { upload(chat, id, uri, nameHint, mime) }
        }
        return id
    }

    private fun upload(chat: String, id: String, uri: Uri, nameHint: String?, mimeHint: String?) {
        val c = client
        val cr = app.contentResolver
        try {
            if (c == null || c.status != XmppClient.Status.ONLINE) throw IOException("нет связи")
            var name = nameHint
            var size = -1L
            // Имя и размер — из файла или из ContentResolver; размер при необходимости считается по потоку.
            val file = if (uri.scheme == "file") File(uri.path!!) else null
            if (file != null) { name = nameHint ?: file.name; size = file.length() }
            else cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    name = nameHint ?: it.getString(0)
                    if (!it.isNull(1)) size = it.getLong(1)
                }
            }
            // When the size is unknown, it is measured by reading through the whole stream.
            if (size < 0) cr.openInputStream(uri)!!.use { s ->
                size = 0; val buf = ByteArray(8192)
                while (true) { val n = s.read(buf); if (n < 0) break; size += n }
            }
            // При неизвестном MIME шлём octet-stream.
            val mime = mimeHint ?: cr.getType(uri) ?: "application/octet-stream"
            // Runs of slashes, backslashes or whitespace become "_", so "my photo/1.jpg" becomes
            // "my_photo_1.jpg". An empty name becomes "file".
            val safeName = (name ?: "file").replace(Regex("[/\\\\\\s]+"), "_").ifBlank { "file" }
            val url = c.upload(safeName, size, mime, { cr.openInputStream(uri)!! }) { done ->
                progress[id] = if (size > 0) done.toFloat() / size else 0f
                changed(chat)
            }
            progress.remove(id)
            io.execute {
                // PENDING marks the record as sent but not yet acknowledged, now carrying the
                // url.
                store.setFile(chat, id, url, Msg.PENDING)
                changed(chat)
                // Отправляем запись из базы, уже со ссылкой.
                store.get(chat, id)?.let { bg.execute { transmit(it) } }
            }
        } catch (e: Exception) {
            Log.w(TAG, "upload: ${e.message}")
            progress.remove(id)
            io.execute { store.setStatus(chat, id, Msg.FAILED); changed(chat) }
        }
    }

    /** Повторная отправка: файл грузится заново из локальной копии, остальное переотправляется. */
    fun retry(chat: String, id: String) {
        val m = store.get(chat, id) ?: return
        // No file url and no body marks a record whose upload never finished, so the upload is
        // repeated from the local uri.
        if (m.file == null && m.body.isEmpty()) {
            val local = store.localPath(chat, id) ?: return // локальной копии нет — повторять нечего
            io.execute { store.setStatus(chat, id, Msg.UPLOADING); changed(chat) }
            bg.execute { upload(chat, id, Uri.parse(local), null, null) }
        } else {
            io.execute {
                // transmit sends m as read before the status reset.
                store.setStatus(chat, id, Msg.PENDING); changed(chat)
                bg.execute { transmit(m) }
            }
        }
    }

    fun edit(chat: String, id: String, text: String) {
        io.execute {
            store.edit(chat, id, myAuthor(), text)
            changed(chat)
            bg.execute { client?.edit(chat, id, text) }
        }
    }

    /** Удалить у всех: локально и ретрактом на сервере. */
    fun deleteForAll(chat: String, id: String) {
        io.execute {
            store.retract(chat, id, myAuthor())
            changed(chat)
            bg.execute { client?.retract(chat, id) }
        }
    }

    /** Скрыть только у себя, без отправки на сервер. */
    fun hide(chat: String, id: String) {
        io.execute { store.hide(chat, id); changed(chat) }
    }

    fun markRead(chats: Collection<String>) {
        io.execute {
            chats.forEach { chat ->
                store.clearUnread(chat)
                Notify.clear(app, chat)
                // В личных чатах собеседнику уходит отметка о прочтении последнего входящего.
                if (!isRoom(chat)) store.lastIncoming(chat)?.let { last ->
                    bg.execute { client?.displayed(chat, last.id) }
                }
            }
            changed(null)
        }
    }

    fun chatState(chat: String, composing: Boolean) {
        bg.execute {
            client?.chatState(chat, if (composing) ChatState.composing
                                    else ChatState.paused)
        }
    }

    // ---- привязки к данным сервера ----

    /** Когда контакт был в сети; null — нет сведений. */
    fun lastSeen(jid: String): Long? = client?.lastSeen(jid)

    fun isBot(jid: String): Boolean {
        val p = store.profile(jid)
        if (p != null) return p.isBot
        // Without a stored profile, the bot domain decides. An empty domain means nobody counts as
        // a bot.
        val domain = Session.bots
        return domain.isNotEmpty() && jid.endsWith("@$domain")
    }

    /** Имя для отображения: сохранённый ник, иначе локальная часть jid. */
    fun name(jid: String): String = store.profile(jid)?.nickname?.takeIf { it.isNotBlank() } ?: jid.substringBefore('@')

    // ---- профили: пачками, с кэшем ----

    // jid, ожидающие загрузки профиля пачкой.
    private val profileQueue = ConcurrentHashMap.newKeySet<String>()

    fun ensureProfile(jid: String) {
        if (jid.isEmpty() || isRoom(jid)) return
        // Профиль обновляется не чаще раза в сутки.
        if (store.profileAge(jid) < 86_400_000L) return
        // Only a newly queued jid schedules a fetch. The 300 ms delay lets several jids gather
        // into one request.
        if (!profileQueue.add(jid)) return
        io.schedule({ bg.execute { fetchProfiles() } }, 300, TimeUnit.MILLISECONDS)
    }

    /**
     * Concurrent fetches run one at a time, so a later one sees the queue already shrunk. They
     * lock the queue, not the Hub, so start() and stop() don't wait for the network.
     */
    private fun fetchProfiles(): Unit = synchronized(profileQueue) {
        // At most 100 jids go in one request.
        val batch = profileQueue.toList().take(100)
        if (batch.isEmpty()) return
        try {
            val qs = batch.joinToString("&") { "jid=" + Net.q(it) }
            val res = Net.get("/users/lookup?$qs").getJSONObject("users")
            res.keys().forEach { store.saveProfile(res.getJSONObject(it)) }
            // Jids are removed only after their profiles are saved, so a failed batch stays
            // queued.
            profileQueue.removeAll(batch.toSet())
            changed(null)
        } catch (e: Exception) {
            // При ошибке пачка остаётся в очереди до следующей попытки.
            Log.w(TAG, "lookup: ${e.message}")
        }
    }

    /** Сохраняет профиль, полученный извне, без запроса /users/lookup. */
    fun saveProfile(u: JSONObject) { store.saveProfile(u); changed(null) }
}
