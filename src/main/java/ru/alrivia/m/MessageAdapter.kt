/*
 * Renders a chat's messages in a RecyclerView, one bubble per message, with day separators, author
 * series, avatars, quotes, attachments, link previews and delivery status. set() replaces the
 * whole list and returns where the previously first message now sits, so the caller can keep its
 * scroll position. onBindViewHolder looks at each message's neighbours to decide separators and
 * series, then hands the content to bindQuote, bindFile and bindOg. Link preview data is fetched
 * once per URL on the IO dispatcher, kept in ogCache, and a titled result triggers a full rebind.
 * flash() and the preview fetch run in the activity's lifecycleScope.
 */
package ru.alrivia.m

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.alrivia.m.databinding.ItemMessageBinding
import java.util.concurrent.ConcurrentHashMap

class MessageAdapter(private val activity: ChatActivity) :
    RecyclerView.Adapter<MessageAdapter.H>() {

    /**
     * Current snapshot that positions index into. Only set() replaces it, and every binding reads
     * it.
     */
    private var items: List<Msg> = emptyList()
    /**
     * Only one message can be highlighted at a time. A new flash overwrites the previous id.
     */
    private var flashId: String? = null
    /**
     * Maps a URL to its preview JSON. A failed fetch is stored as an empty object, so it is not
     * fetched again.
     */
    private val ogCache = ConcurrentHashMap<String, JSONObject>()
    /**
     * URLs whose fetch has already started. Nothing here removes them, so add() lets each URL
     * through only once.
     */
    private val ogLoading = ConcurrentHashMap.newKeySet<String>()
    /**
     * Matches http or https up to whitespace, angle brackets or quotes.
     */
    private val urlRe = Regex("""https?://[^\s<>"']+""")

    /**
     * The anchor is the id of the old first item. Example: the old list starts with "a", and two
     * older messages are prepended, so "a" is at index 2 and set returns 2. It returns 0 when the
     * old list was empty, the anchor is gone, or the anchor is still first.
     */
    fun set(list: List<Msg>): Int {
        val anchorId = items.firstOrNull()?.id
        items = list
        notifyDataSetChanged()
        if (anchorId == null) return 0
        val i = list.indexOfFirst { it.id == anchorId }
        return if (i > 0) i else 0
    }

    fun positionOf(id: String): Int = items.indexOfFirst { it.id == id }

    /** Кратко подсвечивает сообщение: пузырь полупрозрачный на 1,5 с. */
    fun flash(id: String) {
        flashId = id
        // The position is looked up again after the delay because set() may have reordered the
        // list in the meantime.
        val p = positionOf(id); if (p >= 0) notifyItemChanged(p)
        activity.lifecycleScope.launch {
            delay(1500); flashId = null
            val q = positionOf(id); if (q >= 0) notifyItemChanged(q)
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H =
        H(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: H, pos: Int) {
        val b = h.v
        val m = items[pos]
        val prev = items.getOrNull(pos - 1)
        val next = items.getOrNull(pos + 1)
        val isGroup = activity.isGroup

        // день
        val newDay = prev == null || dayKey(prev.ts) != dayKey(m.ts)
        // A separator appears above the first message and wherever dayKey differs from the
        // previous message's.
        b.day.visibility = if (newDay) View.VISIBLE else View.GONE
        if (newDay) b.day.text = dayTitle(m.ts)

        val mine = m.mine
        b.row.gravity = if (mine) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        b.bubble.setBackgroundResource(if (mine) R.drawable.bubble_out else R.drawable.bubble_in)
        // The alpha is reset to 1 for every other message because holders are reused.
        b.bubble.alpha = if (m.id == flashId) 0.55f else 1f

        // серия одного автора
        val sameAuthorAsPrev = !newDay && prev?.author == m.author && prev?.mine == m.mine
        // A series continues only within one day. The start of a series also compares mine, while
        // its end compares only author and day. Messages inside a series get no top margin, and
        // the others get 6dp.
        val lastOfSeries = next == null || next.author != m.author || dayKey(next.ts) != dayKey(m.ts)
        (b.row.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
            if (sameAuthorAsPrev) 0 else dp(activity, 6)

        // аватар — только у входящих в группе, и только у последнего в серии
        if (isGroup && !mine) {
            // INVISIBLE rather than GONE keeps the avatar's space, so the bubbles of one series
            // stay aligned.
            b.ava.visibility = if (lastOfSeries) View.VISIBLE else View.INVISIBLE
            if (lastOfSeries) {
                Avatars.bind(b.avaText, b.avaPhoto, Hub.name(m.author),
                    Hub.store.profile(m.author)?.avatar)
            }
            b.ava.setOnClickListener { activity.userCard(m.author) }
            Hub.ensureProfile(m.author)
        } else {
            b.ava.visibility = View.GONE
        }

        // имя автора — в группе у входящих, только в начале серии
        val header = isGroup && !mine && !sameAuthorAsPrev
        b.author.visibility = if (header) View.VISIBLE else View.GONE
        if (header) {
            b.author.text = Hub.name(m.author)
            b.author.setTextColor(Avatars.color(Hub.store.profile(m.author)?.avatar?.optString("color"), Hub.name(m.author)))
        }

        // действия по долгому нажатию (и по одиночному — при ошибке отправки)
        val longPress = View.OnLongClickListener { activity.actions(m); true }
        // The same listener is set on the body too, so a long press on the text itself also opens
        // the actions.
        b.bubble.setOnLongClickListener(longPress)
        b.body.setOnLongClickListener(longPress)
        // A tap opens the actions only for failed messages. Passing null clears a listener left by
        // a reused holder.
        b.bubble.setOnClickListener(if (m.status == Msg.FAILED) View.OnClickListener { activity.actions(m) } else null)

        // === содержимое пузыря ===
        if (m.deleted) {
            // Deleted messages hide every content part and show a muted placeholder with only the
            // time. The early return skips the later steps, so there is no edit mark, no status
            // and no link preview.
            b.fwd.visibility = View.GONE; b.quote.visibility = View.GONE
            b.media.visibility = View.GONE; b.file.visibility = View.GONE; b.og.visibility = View.GONE
            b.body.visibility = View.VISIBLE
            b.body.text = "Сообщение удалено"
            b.body.setTextColor(ContextCompat.getColor(activity, R.color.muted))
            b.body.movementMethod = null
            b.meta.text = hm(m.ts)
            b.meta.setTextColor(ContextCompat.getColor(activity, R.color.muted))
            return
        }
        // This restores the normal colour, because the holder may last have shown a deleted
        // message.
        b.body.setTextColor(ContextCompat.getColor(activity, R.color.text))

        // пересланное
        b.fwd.visibility = if (m.fwd != null) View.VISIBLE else View.GONE
        b.fwd.text = "Переслано от ${m.fwd}"

        // цитата
        bindQuote(b, m)

        // файл / картинка / видео
        bindFile(b, m)

        // When there is a file, a blank body or one equal to the file reference is hidden.
        // Example: file "x.jpg" with body "x.jpg" gives "".
        val textBody = if (m.file != null && (m.body.isBlank() || m.body == m.file)) "" else m.body
        if (textBody.isBlank()) {
            b.body.visibility = View.GONE
        } else {
            b.body.visibility = View.VISIBLE
            if (m.rich != null) {
                // Rich bodies get LinkMovementMethod so their spans are clickable. Plain bodies go
                // through activity.linkify instead.
                b.body.text = RichText.render(m.rich)
                b.body.movementMethod = LinkMovementMethod.getInstance()
            } else {
                b.body.text = textBody
                activity.linkify(b.body)
            }
        }

        // превью ссылки (первый URL в тексте)
        bindOg(b, m.rich?.let { RichText.plain(it) } ?: textBody)

        // === время + статус ===
        val status = when {
            // Only the user's own messages carry a status suffix.
            !mine -> ""
            m.status == Msg.UPLOADING -> {
                // p is multiplied by 100 and truncated. Example: 0.427 shows " 42%". Without a
                // progress entry only the hourglass is shown.
                val p = Hub.progress[m.id]      // процент загрузки/отправки
                " ⏳${if (p != null) " ${(p * 100).toInt()}%" else ""}"
            }
            m.status == Msg.FAILED -> " ⚠ не отправлено"
            m.status == Msg.PENDING -> " 🕓"
            // SENT and any group message show one tick. Higher statuses in direct chats show two
            // ticks, and READ is also coloured as accent.
            m.status == Msg.SENT || isGroup -> " ✓"   // в группах все «просто отправлено»
            else -> " ✓✓"
        }
        // The edited prefix comes before the time, then the status suffix.
        b.meta.text = (if (m.edited) "изм. " else "") + hm(m.ts) + status
        b.meta.setTextColor(ContextCompat.getColor(activity,
            when {
                // Own failed messages are coloured danger, own read messages in direct chats are
                // accent, and everything else is muted.
                m.status == Msg.FAILED && mine -> R.color.danger
                m.status == Msg.READ && mine && !isGroup -> R.color.accent
                else -> R.color.muted
            }))
    }

    private fun bindQuote(b: ItemMessageBinding, m: Msg) {
        val qid = m.replyId
        if (qid == null) { b.quote.visibility = View.GONE; return }
        // The quoted message comes from the local store. If it is absent, the labels are generic
        // and tapping does nothing.
        val q = Hub.store.get(m.chat, qid)
        b.quote.visibility = View.VISIBLE
        b.quoteWho.text = when {
            q == null -> "Ответ"
            q.mine -> "Вы"
            else -> Hub.name(q.author)
        }
        b.quoteText.text = when {
            q == null -> "сообщение не загружено"
            q.deleted -> "сообщение удалено"
            else -> Notify.preview(q)
        }
        // тап — прыжок к исходному сообщению
        b.quote.setOnClickListener { if (q != null) activity.scrollTo(q) }
    }

    private fun bindFile(b: ItemMessageBinding, m: Msg) {
        val f = m.file
        // исходящее ещё загружается (или не отправлено) — показываем имя локального файла
        if (f == null && (m.status == Msg.UPLOADING || (m.status == Msg.FAILED && m.body.isEmpty()))) {
            // The last segment of the local path is shown, falling back to "файл" when there is no
            // path or segment. A tap does nothing, but a long press still opens the actions.
            val lp = Hub.store.localPath(m.chat, m.id)
            val name = lp?.let { Uri.parse(it).lastPathSegment } ?: "файл"
            b.media.visibility = View.GONE
            b.file.visibility = View.VISIBLE
            b.file.text = "📎 $name"
            b.file.setOnClickListener(null)
            b.file.setOnLongClickListener { activity.actions(m); true }
            return
        }
        // With no file and no upload in progress, both attachment views are hidden.
        if (f == null) {
            b.media.visibility = View.GONE; b.file.visibility = View.GONE; return
        }
        when {
            // Images and videos share the media container. Only video shows the play overlay, plus
            // a dark grey placeholder while the frame loads.
            FileKind.isImage(f) -> {
                b.file.visibility = View.GONE
                b.media.visibility = View.VISIBLE
                b.play.visibility = View.GONE
                Glide.with(activity).load(Net.abs(f)).into(b.image)
                b.media.setOnClickListener { activity.openFile(m) }
            }
            FileKind.isVideo(f) -> {
                b.file.visibility = View.GONE
                b.media.visibility = View.VISIBLE
                b.play.visibility = View.VISIBLE
                Glide.with(activity).load(Net.abs(f))
                    .placeholder(ColorDrawable(0xFF444444.toInt()))
                    .into(b.image)
                b.media.setOnClickListener { activity.openFile(m) }
            }
            else -> {
                b.media.visibility = View.GONE
                b.file.visibility = View.VISIBLE
                // Audio shows pause while activity.playingId matches this message and play
                // otherwise. Voice notes get a fixed label instead of the file name.
                b.file.text = if (FileKind.isAudio(f))
                    "${if (activity.playingId == m.id) "⏸" else "▶"} ${if (FileKind.isVoice(f)) "Голосовое сообщение" else FileKind.name(f)}"
                else "📎 ${FileKind.name(f)}"
                b.file.setOnClickListener { activity.openFile(m) }
                b.file.setOnLongClickListener { activity.actions(m); true }
            }
        }
        // The long press is set on the media container whatever the file kind.
        b.media.setOnLongClickListener { activity.actions(m); true }
    }

    private fun bindOg(b: ItemMessageBinding, text: String) {
        val url = urlRe.find(text)?.value?.trimEnd('.', ',', ')', '!', '?')
        if (url == null) { b.og.visibility = View.GONE; return }
        val cached = ogCache[url]
        // Until the result arrives the preview stays hidden. Later binds of the same URL find it
        // in ogLoading and start nothing.
        if (cached == null) {
            b.og.visibility = View.GONE
            if (ogLoading.add(url)) {
                activity.lifecycleScope.launch {
                    val og = withContext(Dispatchers.IO) {
                        try { Net.get("/og?url=${Net.q(url)}").optJSONObject("og") } catch (_: Throwable) { null }
                    }
                    // Storing an empty object on failure makes later binds see a blank title and
                    // stay hidden without fetching again.
                    ogCache[url] = og ?: JSONObject()
                    // The whole list is refreshed because any bound row may contain this URL.
                    // Results without a title cause no refresh.
                    if (og != null && og.optString("title").isNotBlank()) notifyDataSetChanged()
                }
            }
            return
        }
        val og = cached
        val title = og.optString("title")
        if (title.isBlank()) { b.og.visibility = View.GONE; return }
        b.og.visibility = View.VISIBLE
        // When the site is blank, the URL's host is shown, or an empty string if there is no host.
        b.ogSite.text = og.optString("site").ifBlank { Uri.parse(url).host ?: "" }
        b.ogTitle.text = og.optString("title")
        b.ogDesc.text = og.optString("description")
        b.ogDesc.visibility = if (og.optString("description").isBlank()) View.GONE else View.VISIBLE
        val img = og.optString("image")
        if (img.isNotBlank()) {
            b.ogImage.visibility = View.VISIBLE
            Glide.with(activity).load(Net.abs(img)).into(b.ogImage)
        } else {
            // важно: сбрасываем картинку предыдущего пузыря (RecyclerView переиспользует вью)
            Glide.with(activity).clear(b.ogImage)
            b.ogImage.visibility = View.GONE
        }
        b.og.setOnClickListener {
            // Errors are swallowed, for example when no app can handle ACTION_VIEW.
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
        }
    }

    /**
     * Holds the inflated binding. Every view access in onBindViewHolder goes through v.
     */
    inner class H(val v: ItemMessageBinding) : RecyclerView.ViewHolder(v.root)
}
