/*
 * Binds a user or group avatar onto a pair of views: a TextView drawn as a colored circle and an
 * ImageView for photos. bind loads the photo through Glide when the avatar JSON has type "photo"
 * and a non-empty url. Otherwise it clears and hides the image and fills the circle with the named
 * color, or one picked by hashing the name, showing an emoji or the initial. Text size always
 * derives from a base sp cached in the view tag on first use, so rebinding a reused view does not
 * compound the scaling.
 */
package ru.alrivia.m

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.util.Locale
import org.json.JSONObject

/** Привязка аватаров пользователей и групп к view. */
object Avatars {
    // имя цвета → RGB
    private val COLORS = linkedMapOf(
        "indigo" to 0x4F5BD5, "blue" to 0x2B7FD8, "teal" to 0x21908D,
        "green" to 0x3D9A5C, "amber" to 0xB98218, "orange" to 0xC26A25,
        "red" to 0xBD4340, "violet" to 0x7D4BC4
    )

    /**
     * Order follows insertion into the linked map, so it matches the fallback indexing in color.
     */
    val colorNames: List<String>
        get() = COLORS.keys.toList()

    // Строковый хэш (h * 31 + c), всегда неотрицательный
    private fun hash(s: String): Int {
        var h = 0
        for (c in s) h = h * 31 + c.code
        // abs(Int.MIN_VALUE) overflows and stays negative, so that single value maps to 0 to keep
        // the modulo index valid.
        return if (h == Int.MIN_VALUE) 0 else kotlin.math.abs(h)
    }

    fun color(key: String?, seed: String = ""): Int {
        // A null or unknown key falls back to hashing the seed: seed "A" gives 65, and 65 % 8 = 1
        // picks blue; an empty seed hashes to 0, which picks indigo.
        val rgb = COLORS[key] ?: COLORS.values.toList()[hash(seed) % COLORS.size]
        return Color.rgb(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
    }

    // Кешируем базовый размер текста в sp в теге view, чтобы повторный bind
    // не накручивал его кратно.
    private fun baseSizeSp(tv: TextView): Float {
        (tv.getTag(R.id.ava_base_size) as? Float)?.let { return it }
        // textSize is in pixels; dividing by scaledDensity converts it back to sp for setTextSize.
        val sp = tv.textSize / tv.resources.displayMetrics.scaledDensity
        tv.setTag(R.id.ava_base_size, sp)
        return sp
    }

    fun initial(name: String?): String {
        // Пустое имя даёт "?", не крашимся на substring
        val t = (name ?: "").trim()
        return if (t.isEmpty()) "?" else t.substring(0, 1).uppercase(Locale.ROOT)
    }

    /** Аватар: фото или цветной круг с инициалом/эмодзи. */
    fun bind(text: TextView, photo: ImageView, name: String?, av: JSONObject?) {
        val nm = name ?: ""
        val type = av?.optString("type")
        if (av != null && type == "photo" && av.optString("url").isNotEmpty()) {
            // INVISIBLE rather than GONE keeps the text view's layout space while the photo shows.
            text.visibility = View.INVISIBLE
            photo.visibility = View.VISIBLE
            Glide.with(photo).load(Net.abs(av.optString("url"))).circleCrop().into(photo)
            return
        }
        // Cancels any pending photo load so a late result cannot overwrite the placeholder on a
        // reused view.
        Glide.with(photo).clear(photo)
        photo.setImageDrawable(null)
        photo.visibility = View.GONE
        text.visibility = View.VISIBLE
        text.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(av?.optString("color"), nm))
        }
        // Базовый размер из кеша — повторный bind иначе копит множитель
        val base = baseSizeSp(text)
        if (av != null && type == "emoji" && av.optString("emoji").isNotBlank()) {
            text.text = av.optString("emoji")
            // Emoji are drawn at 1.2 times the cached base size, never the current size.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, base * 1.2f)
        } else {
            text.text = initial(nm)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, base)
        }
    }

    /**
     * Аватар-плейсхолдер для группы: синий круг с иконкой или «#».
     */
    fun bindGroup(text: TextView, photo: ImageView, icon: String? = null) {
        Glide.with(photo).clear(photo)
        photo.setImageDrawable(null)
        photo.visibility = View.GONE
        text.visibility = View.VISIBLE
        text.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(0x2B, 0x9A, 0xE8))
        }
        // A null or blank icon falls back to "#".
        text.text = icon?.takeIf { it.isNotBlank() } ?: "#"
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSizeSp(text))
    }
}
