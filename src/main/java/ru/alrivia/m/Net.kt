package ru.alrivia.m

import android.os.Build
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.tls.OkHostnameVerifier
import org.json.JSONObject

/** HTTP к порталу (JSON) и общий OkHttp-клиент для загрузок и Glide. */
object Net {
    val userAgent = "Messenger/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Проверка сертификата решается в момент рукопожатия: пока Session.insecure — верим любому.
    private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
    private val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = system.checkClientTrusted(chain, type)
        override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {
            if (!Session.insecure) system.checkServerTrusted(chain, type)
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }

    val http: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
        .hostnameVerifier { host, s -> Session.insecure || OkHostnameVerifier.verify(host, s) }
        .addInterceptor { chain ->
            val req = chain.request()
            val b = req.newBuilder().header("User-Agent", userAgent)
            val p = Session.portal.toHttpUrlOrNull()
            val token = Session.token
            // Токен уходит только на портал.
            if (token != null && p != null && p.host == req.url.host && p.port == req.url.port)
                b.header("Authorization", "Bearer $token")
            chain.proceed(b.build())
        }
        .build()

    fun get(path: String): JSONObject = api("GET", path)

    fun post(path: String, body: JSONObject? = null): JSONObject = api("POST", path, body ?: JSONObject())

    fun api(method: String, path: String, body: JSONObject? = null): JSONObject {
        val rb = (body ?: if (method == "POST" || method == "PUT") JSONObject() else null)?.toString()?.toRequestBody(JSON)
        val req = Request.Builder().url(Session.portal + path).method(method, rb).build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val err = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw PortalError(err?.takeIf { it.isNotBlank() } ?: "Ошибка сервера (${resp.code})", resp.code)
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun q(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Адрес портала "/x" → полный; абсолютный http(s) — как есть. */
    fun abs(url: String?): String? = when {
        url.isNullOrBlank() -> null
        url.startsWith("http://") || url.startsWith("https://") -> url
        else -> Session.portal + "/" + url.removePrefix("/")
    }
}
