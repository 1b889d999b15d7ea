package ru.alrivia.m

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.alrivia.m.databinding.ActivityProfileBinding

/** Свой профиль: имя, «о себе», цвет аватара, фоновое соединение, уведомления, выход. */
class ProfileActivity : AppCompatActivity() {

    private lateinit var b: ActivityProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(b.root)

        val u = Session.user
        b.nickname.setText(Session.nickname)
        b.about.setText(if (u.isNull("about")) "" else u.optString("about"))
        b.version.text = "Версия " + BuildConfig.VERSION_NAME
        bindAva()

        b.back.setOnClickListener { finish() }
        b.ava.setOnClickListener { pickColor() }
        b.save.setOnClickListener {
            val nick = b.nickname.text.toString().trim()
            if (nick.isEmpty()) { b.nickname.error = "Введите имя"; return@setOnClickListener }
            save(JSONObject().put("nickname", nick).put("about", b.about.text.toString().trim()))
        }
        b.background.isChecked = ConnectionService.enabled(this)
        b.background.setOnCheckedChangeListener { _, on -> ConnectionService.setEnabled(this, on) }
        b.notifySettings.setOnClickListener {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
        b.logout.setOnClickListener {
            AlertDialog.Builder(this).setMessage("Выйти из аккаунта?")
                .setPositiveButton("Выйти") { _, _ ->
                    Hub.logout {
                        startActivity(Intent(this, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                    }
                }
                .setNegativeButton("Отмена", null).show()
        }
    }

    private fun bindAva() {
        val p = Hub.store.profile(Session.jid)
        Avatars.bind(b.avaText, b.avaPhoto, Session.nickname, p?.avatar ?: Session.user.optJSONObject("avatar"))
    }

    private fun pickColor() {
        val names = Avatars.colorNames
        AlertDialog.Builder(this).setTitle("Цвет аватара")
            .setItems(names.map { COLOR_LABELS[it] ?: it }.toTypedArray()) { _, i ->
                save(JSONObject().put("color", names[i]))
            }
            .setNegativeButton("Отмена", null).show()
    }

    /** POST /profile; ответ становится Session.user и попадает в кэш профилей. */
    private fun save(body: JSONObject) {
        b.save.isEnabled = false
        lifecycleScope.launch {
            try {
                val u = withContext(Dispatchers.IO) { Net.post("/profile", body) }.getJSONObject("user")
                Session.user = u
                Hub.saveProfile(u)
                bindAva()
                toast("Сохранено")
            } catch (e: Exception) {
                toast(e.message ?: "Нет связи с сервером")
            } finally {
                b.save.isEnabled = true
            }
        }
    }

    companion object {
        private val COLOR_LABELS = mapOf(
            "indigo" to "Индиго", "blue" to "Синий", "teal" to "Бирюзовый", "green" to "Зелёный",
            "amber" to "Янтарный", "orange" to "Оранжевый", "red" to "Красный", "violet" to "Фиолетовый"
        )
    }
}
