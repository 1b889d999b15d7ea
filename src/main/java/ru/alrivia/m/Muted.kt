/*
 * Keeps per-chat mute deadlines as a JSON object under one SharedPreferences key, with an
 * in-memory copy that every read goes through. refresh and set replace the whole map with the
 * server's "mutes" object, one at a time, so an older answer never overwrites a newer one; clear
 * empties it. Server times are read as UTC into epoch ms, and a missing or unparsable time becomes
 * -1, meaning muted indefinitely.
 */
package ru.alrivia.m

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Локальный кэш “не беспокоить” по чатам. Значение — до когда заглушён (-1 = бессрочно).
 * Хранится в SharedPreferences.
 */
object Muted {
    private const val PREFS = "muted"
    /**
     * Null until the first read; store replaces it before writing prefs, so later reads see the
     * new state even before apply() has finished saving.
     */
    @Volatile private var cache: Map<String, Long>? = null

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun all(ctx: Context): Map<String, Long> {
        cache?.let { return it }
        val o = runCatching { JSONObject(prefs(ctx).getString("map", "{}")!!) }.getOrDefault(JSONObject())
        return o.keys().asSequence().associateWith { o.getLong(it) }.also { cache = it }
    }

    private fun store(ctx: Context, m: Map<String, Long>) {
        cache = m
        prefs(ctx).edit().putString("map", JSONObject(m).toString()).apply()
    }

    /** До какого ms заглушён чат (null — не заглушён); -1 — бессрочно. */
    fun until(ctx: Context, chat: String): Long? {
        val t = all(ctx)[chat] ?: return null
        // A stored -1 is returned as -1, while a past deadline returns null, so expired entries
        // count as unmuted without being removed.
        return if (t < 0 || t > System.currentTimeMillis()) t else null
    }

    fun isMuted(ctx: Context, chat: String) = until(ctx, chat) != null

    /**
     * Only the first 19 characters are parsed, so fractional seconds and any zone suffix are
     * dropped and the time is taken as UTC.
     */
    private fun parse(iso: String?): Long = if (iso.isNullOrEmpty() || iso == "null") -1L else runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso.take(19))!!.time
    }.getOrDefault(-1L)

    /** Сохранить состояние из ответа сервера (поле "mutes"). */
    private fun apply(ctx: Context, r: JSONObject) {
        val m = r.getJSONObject("mutes")
        store(ctx, m.keys().asSequence().associateWith { k -> parse(if (m.isNull(k)) null else m.getString(k)) })
    }

    /** Перечитать состояние с сервера. */
    @Synchronized
    fun refresh(ctx: Context) {
        apply(ctx, Net.get("/mutes"))
    }

    /** Заглушить чат на сервере на minutes минут и сохранить полученное состояние. */
    @Synchronized
    fun set(ctx: Context, chat: String, minutes: Int) {
        apply(ctx, Net.api("PUT", "/mutes", JSONObject().put("chat", chat).put("minutes", minutes)))
    }

    fun clear(ctx: Context) = store(ctx, emptyMap())
}
