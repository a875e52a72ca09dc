package com.example.security

import android.content.Context
import com.example.BuildConfig
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object NetworkSecurityGuard {
    private val urlPattern = Regex("""[a-zA-Z][a-zA-Z0-9+.-]*://\S*""")
    // Host names (a.b.c), IPv4 addresses and localhost, each with an optional port and quotes.
    private val hostPattern = Regex("""["']?\b(?:localhost|[a-zA-Z0-9-]+(?:\.[a-zA-Z0-9-]+)+)(?::\d+)?\b["']?""")

    /**
     * Callers set timeouts, redirects and interceptors themselves; the builder is returned as is.
     */
    fun applyHardening(
        builder: OkHttpClient.Builder,
        context: Context? = null,
        isVideo: Boolean = false
    ): OkHttpClient.Builder = builder

    /**
     * HMAC-SHA256 of "uid:requestTime:path" with the signing key, as lowercase hex.
     * A blank key gives a blank string, and the request then goes out unsigned.
     */
    fun computeRequestSignature(uid: String, requestTime: Long, path: String): String {
        val key = BuildConfig.SIGNING_KEY
        if (key.isBlank()) return ""
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal("$uid:$requestTime:$path".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun isPrimaryApiHost(host: String): Boolean =
        host.equals(SecurityVault.getPrimaryHost().toHttpUrlOrNull()?.host, ignoreCase = true)

    /**
     * The on-screen text for a failed request: no URL, host or media API account survives;
     * [fallback] when nothing readable is left.
     */
    fun sanitizeErrorMessage(error: Throwable, fallback: String): String {
        var message = error.message ?: return fallback
        message = urlPattern.replace(message, "")
        for (secret in listOf(SecurityVault.xtreamPassword, SecurityVault.xtreamUsername)) {
            if (secret.isNotBlank()) message = message.replace(secret, "")
        }
        message = hostPattern.replace(message, "")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '/', '"', '\'', ':', ',', '.')
        return if (message.any { it.isLetter() }) message else fallback
    }
}
