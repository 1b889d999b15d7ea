package ru.alrivia.m

import android.content.Context
import android.widget.Toast
import java.util.Calendar

fun toast(ctx: Context, text: String) { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
@JvmName("toastOn")
fun Context.toast(text: String) = toast(this, text)

fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOn")
fun Context.dp(n: Int): Int = dp(this, n)

private val MONTHS = arrayOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
    "сентября", "октября", "ноября", "декабря")
private val MONTHS_SHORT = arrayOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

private fun cal(ts: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ts }

/** Номер календарного дня (местное время): год * 1000 + день года. */
fun dayKey(ts: Long): Int = cal(ts).let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

private fun daysAgo(ts: Long): Int? {
    val c = Calendar.getInstance()
    if (dayKey(ts) == dayKey(c.timeInMillis)) return 0
    c.add(Calendar.DAY_OF_YEAR, -1)
    return if (dayKey(ts) == dayKey(c.timeInMillis)) 1 else null
}

fun hm(ts: Long): String = cal(ts).let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

/** «5 марта», с годом — если не в этом году. */
private fun dayMonth(ts: Long): String {
    val c = cal(ts)
    val s = "${c.get(Calendar.DAY_OF_MONTH)} ${MONTHS[c.get(Calendar.MONTH)]}"
    return if (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) s else "$s ${c.get(Calendar.YEAR)}"
}

fun dayTitle(ts: Long): String = when (daysAgo(ts)) { 0 -> "Сегодня"; 1 -> "Вчера"; else -> dayMonth(ts) }

fun listTime(ts: Long): String = when (daysAgo(ts)) {
    0 -> hm(ts)
    1 -> "вчера"
    else -> cal(ts).let { "${it.get(Calendar.DAY_OF_MONTH)} ${MONTHS_SHORT[it.get(Calendar.MONTH)]}" }
}

fun lastSeenText(at: Long): String {
    val ago = System.currentTimeMillis() - at
    return "был(а) в сети " + when {
        ago < 60_000 -> "только что"
        ago < 3_600_000 -> "${ago / 60_000} мин. назад"
        daysAgo(at) == 0 -> "в " + hm(at)
        daysAgo(at) == 1 -> "вчера в " + hm(at)
        else -> dayMonth(at)
    }
}
