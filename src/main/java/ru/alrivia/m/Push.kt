package ru.alrivia.m

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Push-токен FCM ↔ портал. Без Google Play / Firebase молча ничего не делает. */
object Push {
    private const val TAG = "Push"
    private const val WAIT_S = 5L

    /** Вызывается на рабочем потоке; не бросает. */
    fun register() {
        runCatching { Tasks.await(FirebaseMessaging.getInstance().token, WAIT_S, TimeUnit.SECONDS) }
            .onSuccess { send(it) }
            .onFailure { Log.i(TAG, "push недоступен: ${it.message}") }
    }

    fun send(token: String) {
        val id = Session.deviceId
        if (!Session.loggedIn || id <= 0) return
        runCatching { Net.api("PUT", "/devices/$id/push", JSONObject().put("token", token)) }
            .onFailure { Log.w(TAG, "token: ${it.message}") }
    }

    /** Снимает токен у Firebase и на портале (ошибку портала ловит Hub.logout). */
    fun unregister() {
        runCatching { Tasks.await(FirebaseMessaging.getInstance().deleteToken(), WAIT_S, TimeUnit.SECONDS) }
        val id = Session.deviceId
        if (id > 0) Net.api("PUT", "/devices/$id/push", JSONObject().put("token", JSONObject.NULL))
    }
}
