package ru.alrivia.m

import androidx.core.text.HtmlCompat

/** Rich-текст ботов: внутренняя разметка XHTML-IM <body> → текст со ссылками (URLSpan). */
object RichText {
    fun render(rich: String): CharSequence =
        HtmlCompat.fromHtml(rich, HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()

    fun plain(rich: String): String = render(rich).toString().trim()
}
