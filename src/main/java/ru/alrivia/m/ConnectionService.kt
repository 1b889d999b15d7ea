/*
 * Keeps the shared Hub alive inside a foreground service that shows an ongoing low-priority
 * notification. Background mode is switched on and off through a "background" flag in the
 * "settings" preferences, which defaults to on. onCreate promotes the service to foreground before
 * starting Hub, and stops the service if that fails. onStartCommand stops the service when
 * Session.loggedIn is false. The companion helpers start the service only when the user is logged
 * in and the flag is set.
 */
package ru.alrivia.m

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** «Фоновое соединение»: держит единый [Hub] живым в foreground-сервисе.
 *  Отключается в Настройках. */
class ConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Foreground promotion has to come first because the service is started through
        // startForegroundService, and the platform requires that call to be followed by
        // startForeground.
        if (!startForegroundNotif()) {
            // Не удалось стать foreground — останавливаемся
            try { stopSelf() } catch (_: Throwable) {}
            return
        }
        Hub.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // NOT_STICKY when logged out, so the system will not recreate a service that would only
        // stop again.
        if (!Session.loggedIn) { stopSelf(); return START_NOT_STICKY }
        Hub.start()
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Смахнули из «недавних» — рестартуемся, если включено и залогинены
        try { startIfEnabled(this) } catch (_: Throwable) {}
        super.onTaskRemoved(rootIntent)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {                 // системный таймаут foreground-сервиса
        // Removes the ongoing notification as well, so it does not outlive the stopped service.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        try { stopSelf() } catch (_: Throwable) {}
    }

    /** Возвращает true, если foreground удалось запустить. */
    private fun startForegroundNotif(): Boolean {
        Notify.ensureChannels(this)
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif: Notification = NotificationCompat.Builder(this, Notify.SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("На связи")
            .setContentText("Приём сообщений в фоне")
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)   // не дублировать цифру на лаунчере
            .setContentIntent(open).build()
        // If the typed call throws, one untyped attempt follows, and false is returned only when
        // both attempts throw.
        return try {
            if (Build.VERSION.SDK_INT >= 34)          // Android 14+: тип FGS specialUse
                startForeground(ONGOING_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(ONGOING_ID, notif)
            true
        } catch (e: Exception) {
            try { startForeground(ONGOING_ID, notif); true } catch (_: Exception) { false }
        }
    }

    companion object {
        /**
         * The same id on every start lets the notification be reused instead of duplicated.
         */
        private const val ONGOING_ID = 424242

        /**
         * A missing key reads as true, so background mode is on until the user turns it off.
         */
        fun enabled(ctx: Context): Boolean =
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("background", true)

        fun setEnabled(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("background", on).apply()
            // apply updates the in-memory preferences at once, so startIfEnabled already sees the
            // new value.
            if (on) startIfEnabled(ctx) else stop(ctx)
        }

        /** запускает сервис, если пользователь залогинен и фон включён */
        fun startIfEnabled(ctx: Context) {
            if (Session.loggedIn && enabled(ctx)) {
                try { ContextCompat.startForegroundService(ctx, Intent(ctx, ConnectionService::class.java)) }
                catch (_: Throwable) {} // платформа может отклонить запуск FGS - не падаем
            }
        }
        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, ConnectionService::class.java)) } catch (_: Throwable) {}
        }
    }
}
