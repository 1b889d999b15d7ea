/*
 * Runs a single sign-in screen whose flow state is the step counter. setStep reshapes the form for
 * a step, go validates the fields and builds one JSON request that grows with each step, and the
 * coroutine result picks the next step or finishes login. Network calls run on the IO dispatcher
 * inside lifecycleScope, and UI updates resume on the main thread once withContext returns. The
 * portal address and certificate mode are kept in Session and can be changed in a dialog before
 * signing in.
 */
package ru.alrivia.m

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.alrivia.m.databinding.ActivityLoginBinding

/**
 * Вход в аккаунт: адрес почты → код с письма → (при первом входе) имя.
 *
 * Логика шагов:
 *   0  ввод почты              → POST /auth/code
 *   1  ввод кода               → POST /auth/code/confirm
 *   2  ввод имени (новый акк.) → ещё раз /auth/code/confirm с nickname
 * Если сервер просит "nickname" — переходим к шагу 2; если в ответе есть "xmpp" —
 * сессия сохраняется и открывается главный экран.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only when no session exists; on the logged-in path onCreate returns first, so no
     * view code may run there.
     */
    private lateinit var viewBinding: ActivityLoginBinding
    /**
     * Written only by setStep; go reads it to choose the request fields and, through asked, the
     * endpoint.
     */
    private var step = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.loggedIn) { openMain(); return }
        viewBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.go.setOnClickListener { go() }
        // Back always returns to step 0, which re-enables the email field so the address can be
        // corrected.
        viewBinding.back.setOnClickListener { setStep(0) }
        viewBinding.server.setOnClickListener { askServer() }

        // Enter на любом поле жмёт основную кнопку.
        arrayOf(viewBinding.email, viewBinding.code, viewBinding.nickname)
            .forEach { it.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_DONE) { go(); true } else false } }

        showServer()
        setStep(0)
    }

    private fun showServer() {
        viewBinding.server.text = "Сервер: ${Session.portal.removePrefix("https://").removePrefix("http://")}" +
            if (Session.insecure) " (без проверки сертификата)" else ""
    }

    private fun setStep(s: Int) {
        step = s
        viewBinding.error.visibility = View.GONE
        // Email is editable only at step 0, so the address sent with the code matches the one the
        // code was requested for.
        viewBinding.email.isEnabled = s == 0
        viewBinding.code.visibility = if (s >= 1) View.VISIBLE else View.GONE
        viewBinding.nickname.visibility = if (s == 2) View.VISIBLE else View.GONE
        viewBinding.back.visibility = if (s >= 1) View.VISIBLE else View.GONE
        viewBinding.go.text = when (s) { 0 -> "Получить код"; 1 -> "Войти"; else -> "Готово" }
        viewBinding.hint.text = when (s) {
            0 -> "Войдите по адресу почты — пришлём код"
            1 -> "Код отправлен на ${viewBinding.email.text.toString().trim()}"
            else -> "Вы здесь впервые. Как вас называть?"
        }
        (when (s) { 0 -> viewBinding.email; 1 -> viewBinding.code; else -> viewBinding.nickname }).apply {
            // The semicolon makes requestFocus run on every step, while setText clears only the
            // code field when entering step 1.
            if (s == 1) setText(""); requestFocus()
        }
    }

    private fun busy(on: Boolean) {
        // Disabling the button keeps a second tap from starting another request while one is in
        // flight.
        viewBinding.go.isEnabled = !on
        viewBinding.progress.visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun fail(msg: String) { viewBinding.error.text = msg; viewBinding.error.visibility = View.VISIBLE }

    private fun go() {
        val email = viewBinding.email.text.toString().trim()
        // Only an '@' is required; for example ' a@b ' is trimmed to 'a@b' and accepted.
        if (!email.contains('@')) { fail("Введите адрес почты"); return }
        val req = JSONObject().put("email", email)
        if (step >= 1) {
            val code = viewBinding.code.text.toString().trim()
            if (code.length < 4) { fail("Введите код из письма"); return }
            req.put("code", code).put("device_kind", "android")
                .put("device_label", (Build.MANUFACTURER + " " + Build.MODEL).trim())
        }
        // At step 2 the request carries email, code, device fields and nickname together, so the
        // whole confirm call is repeated.
        if (step == 2) {
            val fio = viewBinding.nickname.text.toString().trim()
            if (fio.isEmpty()) { fail("Введите имя"); return }
            req.put("nickname", fio)
        }
        busy(true)
        // The answer is read by the step it was asked at, even if Back was pressed meanwhile.
        val asked = step
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                // runCatching turns any exception from Net.post into a failure result, which ends
                // up in fail instead of escaping the coroutine.
                runCatching { Net.post(if (asked == 0) "/auth/code" else "/auth/code/confirm", req) }
            }
            busy(false)
            // A failure without a message falls back to a generic no-connection text.
            r.onFailure { fail(it.message ?: "Нет связи с сервером") }.onSuccess { res ->
                if (asked == 0) { setStep(1); return@onSuccess }
                if (res.optString("next") == "nickname") {
                    val code = viewBinding.code.text.toString()
                    setStep(2); viewBinding.code.setText(code)
                    // optString gives an empty default when there is no suggestion; the cursor is
                    // then placed after the suggested name.
                    viewBinding.nickname.setText(res.optString("suggested"))
                    viewBinding.nickname.setSelection(viewBinding.nickname.text.length)
                    return@onSuccess
                }
                if (res.has("xmpp")) {
                    // The whole response is saved before the background service and Hub are
                    // started.
                    Session.save(res)
                    ConnectionService.startIfEnabled(this@LoginActivity)
                    Hub.start()
                    openMain()
                } else fail("Неожиданный ответ сервера")
            }
        }
    }

    private fun askServer() {
        val ctx = this
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0)
        }
        val url = EditText(ctx).apply { setText(Session.portal); hint = "https://portal.example" }
        val insecure = CheckBox(ctx).apply {
            text = "Не проверять сертификат"; isChecked = Session.insecure
        }
        box.addView(url); box.addView(insecure)
        AlertDialog.Builder(ctx)
            .setTitle("Сервер")
            .setView(box)
            .setPositiveButton("Сохранить") { _, _ ->
                var u = url.text.toString().trim().trimEnd('/')
                if (u.isEmpty()) u = BuildConfig.PORTAL_URL
                if (!u.startsWith("http")) u = "https://$u"
                Session.portal = u; Session.insecure = insecure.isChecked; showServer()
            }
            .setNeutralButton("По умолчанию") { _, _ ->
                Session.portal = BuildConfig.PORTAL_URL; Session.insecure = false; showServer()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun openMain() {
        // CLEAR_TOP brings back an existing main screen in the task instead of stacking a new one
        // above it.
        startActivity(Intent(this, MainActivity::class.java)
            .setData(intent?.data)   // данные входящего интента передаём главному экрану
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish()
    }
}
