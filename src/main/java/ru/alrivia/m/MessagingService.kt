/*
 * Handles push events: a new token goes to Push.send on its own thread, and each incoming message
 * may post a notification for its chat before Hub.start runs.
 */
package ru.alrivia.m

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Входящие push: показываем уведомление и будим Hub. */
class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A fresh thread keeps Push.send off the thread that delivers the callback.
        Thread { Push.send(token) }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val cid = data["chat"].orEmpty()
        // Не показываем, если чат сейчас открыт на экране или заглушён.
        if (cid.isNotEmpty() && !(App.foreground && cid in Hub.activeChats) && !Muted.isMuted(this, cid)) {
            Notify.show(this, cid,
                data["title"] ?: "Новое сообщение",
                data["body"] ?: "")
        }
        // Hub.start runs for every message, including ones with no chat id or whose chat is open
        // or muted.
        Hub.start()
    }
}
