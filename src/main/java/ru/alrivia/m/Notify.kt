/*
 * Builds and posts chat notifications on the high-importance messages channel, one per chat, under
 * an id derived from the chat id, so a newer message replaces the older one and clear can cancel
 * it. message skips muted chats and builds its title and text through Hub and RichText before
 * calling show. MessagingService calls show directly with text taken from the push. ensureChannels
 * must run before posting on Android O and later, because a notification sent to a channel that
 * does not exist is not shown.
 */
package ru.alrivia.m

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notify {
    const val MESSAGES = "messages"   // канал сообщений
    const val SERVICE = "service"     // служебный канал, тихий и без значка

    fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26; creating a channel that already exists keeps the user's
        // changes to it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(SERVICE, "Соединение", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Приём сообщений в фоне без Google Play"
            setShowBadge(false)
        })
    }

    /** Детерминированный id уведомления по чату — для замены и гашения. */
    fun nid(chat: String) = chat.hashCode() and 0x7FFFFFFF

    fun chatIntent(ctx: Context, chat: String): PendingIntent {
        val i = Intent(ctx, ChatActivity::class.java).putExtra("chat", chat)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using nid as the request code gives each chat its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the chat extra when that intent is reused.
        return PendingIntent.getActivity(ctx, nid(chat), i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Заголовок уведомления: для группы — «автор · название группы», иначе имя собеседника. */
    fun title(chat: String, author: String): String =
        Hub.rooms[chat]?.let { "${Hub.name(author)} · ${it.title.ifBlank { it.group }}" }
            ?: Hub.name(chat)

    /** Текст уведомления: разметка снимается, для файла без подписи — его вид. */
    fun preview(m: Msg): String =
        when {
            m.rich != null -> RichText.plain(m.rich)
            // A file whose body is blank or equal to the file name is shown by its kind label
            // instead.
            m.file != null && (m.body.isBlank() || m.body == m.file) -> FileKind.label(m.file)
            else -> m.body
        }.let { if (m.fwd != null) "↪ $it" else it }   // пересланное помечаем стрелкой

    /** Уведомление о сообщении; по заглушённому чату — молчим. */
    fun message(ctx: Context, m: Msg) {
        // Only the mute state is checked here; whether the chat is open on screen is not.
        if (Muted.isMuted(ctx, m.chat)) return
        show(ctx, m.chat, title(m.chat, m.author), preview(m))
    }

    fun show(ctx: Context, chat: String, title: String, text: String) {
        val notifm = NotificationManagerCompat.from(ctx)
        // Returns without posting when the user has turned off notifications for the app.
        if (!notifm.areNotificationsEnabled()) return
        val n = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            // BigTextStyle показывает длинный текст целиком при раскрытии
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(chatIntent(ctx, chat))
            .build()
        // Any failure while posting is swallowed, so a notification problem never reaches the
        // caller.
        try { notifm.notify(nid(chat), n) } catch (_: Throwable) {}
    }

    fun clear(ctx: Context, chat: String) {
        try { NotificationManagerCompat.from(ctx).cancel(nid(chat)) } catch (_: Throwable) {}
    }

    fun clearAll(ctx: Context) {
        try { NotificationManagerCompat.from(ctx).cancelAll() } catch (_: Throwable) {}
    }

    /** Устройство отключено от аккаунта — просим войти заново. */
    fun signedOut(ctx: Context) {
        val open = Intent(ctx, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val n = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Нужно войти заново")
            .setContentText("Это устройство отключено от аккаунта")
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 1, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The fixed id 1 means repeated sign-out notices replace each other rather than stacking.
        try { NotificationManagerCompat.from(ctx).notify(1, n) } catch (_: Throwable) {}
    }
}
