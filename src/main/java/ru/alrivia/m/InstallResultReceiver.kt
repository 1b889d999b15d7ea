/*
 * Reacts to the package installer's status broadcast after an update install. It shows the system
 * confirmation screen when the user must act, shows a long error toast for any status other than
 * success, and does nothing on success.
 */
package ru.alrivia.m

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/** Результат установки обновления: либо просим подтвердить, либо пишем ошибку. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getParcelableExtra overload exists only from API 33, so older versions use
            // the deprecated untyped one.
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            // A receiver's Context is not an Activity, so the launch needs a new task.
            confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // A missing EXTRA_INTENT makes confirm!! throw NullPointerException, which the
                // catch below swallows like any launch failure.
                context.startActivity(confirm!!)
            } catch (_: Exception) {
                // Система не открыла диалог подтверждения.
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // A null or blank message leaves the toast text without the colon suffix.
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            Toast.makeText(
                context,
                "Не удалось установить обновление" + if (msg.isNullOrBlank()) "" else ": $msg",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    companion object {
        const val ACTION = "ru.alrivia.m.INSTALL_RESULT"
    }
}
