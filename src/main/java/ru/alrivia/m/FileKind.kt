package ru.alrivia.m

import java.net.URLDecoder

object FileKind {
    private val IMG = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")
    private val VID = setOf("mp4", "mov", "m4v", "webm", "mkv", "3gp")
    private val AUD = setOf("m4a", "mp3", "ogg", "oga", "opus", "aac", "wav", "amr")

    fun name(url: String): String {
        val last = url.substringAfterLast('/')
        // The query string is cut off before decoding. A malformed escape makes decoding throw,
        // and then the raw last segment is returned, still without the query.
        return try { URLDecoder.decode(last.substringBefore('?'), "UTF-8") } catch (e: Throwable) { last.substringBefore('?') }
    }

    /**
     * A name with no dot gives "", which matches none of the sets. For example,
     * "x/Pic%201.JPG?s=1" gives "jpg".
     */
    private fun ext(url: String): String = name(url).substringAfterLast('.', "").lowercase()

    fun isVoice(url: String): Boolean = name(url).startsWith("voice-")

    fun isImage(url: String) = ext(url) in IMG
    fun isVideo(url: String) = ext(url) in VID
    fun isAudio(url: String) = isVoice(url) || ext(url) in AUD

    /**
     * Voice is checked first, so "voice-a.m4a" is labelled as voice rather than audio.
     */
    fun label(url: String): String = when {
        isVoice(url) -> "🎤 Голосовое"
        isImage(url) -> "🖼 Фото"
        isVideo(url) -> "🎬 Видео"
        isAudio(url) -> "🎵 Аудио"
        else -> "📎 " + name(url)
    }
}
