package ru.alrivia.m.xmpp

/** Входящее событие из потока, копии (carbon) или архива. */
data class Incoming(
    val kind: Kind, val chat: String, val id: String?, val sid: String?, val author: String,
    val mine: Boolean, val body: String, val file: String?, val replyId: String?, val rich: String?,
    val fwd: String?, val ts: Long, val isRoom: Boolean, val ref: String?, val state: String?
) {
    enum class Kind { MESSAGE, EDIT, RETRACT, RECEIPT, DISPLAYED, CHATSTATE, ERROR, INVITE }
}

/** Страница архива: last — курсор (uid), complete — архив дочитан. */
data class Page(val items: List<Incoming>, val last: String?, val complete: Boolean)
