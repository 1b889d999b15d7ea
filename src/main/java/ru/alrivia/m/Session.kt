package ru.alrivia.m

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import ru.alrivia.m.xmpp.XmppClient

/** Сессия входа: токен портала, устройство, пользователь и XMPP-аккаунт. */
object Session {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    val loggedIn: Boolean get() = prefs.getString("password", null) != null
    val jid: String get() = prefs.getString("jid", null) ?: ""
    val nickname: String get() = user.optString("nickname")
    val token: String? get() = prefs.getString("token", null)?.takeIf { it.isNotEmpty() }
    val deviceId: Int get() = prefs.getInt("device_id", 0)
    val bots: String get() = prefs.getString("bots", null) ?: ""

    var user: JSONObject
        get() = runCatching { JSONObject(prefs.getString("user", null) ?: "{}") }.getOrElse { JSONObject() }
        set(v) { prefs.edit().putString("user", v.toString()).apply() }

    var portal: String
        get() = prefs.getString("portal", null) ?: BuildConfig.PORTAL_URL
        set(v) { prefs.edit().putString("portal", v).apply() }

    var insecure: Boolean
        get() = prefs.getBoolean("insecure", false)
        set(v) { prefs.edit().putBoolean("insecure", v).apply() }

    fun account(): XmppClient.Account? {
        val password = prefs.getString("password", null) ?: return null
        return XmppClient.Account(jid, password, prefs.getString("host", null) ?: "",
            prefs.getInt("port", 5222), prefs.getString("muc", null) ?: "")
    }

    /** Сохраняет ответ /auth/code/confirm. */
    fun save(res: JSONObject) {
        val x = res.getJSONObject("xmpp")
        prefs.edit()
            .putString("token", res.optString("token"))
            .putInt("device_id", res.optJSONObject("device")?.optInt("id") ?: 0)
            .putString("user", (res.optJSONObject("user") ?: JSONObject()).toString())
            .putString("jid", x.getString("jid").lowercase())
            .putString("password", x.getString("password"))
            .putString("host", x.optString("host"))
            .putInt("port", x.optInt("port", 5222))
            .putString("muc", x.optString("muc"))
            .putString("bots", x.optString("bots"))
            .apply()
    }

    /** Выход: аккаунт забывается, выбранный сервер остаётся. */
    fun clear() {
        val e = prefs.edit()
        prefs.all.keys.filter { it != "portal" && it != "insecure" }.forEach { e.remove(it) }
        e.apply()
    }
}
