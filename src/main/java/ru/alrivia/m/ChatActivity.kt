/*
 * Drives one conversation screen, for either a private dialog or a group section, on top of the
 * shared Hub state. open() fixes the lowercase chat id and the room, then loads the draft, the
 * header, the section chips and the message list. Hub listener callbacks, registered between
 * onStart and onStop, refresh those same views. Pagination grows the limit window and falls back
 * to the archive. Input runs in two modes: text sending and editing, or hold-to-record voice.
 * Message actions, forwarding, user and group cards, muting and search are built from lists of
 * label/action pairs shown in AlertDialogs.
 */
package ru.alrivia.m

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import ru.alrivia.m.databinding.ActivityChatBinding
import ru.alrivia.m.xmpp.XmppClient

/**
 * Registers itself as a Hub.Listener only while started, so callbacks never arrive between onStop
 * and the next onStart.
 */
class ChatActivity : AppCompatActivity(), Hub.Listener {

    /**
     * Internal so that helpers outside this class can reach the views and the adapter.
     */
    internal lateinit var binding: ActivityChatBinding
    internal lateinit var adapter: MessageAdapter

    /**
     * Always lowercase, because open() lowercases it. Other code compares it against jids and
     * Session.jid.
     */
    lateinit var chat: String
        private set

    /**
     * Null for private dialogs. isGroup is also true for a room jid that Hub.rooms does not know
     * yet, so a group chat can still have a null room until onRooms fills it.
     */
    private var room: RoomInfo? = null
    val isGroup: Boolean get() = room != null || Hub.isRoom(chat)

    /**
     * replyTo and editing exclude each other: startReply clears editing, and startEdit clears
     * replyTo.
     */
    private var replyTo: Msg? = null
    private var editing: Msg? = null

    private var reloadJob: Job? = null
    private var reloadAgain = false
    private var seenJob: Job? = null
    private var pausedJob: Job? = null
    /**
     * Time in ms of the last "composing" state sent. Zero lets the next keystroke send one at
     * once.
     */
    private var lastComposing = 0L
    private var restoringDraft = false

    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    private var voiceStart = 0L
    private var voiceTimer: Job? = null
    private var player: MediaPlayer? = null
    var playingId: String? = null
        private set

    /**
     * Size of the window that the message load reads. open() resets it to 80, and older() raises
     * it.
     */
    internal var limit = 80
    private var archiveDone = false

