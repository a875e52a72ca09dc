/*
 * Adds device and app identification headers to each request passing through this OkHttp
 * interceptor. The UID comes from StavoPreferences when one exists, otherwise from DeviceTracker.
 * Requests to the primary API host also get a request time in seconds and a signature built from
 * the UID, that time and the encoded path. Accept and User-Agent are filled in only when the
 * caller left them unset, while header() replaces any existing value of the other names.
 */
package com.example.data

import android.content.Context
import com.example.security.NetworkSecurityGuard
import okhttp3.Interceptor
import okhttp3.Response

class AppHeaderInterceptor(
    private val context: Context?,
    private val preferences: StavoPreferences? = context?.let { StavoPreferences(it) }
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        val appUid = preferences?.getOrCreateDeviceUid() ?: DeviceTracker.getPersistentUid(context)
        val appVersion = DeviceTracker.getAppVersion(context)
        val appDevice = DeviceTracker.getFormattedDeviceInfo()
        val deviceBrand = DeviceTracker.getDeviceBrand()
        val deviceModel = DeviceTracker.getDeviceModel()
        val deviceOsVersion = DeviceTracker.getDeviceOsVersion()

        builder.header("X-App-UID", appUid)
        builder.header("X-App-Version", appVersion)
        builder.header("X-Device-Info", appDevice)
        // Both X-Device-Info and X-App-Device carry the same formatted device string.
        builder.header("X-App-Device", appDevice)
        builder.header("X-Device-Brand", deviceBrand)
        builder.header("X-Device-Model", deviceModel)
        builder.header("X-Device-OS", "Android $deviceOsVersion")
        if (NetworkSecurityGuard.isPrimaryApiHost(original.url.host)) {
            // Converts milliseconds to whole seconds, so 1_700_000_123_456 ms becomes 1700000123,
            // and the same value is signed and sent.
            val requestTime = System.currentTimeMillis() / 1000L
            val signature = NetworkSecurityGuard.computeRequestSignature(
                uid = appUid,
                requestTime = requestTime,
                path = original.url.encodedPath
            )
            builder.header("X-Request-Time", requestTime.toString())
            // A blank signature leaves X-App-Signature out, but X-Request-Time is still sent.
            if (signature.isNotBlank()) {
                builder.header("X-App-Signature", signature)
            }
        }

        if (original.header("Accept") == null) {
            builder.header("Accept", "application/json")
        }

        if (original.header("User-Agent") == null) {
            builder.header("User-Agent", DeviceTracker.getUserAgent())
        }

        return chain.proceed(builder.build())
    }
}
