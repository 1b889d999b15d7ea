package ru.alrivia.m

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import ru.alrivia.m.databinding.ActivityMediaViewerBinding

/** Просмотр фото или видео из чата (extras: url, kind = image|video, name). */
class MediaViewerActivity : AppCompatActivity() {

    private lateinit var b: ActivityMediaViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMediaViewerBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = intent.getStringExtra("name").orEmpty()
        b.close.setOnClickListener { finish() }
        val url = intent.getStringExtra("url") ?: return finish()
        if (intent.getStringExtra("kind") == "video") {
            b.image.visibility = View.GONE
            b.video.setVideoURI(Uri.parse(url))
            b.video.start()
        } else {
            b.video.visibility = View.GONE
            Glide.with(this).load(url).into(b.image)
        }
    }
}