    /**
     * Every picked file is sent with the same replyTo id, and the reply bar is cleared once after
     * the loop. An empty pick therefore only clears the reply.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        for (uri in uris) Hub.sendFile(chat, uri, replyId = replyTo?.id)
        clearReply()
    }

    /**
     * The result only shows a hint. Recording is not started, so the user has to press and hold
     * the mic again.
     */
    private val micPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (!ok) toast("Нужен доступ к микрофону") else toast("Удерживайте 🎤, чтобы записать")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves before inflating, which means binding, adapter and chat can stay uninitialized.
        // The later lifecycle methods check for this.
        if (!Session.loggedIn) { finish(); return }
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = MessageAdapter(this)
        // stackFromEnd anchors a short list at the bottom, as a chat is read from its newest
        // message.
        binding.list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.list.adapter = adapter
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Loads older messages when one of the first four rows is visible while scrolling
                // upward (dy < 0). The loadingOlder flag in older() absorbs the repeated calls
                // during a fling.
                if (lm.findFirstVisibleItemPosition() <= 3 && dy < 0) older()
                // Shows the jump-down button once the user is more than three rows from the end.
                // With 100 items and row 95 last visible, 95 < 97, so the button appears.
                binding.down.visibility =
                    if (lm.findLastVisibleItemPosition() < adapter.itemCount - 3) View.VISIBLE else View.GONE
            }
        })
        binding.down.setOnClickListener { binding.list.scrollToPosition(adapter.itemCount - 1) }

        binding.back.setOnClickListener { finish() }
        binding.head.setOnClickListener { if (isGroup) groupInfo() else userCard(chat) }
        binding.menu.setOnClickListener { menu() }
        binding.replyClose.setOnClickListener { clearReply() }
        binding.attach.setOnClickListener { pickFiles.launch("*/*") }

        binding.input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = onTypingText(s.toString())
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // All views and listeners are wired before open(), because open() writes to binding.input
        // and the header right away.
        setupSend()

        val c = intent.getStringExtra("chat")
        if (c == null) { finish(); return }
        open(c)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val c = intent.getStringExtra("chat") ?: return
        // Reopens only for a different chat, so re-delivering the same chat keeps the scroll
        // position and input. The chat being left keeps its draft.
        if (c != chat) { saveDraft(); open(c) }
    }

    // ------ контекст чата --------------------------------------------------

    private fun open(c: String) {
        // Resets the per-chat state (limit, archiveDone, reply/edit) before anything loads, so the
        // previous chat's pagination does not leak in.
        chat = c.lowercase()
        room = Hub.rooms[chat]
        limit = 80; archiveDone = false
        clearReply()
        // Restoring the draft is not typing, so no composing state goes out for it.
        restoringDraft = true
        binding.input.setText(Hub.store.meta("draft:" + chat) ?: "")
        restoringDraft = false
        // Marks only this chat as active. onStop clears the set again.
        Hub.activeChats = setOf(chat)
        bindHead(); bindSections()
        reload(scrollToEnd = true)
        Hub.markRead(listOf(chat))
        // Private chats refresh the peer profile. Groups count members off the main thread and
        // then redraw the subtitle with the count.
        if (!isGroup) Hub.ensureProfile(chat)
        else room?.let { r -> lifecycleScope.launch {
            membersCount = withContext(Dispatchers.IO) { memberCount(r) }
            bindSubtitle()
        } }
        lifecycleScope.launch {
            // If openIsEmpty() finds nothing stored, older(force = true) asks the archive, and then
            // reloads with scrolling to the end.
            if (withContext(Dispatchers.IO) { openIsEmpty() }) older(force = true)
        }
    }

    override fun onStart() {
        super.onStart()
        Hub.addListener(this)
        // chat is unset when onCreate finished early, so this guard skips the refresh in that
        // case. reload(false) keeps the user's scroll position.
        if (::chat.isInitialized) {
            Hub.activeChats = setOf(chat)
            Hub.markRead(listOf(chat))
            reload(scrollToEnd = false)
            bindSubtitle()
        }
    }

    override fun onStop() {
        Hub.removeListener(this)
        Hub.activeChats = emptySet()
        if (::chat.isInitialized) Hub.store.setMeta("draft:" + chat,
            binding.input.text.toString().takeIf { it.isNotBlank() && editing == null })
        // Leaving the screen discards an unfinished recording and stops playback.
        stopVoice()
        super.onStop()
    }

    override fun onChanged(chat: String?) {
        // A null chat counts as a change to every chat: the list reloads and the header is
        // rebound. The chat is marked read only when it is this chat and the app is in the
        // foreground.
        if (chat == null || chat == this.chat) {
            reload(scrollToEnd = false)
            if (chat == this.chat && App.foreground) Hub.markRead(listOf(chat))
        }
        if (chat == null) bindHead()
    }

    override fun onTyping(chat: String) { if (chat == this.chat) bindSubtitle() }
    override fun onPresence(jid: String) { if (jid == chat) bindSubtitle() }
    override fun onStatus(status: XmppClient.Status) { bindSubtitle() }
    override fun onRooms() {
        // Fills in the room only if it was still unknown, which covers rooms that load after
        // open().
        if (room == null) room = Hub.rooms[chat]
        bindHead(); bindSections()
    }

    // ------ шапка и сегменты секций ----------------------------------------

    private fun bindHead() {
        val r = room
        if (r != null) {
            binding.title.text = r.group
            // The section icon is shown on the avatar only when the group has more than one
            // section. Otherwise null is passed to Avatars.bindGroup.
            val multi = Hub.groupRooms(r.groupId).size > 1
            Avatars.bindGroup(binding.avaText, binding.avaPhoto,
                if (multi) r.icon else null)
        } else {
            val p = Hub.store.profile(chat)
            binding.title.text = Hub.name(chat)
            Avatars.bind(binding.avaText, binding.avaPhoto, Hub.name(chat), p?.avatar)
        }
        bindSubtitle()
    }

    /**
     * Zero hides the member count in the subtitle. It is filled in asynchronously by open().
     */
    private var membersCount = 0

    private fun bindSubtitle() {
        // Listener callbacks can arrive before open() has set chat.
        if (!::chat.isInitialized) return
        val typers = Hub.typingIn(listOf(chat))
        // The connection state takes priority over typing and presence text.
        if (Hub.status != XmppClient.Status.ONLINE) {
            binding.subtitle.text = if (Hub.status == XmppClient.Status.CONNECTING)
                "подключение…" else "нет связи"
            return
        }
        if (isGroup) {
            // A group shows who is typing first. Otherwise it shows the section name (only when
            // the group has several sections) and the member count, for example "Общий · 12
            // участн.", or "группа" when both are missing.
            binding.subtitle.text = when {
                typers.size == 1 -> Hub.name(typers[0]) + " печатает…"
                typers.size > 1 -> "${typers.size} печатают…"
                else -> listOfNotNull(
                    room?.section?.takeIf { Hub.groupRooms(room!!.groupId).size > 1 },
                    membersCount.takeIf { it > 0 }?.let { "$it участн." }
                ).joinToString(" · ").ifEmpty { "группа" }
            }
            return
        }
        when {
            typers.isNotEmpty() -> binding.subtitle.text = "печатает…"
            Hub.isBot(chat) -> binding.subtitle.text = "бот"
            Hub.isOnline(chat) -> binding.subtitle.text = "в сети"
            else -> {
                binding.subtitle.text = ""
                // A newer request cancels the older one, so a slow last-seen lookup cannot
                // overwrite newer text.
                seenJob?.cancel()
                seenJob = lifecycleScope.launch {
                    val at = withContext(Dispatchers.IO) { lastSeenAt() }
                    // Online and typing state are checked again after the IO call, because either
                    // may have changed while it ran.
                    if (!Hub.isOnline(chat) && Hub.typingIn(listOf(chat)).isEmpty())
                        binding.subtitle.text = at?.let { lastSeenText(it) } ?: ""
                }
            }
        }
    }

    private fun bindSections() {
        // Сегменты — только в своей группе и только если секций больше одной.
        val r = room
        // Private chats get an empty list, so the chip bar is hidden.
        val sections = r?.let { Hub.groupRooms(it.groupId) } ?: emptyList()
        binding.sectionsBox.visibility = if (sections.size > 1) View.VISIBLE else View.GONE
        binding.sections.removeAllViews()
        if (sections.size <= 1) return
        for (s in sections) {
            val tv = TextView(this)
            // A blank icon or a bare "#" falls back to the "# " prefix.
            val icon = s.icon.takeIf { it.isNotBlank() && it != "#" }
            tv.text = (if (icon != null) "$icon " else "# ") + s.section
            tv.setBackgroundResource(R.drawable.chip_bg)
            tv.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text))
            tv.setPadding(dp(12), dp(6), dp(12), dp(6))
            tv.textSize = 14f
            tv.isSelected = s.jid == chat
            tv.setOnClickListener {
                // Saves the current draft before switching, because open() replaces the input with
                // the draft of the target section.
                if (s.jid != chat) { saveDraft(); open(s.jid) }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = dp(6)
            binding.sections.addView(tv, lp)
        }
    }

    /**
     * Uses the same rule as onStop: blank text or an edit in progress stores null.
     */
    private fun saveDraft() {
        Hub.store.setMeta("draft:" + chat,
            binding.input.text.toString().takeIf { it.isNotBlank() && editing == null })
    }

    // ------ лента сообщений -------------------------------------------------

    private fun reload(scrollToEnd: Boolean) {
        // While a load is running, a plain refresh request makes it load once more, since it may
        // have read the store before the change. A request to scroll to the end cancels it and
        // starts over so the scroll happens.
        if (reloadJob?.isActive == true && !scrollToEnd) { reloadAgain = true; return }
        reloadJob?.cancel()
        reloadJob = lifecycleScope.launch {
            reloadAgain = false
            loadMessages(scrollToEnd)
            while (reloadAgain) { reloadAgain = false; loadMessages(false) }
        }
    }

    /** Читает окно из базы; при догрузке старых сообщений сохраняет видимую позицию. */
    private suspend fun loadMessages(scrollToEnd: Boolean) {
        val c = chat
        val list = withContext(Dispatchers.IO) { reloadMessages(c) }
        if (c != chat) return
        val lm = binding.list.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val top = binding.list.getChildAt(0)?.top ?: 0
        val shift = adapter.set(list)
        if (scrollToEnd && list.isNotEmpty()) binding.list.scrollToPosition(list.size - 1)
        else if (shift > 0 && first >= 0) lm.scrollToPositionWithOffset(first + shift, top)
    }

    private var loadingOlder = false

    /** Пагинация: сдвигаем окно в базе; если в базе больше нет — догружаем архив. */
    private fun older(force: Boolean = false) {
        // Guards against re-entry while the previous page request is still running.
        if (loadingOlder) return
        loadingOlder = true
        lifecycleScope.launch {
            val c = chat
            val have = withContext(Dispatchers.IO) { haveCount(c) }
            when {
                // If the store holds more than the current window, only the window grows. For
                // example, with limit 80 and 200 stored, limit becomes 160 and the archive is not
                // asked.
                have > limit -> limit += 80
                (!archiveDone || force) -> {
                    val added = withContext(Dispatchers.IO) { archiveCount(c) }
                    // A negative result marks the archive as exhausted, and a positive result
                    // widens the window by that many rows. Zero changes nothing.
                    if (added < 0) archiveDone = true
                    if (added > 0) limit += added
                }
            }
            loadingOlder = false
            // Skips the reload if the user switched chats while the request ran.
            if (c == chat) reload(scrollToEnd = force)
        }
    }

    // ------ ввод ------------------------------------------------------------

    private fun onTypingText(text: String) {
        // Blank input outside an edit turns the send button into the mic. clearReply calls this to
        // refresh the label.
        binding.send.text = if (text.isBlank() && editing == null) "🎤" else "➤"
        if (text.isBlank() || restoringDraft) return
        // «composing» шлём не чаще чем раз в 4 с.
        val now = System.currentTimeMillis()
        // With keystrokes at 0 s, 1 s and 5 s, "composing" goes out at 0 s and 5 s, because only
        // at 5 s is the 4000 ms gap exceeded.
        if (now - lastComposing > 4000) { lastComposing = now; Hub.chatState(chat, composing = true) }
        pausedJob?.cancel()
        // Each keystroke restarts this 5 s timer, so "paused" is sent 5 s after the last
        // keystroke. Resetting lastComposing then lets the next keystroke announce composing at
        // once.
        pausedJob = lifecycleScope.launch {
            delay(5000)
            lastComposing = 0
            Hub.chatState(chat, composing = false)
        }
    }

    private fun setupSend() {
        // Returning true consumes every touch event, so this listener alone handles both sending
        // and recording. The mode is chosen again for each event from the current input and edit
        // state.
        binding.send.setOnTouchListener { v, ev ->
            val textEmpty = binding.input.text.toString().isBlank()
            if (textEmpty && editing == null) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> startVoice()
                    MotionEvent.ACTION_UP -> finishVoice(send = true)
                    // ev.x is relative to the button. With a 48 px wide button, recording is
                    // cancelled once the finger moves more than 96 px left of the button's left
                    // edge.
                    MotionEvent.ACTION_MOVE -> if (ev.x < -v.width * 2) finishVoice(send = false)
                    MotionEvent.ACTION_CANCEL -> finishVoice(send = false)
                }
            } else if (ev.action == MotionEvent.ACTION_UP) {
                sendText()
            }
            true
        }
    }

    private fun sendText() {
        val text = binding.input.text.toString().trim()
        val ed = editing
        if (ed != null) {
            // An edit is sent only when the text is non-empty and differs from the body. In every
            // case the edit mode ends and the input is emptied.
            if (text.isNotEmpty() && text != ed.body) Hub.edit(chat, ed.id, text)
            clearReply(); binding.input.setText(""); return
        }
        if (text.isEmpty()) return
        Hub.send(chat, text, replyId = replyTo?.id)
        binding.input.setText("")
        // Deletes the stored draft and ends the composing cycle, so the timer sends no late
        // "paused".
        Hub.store.setMeta("draft:" + chat, null)
        pausedJob?.cancel(); lastComposing = 0
        clearReply()
        reload(true)
    }

    // ------ ответ / редактирование -----------------------------------------

    fun startReply(m: Msg) {
        editing = null; replyTo = m
        binding.replyBar.visibility = View.VISIBLE
        binding.replyWho.text = if (m.mine) "Вы" else Hub.name(m.author)
        binding.replyText.text = Notify.preview(m)
        binding.input.requestFocus()
    }

    fun startEdit(m: Msg) {
        replyTo = null; editing = m
        binding.replyBar.visibility = View.VISIBLE
        binding.replyWho.text = "Изменить сообщение"
        binding.replyText.text = m.body
        // Puts the body into the input and the cursor at its end. clearReply empties the input
        // again if the edit is abandoned.
        binding.input.setText(m.body)
        binding.input.setSelection(binding.input.text.length)
        binding.input.requestFocus()
    }

    private fun clearReply() {
        val wasEdit = editing != null
        replyTo = null; editing = null
        binding.replyBar.visibility = View.GONE
        // Only an edit clears the input. Cancelling a reply keeps what was typed.
        if (wasEdit) binding.input.setText("")
        onTypingText(binding.input.text.toString())
    }

    // ------ голосовые --------------------------------------------------------

    private fun startVoice() {
        // Without permission, the method only asks for it and returns, so this press records
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            micPerm.launch(Manifest.permission.RECORD_AUDIO); return
        }
        val out = File(cacheDir, "voice").apply { mkdirs() }
            .resolve("voice-${System.currentTimeMillis()}.m4a")
        try {
            // MediaRecorder requires the source, then the output format, then the encoder, all
            // before prepare() and start(). On failure nothing is stored, so finishVoice returns
            // at once.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(48_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            runCatching { r.prepare(); r.start() }.onFailure { r.release(); throw it }
            recorder = r; voiceFile = out; voiceStart = System.currentTimeMillis()
        } catch (e: Exception) { toast("Микрофон недоступен"); return }

        binding.recording.visibility = View.VISIBLE
        voiceTimer = lifecycleScope.launch {
            while (true) {
                // Shows elapsed time as m:ss, refreshed every 500 ms. After 75 s it shows "1:15".
                val sec = (System.currentTimeMillis() - voiceStart) / 1000
                binding.recording.text = "● Запись %d:%02d — отпустите, чтобы отправить; влево — отмена"
                    .format(sec / 60, sec % 60)
                delay(500)
            }
        }
    }

    private fun finishVoice(send: Boolean) {
        // A null recorder makes the call harmless, which lets stopVoice call this unconditionally.
        val r = recorder ?: return
        recorder = null
        voiceTimer?.cancel()
        binding.recording.visibility = View.GONE
        // Clips under one second are dropped even when send is true.
        val tooShort = System.currentTimeMillis() - voiceStart < 1000
        // If stop() fails, the file is deleted and the recorder released before returning, so
        // nothing is sent.
        runCatching { r.stop() }.onFailure { voiceFile?.delete(); r.release(); return }
        r.release()
        val f = voiceFile ?: return
        if (send && !tooShort) {
            Hub.sendFile(chat, Uri.fromFile(f), f.name, "audio/mp4", replyId = replyTo?.id)
            clearReply()
        } else { f.delete(); if (send) toast("Удерживайте 🎤, пока говорите") }
    }

    fun playVoice(m: Msg) {
        // Tapping the message that is playing stops it. Any other message first stops the current
        // playback or recording.
        if (playingId == m.id) { stopVoice(); return }
        stopVoice()
        val path = m.file ?: return
        // playingId is set before the download, so the adapter can show the message as active
        // while it loads.
        playingId = m.id; adapter.notifyDataSetChanged()
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) { download(path) }
            // If another message was chosen or playback was stopped during the download, the file
            // is not played.
            if (file == null || playingId != m.id) {
                // A failed download clears the mark, so the next tap tries again.
                if (file == null) { toast("Не удалось загрузить"); if (playingId == m.id) stopVoice() }
                return@launch
            }
            val p = MediaPlayer()
            try {
                p.setDataSource(file.absolutePath)
                p.setOnCompletionListener { stopVoice() }
                p.prepare(); p.start()
            } catch (e: Exception) { p.release(); stopVoice(); toast("Не удалось воспроизвести"); return@launch }
            player = p
        }
    }

    private fun stopVoice() {
        finishVoice(send = false)
        runCatching { player?.release() }
        player = null
        if (playingId != null) {
            playingId = null
            // The adapter can be uninitialized when onCreate finished early and onStop still runs.
            if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        }
    }

    // ------ файлы / вложения -------------------------------------------------

    // Скачивает вложение в кэш (уже скачанное не качает повторно); null — если не вышло.
    internal fun download(url: String): File? {
        return runCatching {
            val dir = File(cacheDir, "dl").apply { mkdirs() }
            // The cache name combines the URL's hash as an unsigned number with the name from
            // FileKind.name. Runs of characters other than word characters, dots and hyphens
            // become "_", so "my file (1).pdf" turns into "my_file_1_.pdf".
            val known = dir.resolve("${url.hashCode().toUInt()}-${FileKind.name(url).replace(Regex("[^\\w.\\-]+"), "_")}")
            // A non-empty cached file is reused without a network call.
            if (known.exists() && known.length() > 0) return known
            val req = Request.Builder().url(Net.abs(url)!!).header("User-Agent", Net.userAgent).build()
            Net.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // The download is written to a ".part" file and renamed afterwards, so the final
                // name never points to a half-written file.
                val tmp = dir.resolve("${known.name}.part")
                resp.body!!.byteStream().use { src -> FileOutputStream(tmp).use { src.copyTo(it) } }
                tmp.renameTo(known)
                known
            }
        }.getOrNull()
    }

    fun openFile(m: Msg) {
        val url = m.file ?: return
        // Фото/видео — в просмотрщике, остальное — скачать и открыть системой.
        if (FileKind.isVoice(url) || FileKind.isAudio(url)) { playVoice(m); return }
        if (FileKind.isImage(url) || FileKind.isVideo(url)) {
            startActivity(Intent(this, MediaViewerActivity::class.java)
                .putExtra("url", Net.abs(url))
                .putExtra("kind", if (FileKind.isImage(url)) "image" else "video")
                .putExtra("name", FileKind.name(url)))
            return
        }
        lifecycleScope.launch {
            toast("Загрузка…")
            val file = withContext(Dispatchers.IO) { download(url) }
            if (file == null) { toast("Не удалось загрузить"); return@launch }
            val uri = FileProvider.getUriForFile(this@ChatActivity, packageName + ".fileprovider", file)
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }.onFailure { toast("Нет приложения, чтобы открыть этот файл") }
        }
    }

    // ------ действия с сообщением -----------------------------------------

    fun actions(m: Msg) {
        // A deleted message offers only hiding it locally.
        if (m.deleted) {
            AlertDialog.Builder(this).setItems(arrayOf("Скрыть у себя")) { _, _ ->
                Hub.hide(chat, m.id)
            }.show(); return
        }
        // The dialog index maps back into this list, so the order of add calls is the order of the
        // menu.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (m.status == Msg.FAILED) items.add("Повторить отправку" to { Hub.retry(chat, m.id) })
        items.add("Ответить" to { startReply(m) })
        // A body equal to the file URL is not offered for copying. Rich messages are copied as
        // plain text.
        if (m.body.isNotBlank() && m.body != m.file)
            items.add("Копировать" to {
                val cm = getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(ClipData.newPlainText("text", m.rich?.let(RichText::plain) ?: m.body))
                toast("Скопировано")
            })
        if (m.file != null || m.body.isNotBlank())
            items.add("Переслать" to { forward(m) })
        // Editing is offered only for own text messages whose status is at least PENDING. Deleting
        // for everyone needs status of at least SENT and asks for confirmation first.
        if (m.mine && m.file == null && m.status >= Msg.PENDING)
            items.add("Изменить" to { startEdit(m) })
        if (m.mine && m.status >= Msg.SENT)
            items.add("Удалить у всех" to {
                AlertDialog.Builder(this).setMessage("Удалить сообщение у всех?")
                    .setPositiveButton("Удалить") { _, _ -> Hub.deleteForAll(chat, m.id) }
                    .setNegativeButton("Отмена", null).show()
            })
        items.add("Скрыть у себя" to { Hub.hide(chat, m.id) })
        if (!m.mine && isGroup) items.add("Профиль: ${Hub.name(m.author)}" to { userCard(m.author) })

        AlertDialog.Builder(this)
            .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
            .show()
    }

    private fun forward(m: Msg) {
        lifecycleScope.launch {
            val targets = withContext(Dispatchers.IO) { chatTargets() }
            AlertDialog.Builder(this@ChatActivity)
                .setTitle("Переслать в…")
                .setItems(targets.map { it.second }.toTypedArray()) { _, i ->
                    val dst = targets[i].first
                    // An already forwarded message keeps its first author; otherwise the author is
                    // the own nickname or the sender's name.
                    val from = m.fwd ?: if (m.mine) Session.nickname else Hub.name(m.author)
                    // A message with only an attachment forwards the file URL as its body.
                    // Otherwise the plain text is sent together with any attachment.
                    if (m.file != null && (m.body.isBlank() || m.body == m.file)) {
                        Hub.send(dst, m.file, fwd = from, file = m.file)
                    } else {
                        Hub.send(dst, m.rich?.let(RichText::plain) ?: m.body, fwd = from, file = m.file)
                    }
                    toast("Переслано")
                }.show()
        }
    }

    /** Куда можно переслать: открытые диалоги и известные группы. */
    internal fun chatTargets(): List<Pair<String, String>> {
        // A LinkedHashMap keeps the store's chat order, and the jid keys remove duplicates.
        val out = LinkedHashMap<String, String>()
        for (r in Hub.store.chats()) {
            val room = Hub.rooms[r.jid]
            if (room != null) out[r.jid] = room.title.ifBlank { room.group }
            else if (!Hub.isRoom(r.jid)) out[r.jid] = Hub.name(r.jid)
        }
        // Known rooms without a stored chat are appended after the open chats.
        for (r in Hub.rooms.values) out.putIfAbsent(r.jid, r.title.ifBlank { r.group })
        return out.toList()
    }

    // ------ карточки и администрирование групп ---------------------------------

    fun userCard(jid: String) {
        // The user's own jid opens the profile screen instead of a card.
        if (jid == Session.jid) { startActivity(Intent(this, ProfileActivity::class.java)); return }
        lifecycleScope.launch {
            // If the fetch fails, resp is null and the card shows only the jid and online state.
            val resp = withContext(Dispatchers.IO) { fetchUserInfo(jid) }
            val u = resp?.optJSONObject("user")
            if (u != null) Hub.saveProfile(u)
            val common = resp?.optJSONArray("common_groups")
            val about = buildString {
                append(jid)
                u?.optString("about")?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
                if (Hub.isOnline(jid)) append("\n\nв сети")
                if (common != null && common.length() > 0) append("\n\nОбщие группы: ")
                    .append((0 until common.length()).joinToString(", ") {
                        common.getJSONObject(it).optString("title")
                    })
            }
            val builder = AlertDialog.Builder(this@ChatActivity)
                .setTitle(u?.optString("nickname") ?: Hub.name(jid))
                .setMessage(about)
            // "Написать" is offered only for someone other than the current chat. It adds the
            // contact in the background while the new chat opens.
            if (jid != chat) builder.setPositiveButton("Написать") { _, _ ->
                u?.optInt("id")?.let { uid -> lifecycleScope.launch(Dispatchers.IO) { addContact(uid) } }
                startActivity(Intent(this@ChatActivity, ChatActivity::class.java).putExtra("chat", jid))
            }
            builder.setNegativeButton("Закрыть", null).show()
        }
    }

    private fun fetchUserInfo(jid: String): JSONObject? =
        runCatching { Net.get("/users/card?jid=" + Net.q(jid)) }.getOrNull()

    private fun addContact(uid: Int) {
        runCatching { Net.post("/contacts/add", JSONObject().put("user_id", uid)) }
    }

    private fun groupInfo() {
        val r = room ?: return
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { loadGroupInfo(r) } ?: run {
                toast("Нет связи с сервером"); return@launch
            }
            val members = info.optJSONArray("members")
            // A missing members array gives an empty range, so the forced unwrap runs only when
            // the array exists.
            val list = (0 until (members?.length() ?: 0)).map { members!!.getJSONObject(it) }
            // Профили участников — в кэш.
            list.forEach { Hub.store.saveProfile(it) }
            val labels = list.map {
                it.optString("nickname") + when (it.optString("role")) {
                    "owner" -> " · владелец"; "admin" -> " · админ"; else -> ""
                }
            }
            AlertDialog.Builder(this@ChatActivity)
                .setTitle("${info.optString("title")} · ${list.size} участн.")
                .setItems(labels.toTypedArray()) { _, i ->
                    userCard(list[i].optString("jid").lowercase())
                }
                .setPositiveButton("Пригласить по ссылке") { _, _ -> invite(r) }
                .setNegativeButton("Закрыть", null)
                .show()
        }
    }

    private fun invite(r: RoomInfo) = lifecycleScope.launch {
        // createInvite returns a Result. Success shares the url through the chooser, and failure
        // shows the error message or a default text.
        withContext(Dispatchers.IO) { createInvite(r) }.fold({ resp ->
            val url = resp.optString("url")
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Приглашение в группу «${r.group}»: $url"),
                "Поделиться ссылкой"))
        }, { toast(it.message ?: "Не получилось") })
    }

    private fun menu() {
        // A non-null value means the chat is muted, so the menu offers unmuting (0 minutes)
        // instead of durations.
        val until = Muted.until(this, chat)
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (until != null) items.add("Включить уведомления" to { mute(0) })
        else {
            items.add("Без звука на час" to { mute(60) })
            items.add("Без звука на 8 часов" to { mute(480) })
            // Durations are given in minutes, so one day is 60 × 24 = 1440.
            items.add("Без звука на сутки" to { mute(60 * 24) })
            items.add("Без звука навсегда" to { mute(-1) })
        }
        if (isGroup) items.add("Участники" to { groupInfo() })
        else items.add("Профиль" to { userCard(chat) })
        items.add("Поиск в беседе" to { searchDialog() })

        AlertDialog.Builder(this)
            .setTitle(if (until != null) "Уведомления выключены" else null)
            .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
            .show()
    }

    private fun mute(minutes: Int) = lifecycleScope.launch {
        val res = withContext(Dispatchers.IO) { muteFor(minutes) }
        res.onFailure { toast(it.message ?: "Нет связи с сервером") }
        // The success toast depends on minutes: 0 reports that notifications are back on.
        if (res.isSuccess)
            toast(if (minutes == 0) "Уведомления включены" else "Без звука")
    }

    private fun searchDialog() {
        val et = EditText(this).apply { hint = "Текст"; setSingleLine() }
        AlertDialog.Builder(this).setTitle("Поиск в беседе").setView(et)
            .setPositiveButton("Найти") { _, _ ->
                val q = et.text.toString().trim()
                // A blank query is ignored. The search runs in the activity's scope, so closing
                // the screen cancels it.
                if (q.isNotEmpty()) lifecycleScope.launch { searchMessages(q) }
            }
            .setNegativeButton("Отмена", null).show()
    }

    /** Переход к конкретному сообщению: загружает ленту и прокручивает к нему. */
    fun scrollTo(m: Msg) = lifecycleScope.launch {
        val all = withContext(Dispatchers.IO) { allMessages(m) }
        // Replaces the list contents with what allMessages returns, and then looks up the target's
        // position.
        adapter.set(all)
        val pos = adapter.positionOf(m.id)
        if (pos >= 0) {
            (binding.list.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(pos, dp(80))
            adapter.flash(m.id)
        } else toast("Сообщение не найдено")
    }

    private suspend fun searchMessages(q: String) {
        val found = withContext(Dispatchers.IO) {
            Hub.store.page(listOf(chat), Int.MAX_VALUE).filter {
                !it.deleted && (it.rich?.let(RichText::plain) ?: it.body).contains(q, ignoreCase = true)
            }.reversed()
        }
        if (found.isEmpty()) { toast("Ничего не найдено"); return }
        AlertDialog.Builder(this).setTitle("Найдено: ${found.size}")
            .setItems(found.map { "${hm(it.ts)} ${Notify.preview(it)}" }.toTypedArray()) { _, i -> scrollTo(found[i]) }
            .setNegativeButton("Закрыть", null).show()
    }

    /** Окно ленты, расширенное до сообщения m (или до всей истории в базе). */
    private fun allMessages(m: Msg): List<Msg> {
        while (true) {
            val list = reloadMessages(chat)
            if (list.size < limit || list.any { it.id == m.id }) return list
            limit += 80
        }
    }

    fun linkify(t: TextView) {
        Linkify.addLinks(t, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        // Links found by Linkify are clickable only with LinkMovementMethod set.
        t.movementMethod = LinkMovementMethod.getInstance()
    }
}
