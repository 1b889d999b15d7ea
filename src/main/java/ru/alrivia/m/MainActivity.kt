/*
 * Shows the signed-in user's chat feed, which merges direct dialogs and group rooms into one list
 * sorted newest first, with a search box that filters the feed and, after a pause, adds matching
 * people from the server. Hub drives it: onStart registers the activity as a listener and starts
 * Hub, and every onChanged or onRooms event asks for a debounced reload. That reload builds the
 * list on the IO dispatcher and passes it to show, which applies the current query and feeds
 * ChatsAdapter. Invite links from the launch intent or a new intent lead to a confirmation dialog
 * and then a join. A version check can offer a self-update through Updater.
 */
package ru.alrivia.m

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.alrivia.m.databinding.ActivityMainBinding
import ru.alrivia.m.databinding.ItemChatBinding
import ru.alrivia.m.xmpp.XmppClient

/**
 * Listens to Hub events, and every screen update goes through reload and show, or through a rebind
 * of the adapter.
 */
class MainActivity : AppCompatActivity(), Hub.Listener {

    private lateinit var b: ActivityMainBinding
    private val adapter = ChatsAdapter()
    /**
     * The running reload coroutine; while it is active, further reload calls only set reloadAgain.
     */
    private var reloadJob: Job? = null
    private var reloadAgain = false
    private var searchJob: Job? = null
    /**
     * Last trimmed search text; show reads it on every call.
     */
    private var query = ""
    /**
     * Users found by the last finished search; cleared when the query is shorter than two
     * characters.
     */
    private var people: List<JSONObject> = emptyList()
    /**
     * Last built feed, kept so a query change can refilter it without calling build again.
     */
    private var all: List<Entry.Chat> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity goes to login and finishes before b is inflated; onStart
        // checks again before it touches b or Hub.
        if (!Session.loggedIn) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter
        // Pull-to-refresh kicks Hub and refreshes rooms off the main thread; runCatching swallows
        // failures, so the spinner always stops.
        b.refresh.setOnRefreshListener {
            Hub.kick()
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { runCatching { Hub.refreshRooms() } }
                b.refresh.isRefreshing = false
            }
        }
        b.newGroup.setOnClickListener { startActivity(Intent(this, NewGroupActivity::class.java)) }
        b.me.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)) }
        b.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { onQuery(s.toString().trim()) }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b2: Int, c: Int) {}
        })

        askNotifications()
        handleLink(intent)
        checkUpdate()
    }

    /**
     * Links delivered to an instance that is already running go through the same handler as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onStart() {
        super.onStart()
        if (!Session.loggedIn) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        Hub.addListener(this)
        Hub.start()
        Updater.cleanupInstalled(this)
        // Syncs the banner with the current status, since status events are not received while the
        // activity is stopped.
        onStatus(Hub.status)
        reload()
    }

    /**
     * The listener is removed on stop, so Hub events no longer reach this activity until the next
     * onStart.
     */
    override fun onStop() { Hub.removeListener(this); super.onStop() }

    override fun onChanged(chat: String?) = reload()
    override fun onRooms() = reload()
    /**
     * Presence and typing only change the online dot and the typing preview, which are read at
     * bind time, so a rebind is enough and no rebuild is needed.
     */
    override fun onPresence(jid: String) { adapter.notifyDataSetChanged() }
    override fun onTyping(chat: String) { adapter.notifyDataSetChanged() }

    override fun onStatus(status: XmppClient.Status) {
        // The banner is hidden only when ONLINE; CONNECTING shows the connecting text, and any
        // other status shows the no-connection text.
        b.status.visibility = if (status == XmppClient.Status.ONLINE) View.GONE else View.VISIBLE
        b.status.text = if (status == XmppClient.Status.CONNECTING) "Подключение…" else "Нет связи"
    }

    private fun bindMe() {
        val p = Hub.store.profile(Session.jid)
        // Uses the avatar from the stored profile, falling back to the avatar inside Session.user.
        Avatars.bind(b.meText, b.mePhoto, Session.nickname, p?.avatar ?: Session.user.optJSONObject("avatar"))
    }

    // ---- лента ----

    private fun reload() {
        // Calls that arrive while a reload is waiting fold into it. The 150 ms delay lets a burst
        // of onChanged/onRooms events fold into one build, which then reads the state after that
        // burst. A call that arrives while it builds makes it build once more.
        if (reloadJob?.isActive == true) { reloadAgain = true; return }
        reloadJob = lifecycleScope.launch {
            delay(150)
            // Repeats while calls keep arriving during a build, so the last build always reflects
            // the newest state.
            do {
                reloadAgain = false
                val list = withContext(Dispatchers.IO) { build() }
                show(list)
                bindMe()
            } while (reloadAgain)
        }
    }

    /**
     * Collapses every room of a group into one row keyed by groupId, summing unread and keeping
     * the preview of the newest message. Example: group 7 has room A (ts 100, unread 2) and room B
     * (ts 200, unread 3). After A the row has ts 100 and unread 2. B is newer, so the row takes
     * B's preview and has unread 5. On equal timestamps the earlier row stays. The row always
     * opens the group's default room.
     */
    private fun build(): List<Entry.Chat> {
        val chats = Hub.store.chats()
        val rooms = Hub.rooms
        val grouped = linkedMapOf<Int, Entry.Chat>()
        val dialogs = mutableListOf<Entry.Chat>()

        for (c in chats) {
            val room = rooms[c.jid]
            if (room != null) {
                val who = if (c.lastMine) "Вы: " else "${Hub.name(c.lastAuthor)}: "
                val prev = grouped[room.groupId]
                val unread = (prev?.unread ?: 0) + c.unread
                if (prev == null || c.lastTs > prev.lastTs) {
                    grouped[room.groupId] = Entry.Chat(
                        defaultRoom(room.groupId) ?: c.jid, room.group, room.groupId,
                        null, c.lastTs, who + c.lastText, unread
                    )
                } else {
                    grouped[room.groupId] = prev.copy(unread = unread)
                }
            } else if (!Hub.isRoom(c.jid)) {
                val who = if (c.lastMine) "Вы: " else ""
                dialogs += Entry.Chat(c.jid, Hub.name(c.jid), 0, null, c.lastTs, who + c.lastText, c.unread)
            }
        }
        // Groups without any stored chat get a placeholder with ts 0, so they sort last and show
        // no time. Groups with no rooms get no row at all.
        for (r in rooms.values) {
            if (grouped.containsKey(r.groupId)) continue
            val jid = defaultRoom(r.groupId) ?: continue
            grouped[r.groupId] = Entry.Chat(jid, r.group, r.groupId, null, 0, "Нет сообщений", 0)
        }
        // sortedByDescending is stable, so rows with equal timestamps keep dialogs ahead of
        // groups.
        return (dialogs + grouped.values).sortedByDescending { it.lastTs }
    }

    // The first room of a group is the one opened for it.
    private fun defaultRoom(groupId: Int): String? = Hub.groupRooms(groupId).firstOrNull()?.jid

    /**
     * Filters the feed by title, ignoring case. Found people are dropped if their lowercased jid
     * is already in the feed or if their jid equals Session.jid. The people header index is the
     * count of matching chats, or -1 to hide it.
     */
    private fun show(chats: List<Entry.Chat>) {
        all = chats
        val q = query.lowercase()
        val list: List<Entry> = if (q.isEmpty()) chats else chats.filter { it.title.lowercase().contains(q) }
        val known = chats.map { it.chat }.toSet()
        val found = people.filter { it.optString("jid").lowercase() !in known && it.optString("jid") != Session.jid }
        adapter.set(list + found.map { Entry.Person(it) }, if (q.isNotEmpty() && found.isNotEmpty()) list.size else -1)
        // The empty placeholder shows only when there is no query and the feed itself is empty,
        // not when a search finds nothing.
        b.empty.visibility = if (q.isEmpty() && chats.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Refilters at once, then cancels any pending server search. The 350 ms delay lets continued
     * typing cancel the request before it is sent. A failed request or a missing users array keeps
     * the previous results.
     */
    private fun onQuery(q: String) {
        query = q
        show(all)
        searchJob?.cancel()
        if (q.length < 2) { people = emptyList(); show(all); return }
        searchJob = lifecycleScope.launch {
            delay(350)
            val r = withContext(Dispatchers.IO) { runCatching { Net.get("/users/search?q=${Net.q(q)}") }.getOrNull() } ?: return@launch
            val arr = r.optJSONArray("users") ?: return@launch
            people = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Found users are saved to the store, so their profiles are available to later profile
            // lookups.
            for (p in people) Hub.store.saveProfile(p)
            show(all)
        }
    }

    private fun open(e: Entry) {
        when (e) {
            is Entry.Chat -> startActivity(Intent(this, ChatActivity::class.java).putExtra("chat", e.chat))
            is Entry.Person -> {
                val u = e.user
                // The contact add is fire-and-forget and its failure is ignored; the chat opens
                // without waiting for it.
                lifecycleScope.launch(Dispatchers.IO) {
                    runCatching { Net.post("/contacts/add", JSONObject().put("user_id", u.optInt("id"))) }
                }
                startActivity(Intent(this, ChatActivity::class.java).putExtra("chat", u.optString("jid").lowercase()))
                // Clearing the search goes through onQuery with an empty query, which also clears
                // people.
                b.search.setText("")
            }
        }
    }

    // ---- приглашения ----

    private fun handleLink(i: Intent?) {
        val uri = i?.data ?: return
        // Clearing data makes any later call with this same Intent object return at once.
        i.data = null
        val seg = uri.pathSegments
        // Only paths shaped like /i/<code> are handled; for /i/abc the code is abc, and any extra
        // segments are ignored.
        if (seg.size < 2 || seg[0] != "i") return
        val code = seg[1]
        lifecycleScope.launch {
            val inv = withContext(Dispatchers.IO) {
                runCatching { Net.get("/invites/$code").getJSONObject("invite") }
            }.getOrElse { toast(it.message ?: "Ссылка не открылась"); return@launch }
            if (!inv.optBoolean("valid")) { toast("Ссылка больше не действует"); return@launch }
            val isGroup = inv.optString("kind") == "group"
            val title = inv.optString("title")
            val text = if (isGroup) {
                // The section is added to the group prompt only when it is not blank.
                val section = inv.optString("section").takeIf { it.isNotBlank() }
                "Вступить в группу «$title»" + (section?.let { " (раздел «$it»)" } ?: "") + "?"
            } else {
                "Начать беседу с $title?"
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Приглашение")
                .setMessage(text)
                .setPositiveButton(if (isGroup) "Вступить" else "Написать") { _, _ -> join(code) }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    private fun join(code: String) = lifecycleScope.launch {
        val r = withContext(Dispatchers.IO) {
            runCatching {
                val x = Net.post("/invites/$code/join")
                // For a group, rooms are refreshed before returning, so defaultRoom below can see
                // the new group's rooms.
                if (x.optString("kind") == "group") Hub.refreshRooms()
                x
            }
        }.getOrElse { toast(it.message ?: "Не получилось"); return@launch }

        val jid = if (r.optString("kind") == "group")
            // If the joined group has no rooms yet, jid is null and nothing opens.
            defaultRoom(r.getJSONObject("group").optInt("id"))
        else r.optJSONObject("user")?.optString("jid")?.lowercase()

        if (jid != null) startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtra("chat", jid))
    }

    private fun askNotifications() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is only requested on API 33 and above, where it is granted at
            // runtime.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    // ---- обновление ----

    private fun checkUpdate() {
        if (!Updater.selfUpdateAllowed(this)) return
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { Net.get("/app/version") }.getOrNull() } ?: return@launch
            // org.json's optString returns the text "null" for a JSON null, so that value is
            // treated as missing too.
            val v = r.optString("version").takeIf { it.isNotBlank() && it != "null" } ?: return@launch
            // Offered only when newer than the installed version.
            if (!newer(v, BuildConfig.VERSION_NAME)) return@launch
            b.update.text = "Доступна версия $v — обновить"
            b.update.visibility = View.VISIBLE
            b.update.setOnClickListener { update(r, v) }
        }
    }

    private fun update(r: JSONObject, version: String) {
        // Without install permission it opens the settings screen and returns; the user has to tap
        // again afterwards.
        if (!Updater.canInstall(this)) {
            toast("Разрешите установку из Messenger и нажмите ещё раз")
            Updater.openInstallPermission(this)
            return
        }
        // The button stays disabled during download and install, so a second tap cannot start
        // another download; finally enables it again on success or failure.
        b.update.isEnabled = false
        lifecycleScope.launch {
            try {
                // The progress callback goes through runOnUiThread before it touches the view. A
                // negative fraction shows a plain loading text, and any other value is shown as a
                // percentage.
                val file = Updater.download(
                    this@MainActivity, Net.abs(r.optString("url"))!!, version,
                    r.optLong("size"), r.optString("sha256")
                ) { frac ->
                    runOnUiThread { b.update.text = if (frac < 0) "Загрузка…" else "Загрузка ${(frac * 100).toInt()}%" }
                }
                b.update.text = "Установка…"
                Updater.install(this@MainActivity, file)
            } catch (e: Exception) {
                b.update.text = "Не удалось скачать: ${e.message}. Ещё раз"
            } finally {
                b.update.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Compares dot-separated versions number by number, treating missing or non-numeric parts
         * as 0. "1.10" against "1.9" gives 10 - 9 > 0, so true. "1.2" against "1.2.0" is equal, so
         * false. "1.2-beta" reads as 1.0.
         */
        fun newer(a: String, b: String): Boolean {
            val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val d = (pa.getOrElse(i) { 0 }) - (pb.getOrElse(i) { 0 })
                if (d != 0) return d > 0
            }
            return false
        }
    }

    /**
     * Shows chat rows followed by person rows, with the people header drawn above the item at
     * peopleFrom; -1 means no header.
     */
    inner class ChatsAdapter : RecyclerView.Adapter<ChatsAdapter.H>() {
        private var items: List<Entry> = emptyList()
        private var peopleFrom = -1

        fun set(list: List<Entry>, peopleHeaderAt: Int) { items = list; peopleFrom = peopleHeaderAt; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            H(ItemChatBinding.inflate(LayoutInflater.from(p.context), p, false))

        override fun onBindViewHolder(h: H, pos: Int) {
            val v = h.v
            val e = items[pos]
            // Header visibility is set on every bind, because recycled holders keep their old
            // state.
            v.header.visibility = if (pos == peopleFrom) View.VISIBLE else View.GONE
            v.header.text = "Люди"
            // The listener captures the entry from this bind, so a click opens the item shown at
            // that moment.
            v.root.setOnClickListener { open(e) }

            when (e) {
                is Entry.Chat -> {
                    v.title.text = e.title
                    val room = e.groupId > 0
                    // A group row reports typing in any of its rooms.
                    val jids = if (room) Hub.groupRooms(e.groupId).map { it.jid } else listOf(e.chat)
                    v.preview.text = if (Hub.typingIn(jids).isNotEmpty()) "печатает…" else e.preview
                    v.time.text = if (e.lastTs > 0) listTime(e.lastTs) else ""
                    v.badge.visibility = if (e.unread > 0) View.VISIBLE else View.GONE
                    v.badge.text = if (e.unread > 99) "99+" else e.unread.toString()
                    // For a group this checks mute on the default room's jid, since that is the
                    // row's chat.
                    v.muted.visibility = if (Muted.isMuted(this@MainActivity, e.chat)) View.VISIBLE else View.GONE

                    if (room) {
                        Avatars.bindGroup(v.avaText, v.avaPhoto, null)
                        v.online.visibility = View.GONE
                    } else {
                        val profile = Hub.store.profile(e.chat)
                        Avatars.bind(v.avaText, v.avaPhoto, e.title, profile?.avatar)
                        v.online.visibility = if (Hub.isOnline(e.chat)) View.VISIBLE else View.GONE
                    }
                }
                is Entry.Person -> {
                    val u = e.user
                    v.title.text = u.optString("nickname")
                    // With a blank about text, the preview shows a bot label or a prompt to write
                    // instead.
                    v.preview.text = u.optString("about").ifBlank { if (u.optBoolean("is_bot")) "бот" else "написать" }
                    v.time.text = ""
                    v.badge.visibility = View.GONE
                    v.muted.visibility = View.GONE
                    v.online.visibility = View.GONE
                    Avatars.bind(v.avaText, v.avaPhoto, u.optString("nickname"), u.optJSONObject("avatar"))
                }
            }
        }

        inner class H(val v: ItemChatBinding) : RecyclerView.ViewHolder(v.root)
    }
}
