/*
 * UI tests for MainActivity's chat list, people search, pull-to-refresh and invite links, and for
 * NewGroupActivity. row finds a row among the RecyclerView children currently attached. opened
 * drains started activities until it finds a ChatActivity and returns its chat extra. ask waits
 * for an alert with the given message and presses a button. see announces a change to Hub first,
 * so the list is rebuilt before polling.
 */
package ru.alrivia.m

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.jivesoftware.smackx.chatstates.ChatState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.alrivia.m.xmpp.XmppClient

class MainScreenTest : AppTest() {
    /**
     * With no link, the intent carries no data.
     */
    private fun main(link: String? = null) = open(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
    private fun row(a: Activity, text: String, id: Int = R.id.title) = a.requireViewById<RecyclerView>(R.id.list).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.firstOrNull { it.requireViewById<TextView>(id).text == text } }
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun opened(): String? { var i: Intent? = null
        // Skips any activity that is not a ChatActivity. The chat intent is captured so its extra
        // can be returned.
        waitFor("чат открыт") { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == ChatActivity::class.java.name }?.also { i = it } != null }
        return i!!.getStringExtra("chat") }
    private fun ask(text: String, button: Int) {
        var d: AlertDialog? = null
        // Latest dialog only, and it must be showing with exactly this message.
        waitFor(text) { d = ShadowDialog.getLatestDialog() as? AlertDialog; d?.isShowing == true && d!!.findViewById<TextView>(android.R.id.message)?.text == text }
        d!!.getButton(button).performClick(); idle()
    }
    // the list is rebuilt with a delay after a change
    private fun see(what: String, cond: () -> Boolean) { Hub.changed(null); waitFor(what, cond = cond) }

    @Test fun chatList() {
        signIn()
        val a = main()
        waitFor("пустой список") { a.requireViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertTrue(a.requireViewById<View>(R.id.status).visibility == View.GONE)
        val ann = peer("Аня")
        // The group has two sections, each with its own room.
        val g = Portal.group(ann.token, "Клуб", me.getJSONObject("user").getInt("id"), sections = listOf("Общий", "Флуд"))
        Hub.refreshRooms()
        ann.client.send(XmppClient.Outgoing(myJid, "привет", XmppClient.newId(), null, null, null, null))
        waitFor("диалог") { row(a, "Аня") != null }
        val now = System.currentTimeMillis()
        for ((i, s) in listOf("старое", "новое").withIndex())
            Hub.store.insert(Msg(room(g, i), "m$i", null, ann.jid, false, s, null, null, null, null, now + i, Msg.SENT, false, false))
        // 50 unread in each section makes 100 for the group, which is shown as "99+".
        repeat(50) { Hub.store.addUnread(room(g, 0)); Hub.store.addUnread(room(g, 1)) }
        Muted.set(app, ann.jid, 60)
        // The group preview shows the newest message across both sections, prefixed by its
        // author's name.
        see("группа") { row(a, "Клуб")?.text(R.id.preview) == "Аня: новое" }
        // a change while a build runs: that build has read the store, its result still waits for the main thread
        a.onChanged(null); idle(160); Thread.sleep(300)
        Hub.store.insert(Msg(room(g, 0), "m2", null, ann.jid, false, "позже", null, null, null, null, now + 2, Msg.SENT, false, false))
        // This second change comes after the insert and must still produce a rebuild that shows
        // "позже".
        a.onChanged(null)
        waitFor("позже") { row(a, "Клуб")?.text(R.id.preview) == "Аня: позже" }
        val (dlg, grp) = listOf(row(a, "Аня")!!, row(a, "Клуб")!!)
        assertEquals("99+", grp.text(R.id.badge))
        // The group, whose latest message is newer, is listed above the dialog.
        a.requireViewById<RecyclerView>(R.id.list).let { assertEquals(listOf(grp, dlg), (0 until it.childCount).map(it::getChildAt)) }
        assertTrue(a.requireViewById<View>(R.id.empty).visibility == View.GONE)
        see("метки диалога") { row(a, "Аня")!!.let { it.text(R.id.preview) == "привет" && it.text(R.id.badge) == "1" && it.shown(R.id.muted) } }
        assertTrue(!grp.shown(R.id.muted))
        waitFor("в сети") { row(a, "Аня")!!.shown(R.id.online) }
        ann.client.chatState(myJid, ChatState.composing)
        waitFor("печатает") { row(a, "Аня")!!.text(R.id.preview) == "печатает…" }
        Hub.stop()
        waitFor("нет связи") { a.requireViewById<TextView>(R.id.status).let { it.visibility == View.VISIBLE && it.text == "Нет связи" } }
    }

    @Test fun peopleSearch() {
        signIn()
        val lev = peer("Лев")
        val a = main()
        val search = a.requireViewById<EditText>(R.id.search)
        for (q in listOf(lev.jid.substringBefore('@'), "л", lev.jid.substringBefore('@'))) {
            search.setText(q)
            // A one-letter query must show no match. Two or more letters must find Лев under a
            // header.
            if (q.length < 2) { idle(); assertNull(row(a, "Лев")) } else waitFor("найден") { row(a, "Лев")?.shown(R.id.header) == true }
        }
        assertEquals("Люди", row(a, "Лев")!!.text(R.id.header))
        val log = File(Portal.dir, "portal.log")
        // Counts the successful contact additions recorded in the stub's request log.
        fun adds() = log.readLines().count { "POST /contacts/add HTTP/1.1\" 200" in it }
        val before = adds()
        row(a, "Лев")!!.performClick()
        assertEquals(lev.jid, opened())
        waitFor("контакт добавлен") { adds() == before + 1 }
        // Opening a search result clears the search field.
        assertEquals("", search.text.toString())
    }

    @Test fun pullToRefresh() {
        signIn()
        val a = main()
        // Waits until the room list from sign-in is stored, so the group created next is certain
        // to be missing from it.
        waitFor("комнаты при входе") { Hub.store.meta("rooms") != null }
        Portal.group(peer("Ян").token, "Сад", me.getJSONObject("user").getInt("id"))
        // Without a refresh, the new group must not appear.
        idle(500); assertNull(row(a, "Сад"))
        val r = a.requireViewById<SwipeRefreshLayout>(R.id.refresh)
        val t = SystemClock.uptimeMillis()
        // A drag from y 10 to 400 is long enough to start refreshing.
        for ((act, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            r.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), act, 100f, y, 0))
        assertTrue(r.isRefreshing)
        // Robolectric draws no frames, so the spinner never ends its animation, which is what calls the listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(r) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("новая группа") { row(a, "Сад") != null && !r.isRefreshing }
    }

    @Test fun inviteLinks() {
        signIn()
        val ira = peer("Ира")
        val g = Portal.group(ira.token, "Хор")
        val link = Portal.call("POST", "/groups/${g.getInt("id")}/invites", JSONObject(), ira.token).getJSONObject("invite").getString("url")
        main(link)
        // Confirming a group link joins the group's first section and opens its room.
        ask("Вступить в группу «Хор» (раздел «Общий»)?", AlertDialog.BUTTON_POSITIVE)
        assertEquals(room(g), opened())
        assertEquals("Хор", Hub.rooms[room(g)]!!.group)
        main(link)
        // A second use of the same link must be rejected with a toast.
        waitFor("ссылка использована") { ShadowToast.getTextOfLatestToast() == "Ссылка больше не действует" }
        // A personal invite opens a chat with its owner once confirmed.
        main(Portal.call("POST", "/invites", null, ira.token).getJSONObject("invite").getString("url"))
        ask("Начать беседу с Ира?", AlertDialog.BUTTON_POSITIVE)
        assertEquals(ira.jid, opened())
    }

    @Test fun newGroup() {
        signIn()
        val olya = peer("Оля")
        val a = open(NewGroupActivity::class.java)
        a.requireViewById<EditText>(R.id.search).setText(olya.jid.substringBefore('@'))
        waitFor("найдена") { row(a, "Оля", R.id.name) != null }
        row(a, "Оля", R.id.name)!!.performClick()
        assertEquals("Участники: Оля", a.requireViewById<TextView>(R.id.picked).text)
        val title = a.requireViewById<EditText>(R.id.title)
        a.requireViewById<View>(R.id.create).performClick()
        // Creating with an empty title marks the title field with an error.
        assertEquals("Название", title.error)
        title.setText("Кружок")
        a.requireViewById<View>(R.id.create).performClick()
        val jid = opened()!!
        val info = Hub.rooms[jid]!!
        // The activity finishes after opening the new group's room.
        assertEquals("Кружок", info.group); assertTrue(a.isFinishing)
        // Two members: this user and Оля.
        assertEquals(2, Portal.call("GET", "/groups/${info.groupId}", token = olya.token).getJSONObject("group").getInt("members_count"))
    }
}
