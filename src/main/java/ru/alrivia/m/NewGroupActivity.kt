/*
 * Lets the user name a new group, tick members from a searchable list and create the group on the
 * server, then opens its chat. Each edit of the search field restarts a delayed lookup that
 * rebuilds `shown`; the adapter draws `shown` and toggles entries in `picked`, which both the
 * summary label and the create request read. Creating posts the title with the picked ids, then
 * resolves the new chat's jid before closing.
 */
package ru.alrivia.m

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.alrivia.m.databinding.ActivityNewGroupBinding
import ru.alrivia.m.databinding.ItemUserBinding

/** Создание группы с выбором произвольных участников. */
class NewGroupActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNewGroupBinding
    private var shown: List<JSONObject> = emptyList()
    /**
     * Keeps insertion order, so the label and `member_ids` follow the order of ticking; storing
     * each user's JSON lets picked users stay listed after the query changes.
     */
    private val picked = linkedMapOf<Int, JSONObject>() // id → собеседник
    private var searchJob: Job? = null
    private val adapter = Users()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.create.setOnClickListener { create() }
        binding.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = search(s.toString().trim())
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        search("")
        updatePicked()
    }

    private fun search(q: String) {
        // Cancelling the previous job stops a superseded lookup at its delay or when its IO block
        // returns, so only the latest query can write `shown`.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // An empty query skips the pause, so the initial list appears at once.
            if (q.isNotEmpty()) delay(300)   // не дёргаем API на каждую букву
            val list = withContext(Dispatchers.IO) {
                // Two or more characters query the server, and any network or parse failure yields
                // an empty list. Shorter input, including a single letter, lists local non-room
                // chats instead.
                if (q.length >= 2) runCatching {
                    val arr = Net.get("/users/search?q=${Net.q(q)}").getJSONArray("users")
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                }.getOrDefault(emptyList())
                else Hub.store.chats().filter { !Hub.isRoom(it.jid) }.mapNotNull { c ->
                    val p = Hub.store.profile(c.jid) ?: return@mapNotNull null
                    // Entries without a positive id, or marked as bots, are dropped, since only
                    // ids go into the create request.
                    if (p.id <= 0 || p.isBot) null
                    else JSONObject().put("id", p.id).put("jid", p.jid).put("nickname", p.nickname).put("avatar", p.avatar)
                }
            }
            // Выбранные всегда видны наверху, даже если по запросу не нашлись.
            shown = picked.values.toList() + list.filter { it.optInt("id") !in picked && it.optString("jid") != Session.jid }
            adapter.notifyDataSetChanged()
        }
    }

    private fun updatePicked() {
        binding.picked.text = if (picked.isEmpty()) "Отметьте участников (можно добавить и позже — по ссылке)"
            else "Участники: " + picked.values.joinToString(", ") { it.optString("nickname") }
    }

    private fun create() {
        val title = binding.title.text.toString().trim()
        // A blank title marks the field and sends nothing.
        if (title.isEmpty()) { binding.title.error = "Название"; return }
        binding.create.isEnabled = false
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { runCatching {
                val body = JSONObject().put("title", title).put("member_ids", JSONArray(picked.keys.toList()))
                // Refreshing rooms inside `runCatching` means a refresh error is also reported as
                // a failure.
                Net.post("/groups", body).getJSONObject("group").also { Hub.refreshRooms() }
            } }
            binding.create.isEnabled = true
            res.onFailure { toast(this@NewGroupActivity, it.message ?: "Не получилось") }
            res.onSuccess { g ->
                // Сразу в новую группу. Если ещё не долетела в комнаты — берём
                // JID из только что созданной группы.
                val jid = Hub.groupRooms(g.optInt("id")).firstOrNull()?.jid
                    ?: g.optJSONArray("sections")?.optJSONObject(0)?.optString("room")?.lowercase()
                // With no jid from either source, the screen still closes without opening a chat.
                if (jid != null) startActivity(Intent(this@NewGroupActivity, ChatActivity::class.java).putExtra("chat", jid))
                finish()
            }
        }
    }

    inner class Users : RecyclerView.Adapter<Users.H>() {
        inner class H(val v: ItemUserBinding) : RecyclerView.ViewHolder(v.root)
        override fun getItemCount() = shown.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = H(ItemUserBinding.inflate(LayoutInflater.from(p.context), p, false))
        override fun onBindViewHolder(h: H, pos: Int) {
            val u = shown[pos]
            val id = u.optInt("id")
            h.v.name.text = u.optString("nickname")
            Avatars.bind(h.v.avaText, h.v.avaPhoto, u.optString("nickname"), u.optJSONObject("avatar"))
            // Holders are recycled, so the check state is always re-read from `picked`.
            h.v.check.isChecked = id in picked
            h.v.root.setOnClickListener {
                // `shown` is not rebuilt here, so an unticked user keeps its row until the next
                // search.
                if (id in picked) picked.remove(id) else picked[id] = u
                h.v.check.isChecked = id in picked
                updatePicked()
            }
        }
    }
}
