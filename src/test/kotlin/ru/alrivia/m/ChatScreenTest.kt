/*
 * Drives the chat screen end to end under Robolectric. Each test signs in, creates a peer with its
 * own XMPP client and opens ChatActivity on either a one-to-one chat or a group room. It then acts
 * through the screen's views and dialogs, and polls with waitFor until the local store, the bound
 * rows and the peer's received stanzas all show the result. The helpers build on each other: say
 * makes a peer send a message and returns its id, find waits for that message's row to be bound,
 * and hold and menu open a list dialog in which pick clicks an item by its label. The fields a and
 * b are set by start, or directly in a test, and must be set before any helper that reads them.
 */
package ru.alrivia.m

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ru.alrivia.m.xmpp.Incoming.Kind
import ru.alrivia.m.xmpp.XmppClient

class ChatScreenTest : AppTest() {
    private lateinit var a: ChatActivity
    private lateinit var b: Peer

    /**
     * Signs in, creates the peer Боб and opens either his direct chat or a new group room that
     * includes him. For a direct chat it also waits until the header shows his name, so later
     * header assertions start from a resolved title.
     */
    private fun start(group: Boolean = false) {
        signIn(); b = peer("Боб")
        a = chat(if (group) group(true) else b.jid)
        if (!group) waitFor("шапка") { a.binding.title.text.toString() == "Боб" }
    }

    /**
     * Creates the group "Клуб" through Portal, using the signed-in account's token, with b as a
     * member and the given section names. With join set, Hub.refreshRooms runs first so the room
     * is known locally before its jid is returned.
     */
    private fun group(join: Boolean, vararg sections: String): String {
        val g = Portal.group(me.getString("token"), "Клуб", b.id, sections = sections.toList())
        if (join) Hub.refreshRooms()
        return room(g)
    }

    /**
     * The id is generated before the send and returned, so a test can later look up the stored
     * message and its row by the same id. The default recipient is the signed-in user, and file
     * attaches a URL instead of text.
     */
    private fun say(p: Peer, text: String, to: String = myJid, file: String? = null) =
        XmppClient.newId().also { p.client.send(XmppClient.Outgoing(to, text, it, null, null, file, null)) }

    private fun stored(id: String) = Hub.store.get(a.chat, id)
    /**
     * Returns the bubble view only while the RecyclerView has a holder bound at the message's
     * position, so a null result also means the row is not laid out or not yet loaded.
     */
    private fun row(id: String) = (a.binding.list.findViewHolderForAdapterPosition(a.adapter.positionOf(id)) as? MessageAdapter.H)?.v
    /**
     * Scans up to 500 stored messages of the current chat for the last one whose body matches
     * exactly. It finishes only once that message's row is bound, then returns the id.
     */
    private fun find(body: String): String {
        var id: String? = null
        waitFor(body) { id = Hub.store.page(listOf(a.chat), 500).lastOrNull { it.body == body }?.id; id?.let(::row) != null }
        return id!!
    }

