package ru.alrivia.m

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Точка входа: главный экран или вход; ссылку из интента передаём дальше. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (Session.loggedIn) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next).setData(intent?.data))
        finish()
    }
}
