package ru.alrivia.m

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream

/**
 * Session is initialized first because Session.loggedIn is read later in this method and in the
 * started-screen callback.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        Hub.init(this)
        Notify.ensureChannels(this)
        // Glide грузит медиа тем же OkHttp-клиентом, что и Net.
        Glide.get(this).registry.replace(
            GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(Net.http)
        )
        // При появлении сети Hub сразу переподключается.
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { Hub.kick() }
            })
        }
        // Считаем видимые экраны: «приложение на экране» = приложение на переднем
        // плане (между первым onStarted и последним onStopped).
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                // Hub starts only when the count goes from 0 to 1, meaning the app has just come
                // to the foreground.
                started++
                if (started == 1 && Session.loggedIn) Hub.start()
            }
            // Guarded so that an unmatched stop cannot push the count below zero.
            override fun onActivityStopped(a: Activity) { if (started > 0) started-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // Cold start, когда сессия уже есть.
        if (Session.loggedIn) {
            ConnectionService.startIfEnabled(this)
            Hub.start()
        }
    }
    companion object {
        /**
         * Only the main-thread lifecycle callbacks write this, since ++ and -- are not atomic.
         * Volatile lets readers on other threads see the latest value.
         */
        @Volatile private var started = 0
        /** true пока хоть один экран приложения на переднем плане */
        val foreground: Boolean
            get() = started > 0
    }
}
