/*
 * Starts the app's launcher activity against the local portal, follows at most one hand-off to a
 * started activity, then walks the window's view tree depth first and prints the text of each
 * visible view.
 */
package ru.alrivia.m

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Запуск приложения в его хосте (Robolectric): App из манифеста, экран-лаунчер, портал — локальная
 * заглушка. Печатает экран, на который пришли. Не тест: запускается по имени (README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The portal address must be set before the first activity is built.
        Session.portal = Portal.url
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
        // Заставка сразу передаёт управление следующему экрану.
        shadowOf(app).nextStartedActivity?.let {
            intent = it
            screen = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<android.app.Activity>, it).setup().get()
        }
        println("Экран: " + screen.javaClass.simpleName)
        fun walk(v: View) {
            // An invisible view is skipped together with all its children.
            if (v.visibility != View.VISIBLE) return
            // An input field prints its text, or its hint when empty, marked as a field.
            if (v is EditText) println("[поле] " + (v.text.ifEmpty { v.hint ?: "" }))
            else if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.window.decorView)
    }
}
