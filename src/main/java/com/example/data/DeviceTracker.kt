/*
 * Gathers device and app details and reports an app-startup event to two endpoints. trackStartup
 * reads the persistent UID, the version and the Build fields on the caller's thread. It then, on
 * an IO coroutine, posts the same JSON body to both endpoints, with a per-endpoint signature, on
 * each of up to three attempts. Two shared atomic flags coordinate calls: one stops repeat reports
 * after any success unless forced, and the other lets only one report run at a time and is cleared
 * when the coroutine ends. The UID is cached in private preferences, so later calls return the
 * same value.
 */
package com.example.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.BuildConfig
import com.example.StavoApplication
import com.example.security.NetworkSecurityGuard
import com.example.security.SecurityVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object DeviceTracker {
    private const val TAG = "DeviceTracker"
    private const val DEVICE_PREFS_NAME = "stavo_device_prefs"
    private const val KEY_DEVICE_UID = "device_uid"

    // Endpoints are provided by SecurityVault
    internal val TRACK_ENDPOINT: String
        get() = SecurityVault.getTrackEndpoint()
    
    internal val ADMIN_TRACK_ENDPOINT: String
        get() = SecurityVault.getAdminTrackEndpoint()

    /**
     * Built on first use. Redirects are followed, and the 15-second connect and read limits bound
     * each request before the catch below moves on to the next endpoint.
     */
    internal val trackingClient by lazy {
        NetworkSecurityGuard.applyHardening(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true),
            StavoApplication.instance
        ).build()
    }

    /**
     * Within this object it is only ever set to true, so after one successful report every later
     * non-forced call returns at once.
     */
    internal val isTrackedSuccessfully = AtomicBoolean(false)
    internal val isTrackingInProgress = AtomicBoolean(false)

    /** Brand name with its first letter in title case (e.g., "Samsung", "Vivo") */
    fun getDeviceBrand(): String {
        val brand = Build.BRAND ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        // BRAND is used unless it is blank, and then MANUFACTURER. Only the first character is
        // title-cased, so "samsung" gives "Samsung" and the rest keeps its case.
        val rawBrand = if (brand.isNotBlank()) brand else manufacturer
        return if (rawBrand.isNotEmpty()) {
            rawBrand.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        } else {
            ""
        }
    }

    /** Device model, or "Android Device" when unknown */
    fun getDeviceModel(): String {
        return (Build.MODEL ?: "").ifBlank { "Android Device" }
    }

    /** OS release version, or the SDK level when unknown */
    fun getDeviceOsVersion(): String {
        return (Build.VERSION.RELEASE ?: "").ifBlank { Build.VERSION.SDK_INT.toString() }
    }

    /** Brand and model combined, without repeating the brand */
    fun getFormattedDeviceInfo(): String {
        val brand = getDeviceBrand()
        val model = getDeviceModel()
        // An empty brand matches any model, so only the model is returned. Otherwise brand
        // "Google" with model "Pixel 7" gives "Google Pixel 7", while model "Xiaomi 13" under
        // brand "Xiaomi" stays "Xiaomi 13".
        return if (model.startsWith(brand, ignoreCase = true)) {
            model
        } else {
            "$brand $model".trim()
        }
    }

    /**
     * Retrieves or generates a persistent UID for the device.
     */
    fun getPersistentUid(context: Context? = null): String {
        val appContext = context?.applicationContext ?: StavoApplication.instance
        // Without any context the UUID is not stored, so each such call returns a different value.
        if (appContext == null) return UUID.randomUUID().toString()

        val prefs = appContext.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE)
        val existingUid = prefs.getString(KEY_DEVICE_UID, null)
        // A stored value wins, which keeps the UID stable across launches once it has been
        // written.
        if (!existingUid.isNullOrBlank()) return existingUid

        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        // Known shared Android ID of some devices is not unique, so fall back to a random UUID
        val newUid = if (
            androidId.isNullOrBlank() ||
            androidId == "9774d56d682e549c"
        ) {
            UUID.randomUUID().toString()
        } else {
            androidId
        }

        // apply() writes in the background, but the value returned here is already the final UID.
        prefs.edit().putString(KEY_DEVICE_UID, newUid).apply()
        return newUid
    }

    /**
     * Gets the App version name
     */
    fun getAppVersion(context: Context? = null): String {
        val buildVersion = "2.3"
        if (buildVersion.isNotBlank()) return buildVersion

        val appContext = context?.applicationContext ?: StavoApplication.instance
        val packageVersion = runCatching {
            appContext?.let { ctx ->
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }
        }.getOrNull()

        return packageVersion?.takeIf { it.isNotBlank() } ?: "2.3"
    }

    /**
     * Builds a detailed User-Agent for the app.
     */
    fun getUserAgent(): String {
        val os = getDeviceOsVersion()
        val brand = getDeviceBrand()
        val model = getDeviceModel()
        val appVer = "2.3"
        // Reports the app as Stavo/2.3 inside a Chrome-style mobile string built from the same
        // Build fields that the tracking payload uses.
        return "Stavo/$appVer (Linux; Android $os; $brand $model Build/${Build.ID}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36"
    }

    fun trackStartup(context: Context, force: Boolean = false) {
        // Checked before the in-progress flag is claimed, so a skipped call leaves that flag
        // untouched. Force only bypasses this check, not the one below.
        if (!force && isTrackedSuccessfully.get()) return
        // getAndSet claims the flag atomically, so a second call while a report is running returns
        // without launching another coroutine.
        if (isTrackingInProgress.getAndSet(true)) return

        val appContext = context.applicationContext
        // All values are read here on the calling thread and captured by the coroutine, so every
        // attempt sends identical data.
        val uid = getPersistentUid(appContext)
        val appVersion = getAppVersion(appContext)
        val brand = getDeviceBrand()
        val model = getDeviceModel()
        val osVersion = getDeviceOsVersion()
        val deviceInfo = getFormattedDeviceInfo()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val endpoints = listOf(TRACK_ENDPOINT, ADMIN_TRACK_ENDPOINT)
                val maxRetries = 3
                var attempt = 0
                var trackingSucceeded = false

                // Each attempt tries both endpoints in order, even after the first succeeds. The
                // attempt counts as a success if either endpoint returned a 2xx status.
                while (attempt < maxRetries) {
                    attempt++
                    val data = JSONObject().apply {
                        put("uid", uid)
                        put("version", appVersion)
                        put("device_info", JSONObject().apply {
                            put("brand", brand)
                            put("model", model)
                            put("os", "Android")
                            put("os_version", osVersion)
                        })
                        put("device", deviceInfo)
                        put("brand", brand)
                        put("model", model)
                        put("os", "Android")
                        put("os_version", osVersion)
                    }

                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val requestBody = data.toString().toRequestBody(mediaType)

                    for (endpoint in endpoints) {
                        try {
                            // Get timestamp and signature for this request
                            val timestamp = System.currentTimeMillis() / 1000L
                            // The signed path is the endpoint text after the primary host. If that
                            // host is not in the endpoint, substringAfter returns the whole URL.
                            val path = endpoint.substringAfter(SecurityVault.getPrimaryHost())
                            val signature = NetworkSecurityGuard.computeRequestSignature(uid, timestamp, path)

                            val requestBuilder = Request.Builder()
                                .url(endpoint)
                                .header("Content-Type", "application/json")
                                .header("X-App-UID", uid)
                                .header("X-App-Version", appVersion)
                                .header("X-Device-Info", deviceInfo)
                                .header("X-App-Device", deviceInfo)
                                .header("X-Device-Brand", brand)
                                .header("X-Device-Model", model)
                                .header("X-Device-OS", "Android $osVersion")
                                .header("X-Request-Time", timestamp.toString())

                            // A blank signature leaves the header out rather than sending it
                            // empty.
                            if (signature.isNotBlank()) {
                                requestBuilder.header("X-App-Signature", signature)
                            }

                            val request = requestBuilder
                                .header("User-Agent", getUserAgent())
                                .post(requestBody)
                                .build()

                            // use closes the response on both branches. A non-2xx code only logs,
                            // and only in debug builds.
                            trackingClient.newCall(request).execute().use { response ->
                                if (response.isSuccessful) {
                                    trackingSucceeded = true
                                    if (BuildConfig.DEBUG) {
                                        Log.d(TAG, "Startup track succeeded (status ${response.code})")
                                    }
                                } else if (BuildConfig.DEBUG) {
                                    Log.w(TAG, "Startup track returned ${response.code}")
                                }
                            }
                        } catch (e: Throwable) {
                            // Any failure, including a timeout, is contained per endpoint, so the
                            // other endpoint is still tried in the same attempt.
                            if (BuildConfig.DEBUG) {
                                Log.w(TAG, "Startup track attempt $attempt failed")
                            }
                        }
                    }

                    if (trackingSucceeded) {
                        isTrackedSuccessfully.set(true)
                        break
                    }

                    // The wait grows linearly: 1.5, 3 and 4.5 seconds after attempts 1, 2 and 3.
                    delay(1500L * attempt)
                }
            } finally {
                // Runs even if the coroutine is cancelled or throws, so a later call can start a
                // new report.
                isTrackingInProgress.set(false)
            }
        }
    }
}