    /**
     * Sends a synthetic event at (0,0) to the send button. That button handles both sending text
     * and hold-to-record voice, so type fires ACTION_UP only, after filling the input.
     */
    private fun touch(action: Int) = a.binding.send.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    private fun type(text: String) { a.binding.input.setText(text); touch(MotionEvent.ACTION_UP) }
    private fun dlg() = ShadowDialog.getLatestDialog() as? AlertDialog
    /**
     * Polls until the latest AlertDialog is showing and one of its list items ends with the label.
     * Matching on the suffix lets items that carry leading text still be found.
     */
    private fun await(label: String) =
        waitFor(label) { dlg()?.takeIf { it.isShowing }?.listView?.adapter?.let { l -> (0 until l.count).any { "${l.getItem(it)}".endsWith(label) } } == true }
    private fun pick(label: String) {
        await(label)
        val lv = dlg()!!.listView
        val i = (0 until lv.adapter.count).first { "${lv.adapter.getItem(it)}".endsWith(label) }
        // Clicks item i with a freshly built view for that position, as the ListView would on a
        // real tap.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
    }
    private fun menu(label: String) { a.binding.menu.performClick(); pick(label) }
    private fun hold(id: String, label: String) { row(id)!!.bubble.performLongClick(); pick(label) }
    private fun toasted(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Polls the application shadow for the next started activity and returns its intent. Reading
     * it removes it from the queue, so each call sees a newer start.
     */
    private fun started(): Intent { var i: Intent? = null; waitFor("экран") { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }
    /**
     * Searches the view tree depth first and returns the first EditText, used to reach the input
     * inside a dialog's custom view.
     */
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /**
     * A message is exchanged in each direction before the subtitle is expected to say the peer is
     * online. A composing state then shows typing, and after the peer disconnects the subtitle
     * switches to last seen.
     */
    @Test fun headerShowsPeerPresenceTypingAndLastSeen() {
        start()
        say(b, "привет"); Hub.send(a.chat, "привет")
        waitFor("в сети") { a.binding.subtitle.text.toString() == "в сети" }
        b.client.chatState(myJid, ChatState.composing)
        waitFor("печатает") { a.binding.subtitle.text.toString() == "печатает…" }
        b.client.chatState(myJid, ChatState.paused); b.client.disconnect()
        waitFor("был в сети") { a.binding.subtitle.text.startsWith("был(а) в сети") }
    }

    /**
     * Section chips switch the screen between the rooms of one group. Moving to the second section
     * clears the input, and returning to the first restores the draft typed there. setRooms puts
     * the peer in the room, which is why the subtitle counts 2 members.
     */
    @Test fun groupSectionChipsKeepDraft() {
        signIn(); b = peer("Боб")
        a = chat(group(true, "Общий", "Флуд"))
        val r = a.chat
        b.client.setRooms(listOf(r))
        waitFor("участники") { a.binding.title.text.toString() == "Клуб" && a.binding.subtitle.text.toString() == "Общий · 2 участн." }
        b.client.chatState(r, ChatState.composing)
        waitFor("печатает") { a.binding.subtitle.text.endsWith(" печатает…") }
        assertEquals(View.VISIBLE, a.binding.sectionsBox.visibility)
        a.binding.input.setText("черновик")
        a.binding.sections.getChildAt(1).performClick()
        assertEquals(Hub.groupRooms(Hub.rooms[r]!!.groupId)[1].jid, a.chat); assertEquals("", a.binding.input.text.toString())
        a.binding.sections.getChildAt(0).performClick()
        assertEquals(r, a.chat); assertEquals("черновик", a.binding.input.text.toString())
    }

    @Test fun sendText() {
        start()
        // Whitespace-only input must store nothing; idle lets any queued work finish before the
        // store is checked.
        type("   ")
        idle(); assertTrue(Hub.store.page(listOf(a.chat), 9).isEmpty())
        type("Привет")
        // After real text is sent, the peer receives it, the input is cleared and the row's meta
        // ends with a single check mark.
        waitFor("доставка") { b.last(Kind.MESSAGE)?.body == "Привет" }
        assertEquals("", a.binding.input.text.toString())
        val id = find("Привет")
        waitFor("галочка") { row(id)!!.meta.text.endsWith("✓") }
    }

    @Test fun replyAndJumpToQuote() {
        start()
        val q = say(b, "вопрос")
        hold(find("вопрос"), "Ответить")
        assertEquals(View.VISIBLE, a.binding.replyBar.visibility)
        type("ответ")
        // The reply must carry the id of the quoted message. Clicking the quote then highlights
        // the original bubble by setting its alpha to 0.55.
        waitFor("ответ") { b.last(Kind.MESSAGE)?.replyId == q }
        val r = row(find("ответ"))!!
        assertEquals("вопрос", r.quoteText.text.toString())
        r.quote.performClick()
        waitFor("подсветка") { row(q)?.bubble?.alpha == 0.55f }
    }

    @Test fun editOwnMessage() {
        start()
        type("черновик")
        val id = find("черновик")
        // Choosing edit loads the old text into the input. Sending again emits an EDIT stanza
        // referring to the original id, and the stored body and the row's "изм." marker both
        // follow.
        hold(id, "Изменить")
        assertEquals("черновик", a.binding.input.text.toString())
        type("чистовик")
        waitFor("правка") { b.last(Kind.EDIT)?.let { it.ref == id && it.body == "чистовик" } == true }
        waitFor("изм.") { row(id)!!.meta.text.startsWith("изм.") && stored(id)!!.body == "чистовик" }
    }

    @Test fun deleteForEveryoneThenHide() {
        start()
        type("лишнее")
        val id = find("лишнее")
        // Waits for the check mark so the retraction targets a message the peer has actually
        // received.
        waitFor("отправлено") { row(id)?.meta?.text?.endsWith("✓") == true }
        hold(id, "Удалить у всех")
        // Delete for everyone asks for confirmation, and the positive button sends the RETRACT.
        dlg()!!.getButton(BUTTON_POSITIVE).performClick()
        waitFor("отзыв") { b.last(Kind.RETRACT)?.ref == id }
        waitFor("удалено") { row(id)?.body?.text?.toString() == "Сообщение удалено" }
        // Hiding a retracted message takes it out of the adapter, so positionOf turns negative.
        hold(id, "Скрыть у себя")
        waitFor("скрыто") { a.adapter.positionOf(id) < 0 }
    }

    @Test fun retryFailedUpload() {
        start()
        // A received file message gives the list a bound row with a file view, which is later
        // rebound to the failed upload.
        val song = say(b, "", file = "http://127.0.0.1:1/f/song.mp3")
        waitFor("песня") { row(song) != null }
        val f = File(app.cacheDir, "note.txt").apply { writeText("note") }
        // With the hub stopped the upload cannot go out, so its row ends with "не отправлено".
        Hub.stop()
        val id = Hub.sendFile(a.chat, Uri.fromFile(f))
        waitFor("ошибка") { row(id)?.meta?.text?.endsWith("не отправлено") == true }
        // the song's row, reused for the failed file: a long press offers that file's actions
        val h = a.binding.list.findViewHolderForAdapterPosition(a.adapter.positionOf(song)) as MessageAdapter.H
        a.adapter.onBindViewHolder(h, a.adapter.positionOf(id))
        h.v.file.performLongClick(); await("Повторить отправку")
        // Once the client is back online, retrying from the bubble's menu delivers the file to the
        // peer under its own name.
        Hub.start(); waitFor("online") { Hub.status == XmppClient.Status.ONLINE }
        row(id)!!.bubble.performClick(); pick("Повторить отправку")
        waitFor("файл у Боба") { b.last(Kind.MESSAGE)?.file?.endsWith("/note.txt") == true }
    }

    @Test fun copyText() {
        start()
        say(b, "копия")
        hold(find("копия"), "Копировать")
        // Copy puts the exact body on the clipboard as the first clip item and confirms with a
        // toast.
        assertEquals("копия", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
    }

    @Test fun forwardToAnotherChat() {
        start()
        val c = peer("Вера")
        say(c, "я тут")
        // Вера must be known by name before she can appear as a target in the forward picker.
        waitFor("Вера") { Hub.name(c.jid) == "Вера" }
        say(b, "новость"); hold(find("новость"), "Переслать")
        pick("Вера")
        // The forwarded copy reaches Вера with the same body, and fwd names the original author.
        waitFor("переслано") { c.last(Kind.MESSAGE)?.let { it.body == "новость" && it.fwd == "Боб" } == true }
        assertEquals("Переслано", ShadowToast.getTextOfLatestToast())
    }

    @Test fun attachFileShowsProgress() {
        start()
        val uri = Uri.parse("content://docs/42")
        // Serves 300,000 zero bytes and sleeps 100 ms after every read, which keeps the upload
        // slow enough for a percentage to appear in the row's meta.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            object : ByteArrayInputStream(ByteArray(300_000)) {
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { Thread.sleep(100) }
            }
        }
        a.binding.attach.performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Answers the attach button's GET_CONTENT request with the registered uri, as a file
        // picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("прогресс") { Hub.store.page(listOf(a.chat), 9).any { row(it.id)?.meta?.text?.endsWith("%") == true } }
        // The peer receives a file message whose body is the file URL itself.
        waitFor("файл у Боба") { b.last(Kind.MESSAGE)?.let { it.file != null && it.body == it.file } == true }
    }

    @Test fun recordSendAndPlayVoice() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A quick tap without holding shows a hint toast instead of recording.
        touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
        assertEquals("Удерживайте 🎤, пока говорите", ShadowToast.getTextOfLatestToast())
        val t = System.currentTimeMillis()
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, a.binding.recording.visibility)
        // the shadow recorder writes nothing: give the file it was told to write some bytes
        (t..System.currentTimeMillis()).forEach { File(a.cacheDir, "voice/voice-$it.m4a").writeBytes(ByteArray(4000)) }
        // Holds the button for more than 1200 ms before releasing it, so the recording is sent.
        waitFor("секунда") { System.currentTimeMillis() - t > 1200 }
        touch(MotionEvent.ACTION_UP)
        waitFor("голосовое у Боба") { b.last(Kind.MESSAGE)?.file?.substringAfterLast('/')?.startsWith("voice-") == true }
        // Exactly one message must exist in the chat: the voice note, with no extra row left by
        // the first tap.
        val m = Hub.store.page(listOf(a.chat), 9).single()
        waitFor("строка") { row(m.id)?.file?.text?.toString() == "▶ Голосовое сообщение" }
        row(m.id)!!.file.performClick()   // the player knows no such media yet
        toasted("Не удалось воспроизвести")
        waitFor("снова ▶") { a.playingId == null && row(m.id)?.file?.text?.startsWith("▶") == true }
        // The media info gives a 500 ms duration and no preparation delay, so playback shows ⏸ and
        // then returns to ▶ when it ends.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        row(m.id)!!.file.performClick()
        waitFor("играет") { row(m.id)?.file?.text?.startsWith("⏸") == true }
        waitFor("доиграло") { a.playingId == null && row(m.id)?.file?.text?.startsWith("▶") == true }
    }

    @Test fun openImageAndDocument() {
        start()
        val img = "http://127.0.0.1:1/f/cat.png"
        val pic = say(b, "", file = img)
        // The peer uploads a 5-byte PDF, so the document link points at real stored content.
        val url = b.client.upload("report.pdf", 5, "application/pdf", { "%PDF-".byteInputStream() }) {}
        val doc = say(b, "", file = url)
        waitFor("файлы") { row(pic) != null && row(doc) != null }
        row(pic)!!.media.performClick()
        started().let {
            assertEquals(MediaViewerActivity::class.java.name, it.component!!.className)
            // The image opens MediaViewerActivity, with url, kind and name extras taken from the
            // message's URL.
            assertEquals(listOf(img, "image", "cat.png"), listOf("url", "kind", "name").map(it::getStringExtra))
        }
        row(doc)!!.file.performClick()
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The document is opened through an ACTION_VIEW intent on a FileProvider content uri
            // with the PDF mime type, not by its remote URL.
            assertEquals("content://ru.alrivia.m.fileprovider", "${it.data!!.scheme}://${it.data!!.authority}")
            assertEquals("application/pdf", it.type)
        }
    }

    @Test fun linkPreview() {
        // Records every requested path. "/full" answers with Open Graph tags, including an image
        // at a relative path; any other path gets only a title tag.
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex ->
            asked += ex.requestURI.path
            val head = if (ex.requestURI.path == "/full") """<meta property="og:title" content="Полная"><meta property="og:site_name" content="Сайт">
                <meta property="og:description" content="Описание"><meta property="og:image" content="/p.png">""" else "<title>Новости дня</title>"
            val page = "<html><head>$head</head></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) }
        }
        srv.start()
        try {
            start()
            val bare = say(b, "см. http://127.0.0.1:${srv.address.port}/n")
            // A page with only a title still shows a preview. The site falls back to the host, and
            // the description and image stay hidden.
            waitFor("превью") { row(bare)?.let { it.og.visibility == View.VISIBLE && it.ogTitle.text.toString() == "Новости дня" } == true }
            row(bare)!!.let {
                assertEquals("127.0.0.1", it.ogSite.text.toString())
                assertEquals(listOf(View.GONE, View.GONE), listOf(it.ogDesc.visibility, it.ogImage.visibility))
            }
            val full = say(b, "и http://127.0.0.1:${srv.address.port}/full")
            // A request for /p.png shows that the relative og:image was resolved against the page
            // URL and then fetched.
            waitFor("картинка") { "/p.png" in asked }
            row(full)!!.let {
                assertEquals(listOf("Сайт", "Полная", "Описание"), listOf(it.ogSite, it.ogTitle, it.ogDesc).map { v -> v.text.toString() })
                assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(it.ogDesc.visibility, it.ogImage.visibility))
            }
            // The portal log must contain no request path built from a null value.
            assertFalse(File(Portal.dir, "portal.log").readText().contains("/null"))
        } finally { srv.stop(0) }
    }

    @Test fun membersInviteAndUserCard() {
        start(group = true)
        menu("Участники"); await("Боб")
        // The positive button of the members dialog shares an invite link through a chooser; the
        // code after "/i/" must be valid on the portal.
        dlg()!!.getButton(BUTTON_POSITIVE).performClick()
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val code = text.substringAfter("/i/")
        assertTrue(Portal.call("GET", "/invites/$code").getJSONObject("invite").getBoolean("valid"))
        val log = File(Portal.dir, "portal.log")
        // Counts successful contact-add requests in the portal log, so the test can check that
        // opening a member's chat adds a new one.
        val adds = { log.readLines().count { "POST /contacts/add" in it && "\" 200 " in it } }
        val before = adds()
        menu("Участники"); pick("Боб")
        // Picking a member opens a card listing the groups shared with them. Its positive button
        // opens the direct chat with that member.
        waitFor("карточка") { dlg()?.findViewById<TextView>(android.R.id.message)?.text?.contains("Общие группы: Клуб") == true }
        dlg()!!.getButton(BUTTON_POSITIVE).performClick()
        assertEquals(b.jid, started().getStringExtra("chat"))
        waitFor("контакт") { adds() > before }
    }

    @Test fun muteForAnHourAndUnmute() {
        start()
        menu("Без звука на час")
        // Muting for an hour and unmuting each confirm with a toast, and the stored mute state
        // changes with them.
        toasted("Без звука"); assertTrue(Muted.isMuted(app, a.chat))
        menu("Включить уведомления")
        toasted("Уведомления включены"); assertFalse(Muted.isMuted(app, a.chat))
    }

    @Test fun searchInConversation() {
        start()
        val id = say(b, "Яблоко"); say(b, "груша"); find("груша")
        fun search(q: String) {
            menu("Поиск в беседе")
            edit(dlg()!!.window!!.decorView)!!.setText(q)
            dlg()!!.getButton(BUTTON_POSITIVE).performClick(); idle()
        }
        // A blank query closes the dialog silently, with no toast. A query with no match shows
        // "Ничего не найдено".
        search("  ")
        assertFalse(dlg()!!.isShowing); assertNull(ShadowToast.getTextOfLatestToast())
        search("киви"); toasted("Ничего не найдено")
        // A partial, lower-case query still finds "Яблоко", and picking the result highlights that
        // bubble.
        search("ябл"); pick("Яблоко")
        waitFor("подсветка") { row(id)?.bubble?.alpha == 0.55f }
    }

    @Test fun olderHistoryWhileScrollingUp() {
        // Uses a second device of the same account as the one signed in later, so the app must
        // fetch all 150 messages from the archive.
        val mine = Portal.signUp("Я"); b = peer("Боб")
        // the earlier device gets the burst live, so all of it is archived (stamps of whole seconds);
        // it sends no receipts, which would otherwise fill whole archive pages after such a burst
        val before = peer(mine)
        DeliveryReceiptManager.getInstanceFor(before.smack).autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.disabled
        val ids = (1..150).map { say(b, "история $it", before.jid) }
        waitFor("архив") { before.got.count { it.kind == Kind.MESSAGE } == ids.size }
        before.client.disconnect()
        signIn(res = mine)
        a = chat(b.jid)
        // Scrolls up 3000 px on every poll, so older pages load until the adapter holds all 150
        // messages.
        waitFor("вся история") { a.binding.list.scrollBy(0, -3000); a.adapter.itemCount == ids.size }
        // Every message must sit at the position matching its send order, with no gaps, duplicates
        // or reordering across pages.
        assertEquals(ids.indices.toList(), ids.map(a.adapter::positionOf))
    }
}
