/*
 * Drives LoginActivity through Robolectric. One test covers code sign-in with its local validation
 * errors, a portal error and the nickname step, ending in MainActivity and an online Hub. The
 * other covers the server dialog, which sets Session.portal, the certificate flag and the server
 * label. views flattens a view tree so the dialog's fields can be found by type.
 */
package ru.alrivia.m

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.alrivia.m.xmpp.XmppClient

class LoginTest : AppTest() {
    /**
     * Depth first: each view comes before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun signInByCode() {
        val a = open(LoginActivity::class.java)
        val (email, code, nick) = listOf(R.id.email, R.id.code, R.id.nickname).map { a.requireViewById<EditText>(it) }
        val go = a.requireViewById<View>(R.id.go)
        val error = a.requireViewById<TextView>(R.id.error)
        // Enters s, presses go, and expects err to be visible in the error view.
        fun refused(v: EditText, s: String, err: String) { v.setText(s); go.performClick(); assertEquals(err, error.text.toString()); assertTrue(error.isShown) }
        refused(email, "vera.test.ru", "Введите адрес почты")
        val mail = Portal.email()
        email.setText(mail); go.performClick()
        waitFor("поле кода") { code.visibility == View.VISIBLE }
        refused(code, "123", "Введите код из письма")
        // This code is well-formed, so it passes the local check and the refusal must come from
        // the portal.
        code.setText("0000"); go.performClick()
        waitFor("ошибка портала") { error.text == "Неверный код" }
        code.setText(Portal.code(mail)); go.performClick()
        waitFor("шаг имени") { nick.visibility == View.VISIBLE }
        // The nickname field is prefilled with the part of the address before '@'.
        assertEquals(mail.substringBefore('@'), nick.text.toString())
        refused(nick, " ", "Введите имя")
        nick.setText("Вера"); go.performClick()
        waitFor("главный экран") { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals("Вера", Session.nickname)
        waitFor("online") { Hub.status == XmppClient.Status.ONLINE }
    }

    @Test fun serverDialog() {
        val a = open(LoginActivity::class.java)
        val server = a.requireViewById<TextView>(R.id.server)
        // A null url leaves the address field as it is. The checkbox is always set to insecure.
        fun answer(url: String?, insecure: Boolean, button: Int = AlertDialog.BUTTON_POSITIVE) {
            server.performClick(); idle()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            val all = views(d.window!!.decorView)
            url?.let { all.filterIsInstance<EditText>().single().setText(it) }
            all.filterIsInstance<CheckBox>().single().isChecked = insecure
            d.getButton(button).performClick(); idle()
        }
        answer("portal.test:8443", true)
        assertEquals("https://portal.test:8443", Session.portal); assertTrue(Session.insecure)
        assertEquals("Сервер: portal.test:8443 (без проверки сертификата)", server.text)
        // The http scheme is kept, but the trailing slash is dropped.
        answer("http://127.0.0.1:9/", false)
        assertEquals("http://127.0.0.1:9", Session.portal); assertFalse(Session.insecure)
        assertEquals("Сервер: 127.0.0.1:9", server.text)
        // An empty address restores BuildConfig.PORTAL_URL.
        answer("", false)
        assertEquals(BuildConfig.PORTAL_URL, Session.portal)
        // The neutral button restores the default whatever was typed, and it also clears the
        // certificate flag.
        answer("x.test", true, AlertDialog.BUTTON_NEUTRAL)
        assertEquals(BuildConfig.PORTAL_URL, Session.portal); assertFalse(Session.insecure)
        assertEquals("Сервер: m.portal.example", server.text)
    }
}
