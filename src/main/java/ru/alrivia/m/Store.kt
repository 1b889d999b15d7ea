package ru.alrivia.m

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/** Локальный кэш: сообщения, непрочитанное, meta, курсоры архива комнат, профили. */
class Store(ctx: Context) : SQLiteOpenHelper(ctx, "store.db", null, 1) {
    data class ChatRow(val jid: String, val lastMine: Boolean, val lastAuthor: String, val lastText: String,
                       val lastTs: Long, val unread: Int)
    data class Profile(val id: Int, val jid: String, val nickname: String, val avatar: JSONObject?, val isBot: Boolean)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE messages(chat TEXT NOT NULL, id TEXT NOT NULL, sid TEXT, author TEXT NOT NULL,
            mine INTEGER NOT NULL, body TEXT NOT NULL, file TEXT, reply_id TEXT, rich TEXT, fwd TEXT,
            ts INTEGER NOT NULL, status INTEGER NOT NULL, edited INTEGER NOT NULL DEFAULT 0,
            deleted INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0, local TEXT, PRIMARY KEY(chat, id))""")
        db.execSQL("CREATE INDEX messages_ts ON messages(chat, ts)")
        db.execSQL("CREATE INDEX messages_sid ON messages(chat, sid)")
        db.execSQL("CREATE TABLE chats(jid TEXT PRIMARY KEY, unread INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)")
        db.execSQL("CREATE TABLE rooms(room TEXT PRIMARY KEY, sid TEXT)")
        db.execSQL("""CREATE TABLE profiles(jid TEXT PRIMARY KEY, id INTEGER NOT NULL, nickname TEXT NOT NULL,
            avatar TEXT, is_bot INTEGER NOT NULL, saved_at INTEGER NOT NULL)""")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        for (t in listOf("messages", "chats", "meta", "rooms", "profiles")) db.execSQL("DROP TABLE IF EXISTS $t")
        onCreate(db)
    }

    private val db: SQLiteDatabase get() = writableDatabase

    private fun exec(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    private fun <T> rows(sql: String, vararg args: String, read: (Cursor) -> T): List<T> =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) read(c) else null }.toList() }

    private fun str(sql: String, vararg args: String): String? = rows(sql, *args) { it.getString(0) }.firstOrNull()

    private fun msg(c: Cursor) = Msg(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0,
        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getLong(10), c.getInt(11),
        c.getInt(12) != 0, c.getInt(13) != 0)

    private fun msgs(where: String, vararg args: String): List<Msg> =
        rows("SELECT $COLS FROM messages WHERE $where", *args, read = this::msg)

    // ---- meta ----

    fun meta(k: String): String? = str("SELECT v FROM meta WHERE k=?", k)

    fun setMeta(k: String, v: String?) {
        if (v == null) exec("DELETE FROM meta WHERE k=?", k) else exec("INSERT OR REPLACE INTO meta(k, v) VALUES(?, ?)", k, v)
    }

    fun roomSid(room: String): String? = str("SELECT sid FROM rooms WHERE room=?", room)

    fun setRoomSid(room: String, sid: String) = exec("INSERT OR REPLACE INTO rooms(room, sid) VALUES(?, ?)", room, sid)

    // ---- сообщения ----

    /** Новейшие limit сообщений этих чатов, по возрастанию времени; скрытые не входят. */
    fun page(chats: List<String>, limit: Int): List<Msg> {
        if (chats.isEmpty()) return emptyList()
        val inList = chats.joinToString(",") { "?" }
        return rows("SELECT * FROM (SELECT $COLS, rowid AS r FROM messages WHERE hidden=0 AND chat IN ($inList) " +
            "ORDER BY ts DESC, rowid DESC LIMIT ?) ORDER BY ts, r", *chats.toTypedArray(), limit.toString(), read = this::msg)
    }

    /** true — сообщение новое; дубль (тот же id или sid в чате) лишь получает недостающий sid. */
    @Synchronized
    fun insert(m: Msg): Boolean {
        val same = if (m.sid == null) str("SELECT id FROM messages WHERE chat=? AND id=?", m.chat, m.id)
            else str("SELECT id FROM messages WHERE chat=? AND (id=? OR sid=?)", m.chat, m.id, m.sid)
        if (same != null) {
            if (m.sid != null) exec("UPDATE messages SET sid=? WHERE chat=? AND id=? AND sid IS NULL", m.sid, m.chat, same)
            return false
        }
        exec("INSERT INTO messages($COLS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", m.chat, m.id, m.sid, m.author,
            if (m.mine) 1 else 0, m.body, m.file, m.replyId, m.rich, m.fwd, m.ts, m.status,
            if (m.edited) 1 else 0, if (m.deleted) 1 else 0)
        return true
    }

    fun get(chat: String, id: String): Msg? = msgs("$KEY LIMIT 1", chat, id, id).firstOrNull()

    fun oldest(chat: String): Msg? = msgs("chat=? ORDER BY ts, rowid LIMIT 1", chat).firstOrNull()

    fun lastIncoming(chat: String): Msg? = msgs("chat=? AND mine=0 ORDER BY ts DESC, rowid DESC LIMIT 1", chat).firstOrNull()

    fun pending(): List<Msg> = msgs("mine=1 AND status=? ORDER BY ts, rowid", Msg.PENDING.toString())

    fun edit(chat: String, id: String, author: String, body: String) =
        exec("UPDATE messages SET body=?, edited=1 WHERE $KEY AND author=?", body, chat, id, id, author)

    fun retract(chat: String, id: String, author: String) =
        exec("UPDATE messages SET deleted=1, body='', rich=NULL, file=NULL WHERE $KEY AND author=?", chat, id, id, author)

    /** null chat — в любом чате. Положительный статус не понижает уже достигнутый. */
    fun setStatus(chat: String?, id: String, status: Int) {
        val where = if (chat == null) "(id=? OR sid=?)" else KEY
        val args = if (chat == null) arrayOf<Any?>(id, id) else arrayOf<Any?>(chat, id, id)
        exec("UPDATE messages SET status=? WHERE $where AND NOT (? > 0 AND status > ?)", status, *args, status, status)
    }

    /** Свои сообщения до этого включительно (по времени) — прочитаны. */
    fun markReadUpTo(chat: String, id: String) = exec(
        "UPDATE messages SET status=${Msg.READ} WHERE chat=? AND mine=1 AND status>=0 AND " +
            "ts <= (SELECT ts FROM messages WHERE $KEY LIMIT 1)", chat, chat, id, id)

    fun hide(chat: String, id: String) = exec("UPDATE messages SET hidden=1 WHERE $KEY", chat, id, id)

    fun setLocal(chat: String, id: String, uri: String) = exec("UPDATE messages SET local=? WHERE $KEY", uri, chat, id, id)

    fun localPath(chat: String, id: String): String? = str("SELECT local FROM messages WHERE $KEY", chat, id, id)

    fun setFile(chat: String, id: String, url: String, status: Int) =
        exec("UPDATE messages SET file=?, status=? WHERE $KEY", url, status, chat, id, id)

    // ---- список чатов ----

    fun addUnread(chat: String) {
        exec("INSERT OR IGNORE INTO chats(jid, unread) VALUES(?, 0)", chat)
        exec("UPDATE chats SET unread=unread+1 WHERE jid=?", chat)
    }

    fun clearUnread(chat: String) = exec("UPDATE chats SET unread=0 WHERE jid=?", chat)

    /** Чаты с видимыми сообщениями, новые сверху, с последним сообщением и непрочитанным. */
    fun chats(): List<ChatRow> = rows(
        "SELECT m.chat, m.mine, m.author, m.body, m.file, m.deleted, m.ts, COALESCE(c.unread, 0) " +
            "FROM (SELECT DISTINCT chat FROM messages WHERE hidden=0) d JOIN messages m ON m.rowid = " +
            "(SELECT rowid FROM messages WHERE chat=d.chat AND hidden=0 ORDER BY ts DESC, rowid DESC LIMIT 1) " +
            "LEFT JOIN chats c ON c.jid=d.chat ORDER BY m.ts DESC") {
        val body = it.getString(3); val file = it.getString(4)
        val text = when {
            it.getInt(5) != 0 -> "Сообщение удалено"
            file != null && (body.isBlank() || body == file) -> FileKind.label(file)
            else -> body
        }
        ChatRow(it.getString(0), it.getInt(1) != 0, it.getString(2), text, it.getLong(6), it.getInt(7))
    }

    // ---- профили ----

    fun profile(jid: String): Profile? = rows("SELECT id, jid, nickname, avatar, is_bot FROM profiles WHERE jid=?", jid) {
        Profile(it.getInt(0), it.getString(1), it.getString(2),
            it.getString(3)?.let { a -> runCatching { JSONObject(a) }.getOrNull() }, it.getInt(4) != 0)
    }.firstOrNull()

    fun profileAge(jid: String): Long =
        str("SELECT saved_at FROM profiles WHERE jid=?", jid)?.let { System.currentTimeMillis() - it.toLong() } ?: Long.MAX_VALUE

    /** Профиль из JSON пользователя; поля, которых в JSON нет, остаются прежними. */
    @Synchronized
    fun saveProfile(u: JSONObject) {
        val jid = u.optString("jid").lowercase()
        if (jid.isEmpty()) return
        val old = profile(jid)
        val full = u.has("id")
        exec("INSERT OR REPLACE INTO profiles(jid, id, nickname, avatar, is_bot, saved_at) VALUES(?,?,?,?,?,?)", jid,
            if (full) u.optInt("id") else old?.id ?: 0,
            if (u.has("nickname")) u.optString("nickname") else old?.nickname ?: "",
            if (u.has("avatar")) u.optJSONObject("avatar")?.toString() else old?.avatar?.toString(),
            if (u.has("is_bot")) (if (u.optBoolean("is_bot")) 1 else 0) else (if (old?.isBot == true) 1 else 0),
            // Неполный профиль (например, участник группы) не считается свежим.
            if (full) System.currentTimeMillis() else str("SELECT saved_at FROM profiles WHERE jid=?", jid)?.toLong() ?: 0L)
    }

    fun wipe() {
        for (t in listOf("messages", "chats", "meta", "rooms", "profiles")) exec("DELETE FROM $t")
    }

    companion object {
        private const val COLS = "chat, id, sid, author, mine, body, file, reply_id, rich, fwd, ts, status, edited, deleted"
        private const val KEY = "chat=? AND (id=? OR sid=?)"
    }
}
