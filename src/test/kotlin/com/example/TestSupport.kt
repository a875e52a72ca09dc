package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.StavoViewModel
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device's network is the host's part: gives the active network the internet capability. */
fun goOnline(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Runs the main looper in steps until [done] holds, letting background threads answer meanwhile. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun ComposeTestRule.has(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

fun viewModelOf(activity: MainActivity): StavoViewModel =
    ViewModelProvider(activity)[StavoViewModel::class.java]

fun saveScreenshot(activity: MainActivity, name: String): File {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    // Coil's crossfade starts timing at the first draw: draw, let it run, then draw again.
    root.draw(Canvas(bitmap))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    root.draw(Canvas(bitmap))
    val png = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return png
}

/**
 * The app's servers for a test, on the address and port that the settings name. Routes map a
 * request path to a response; every request is kept.
 */
class AppServers(private val routes: MutableMap<String, () -> MockResponse> = mutableMapOf()) {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun route(path: String, response: () -> MockResponse) = apply { routes[path] = response }
    fun json(path: String, body: String) = route(path) { MockResponse().setBody(body) }

    fun start() = apply {
        // Each test has a new Application, but the view model factory keeps the first one in a
        // static field: clear it so the app launched next gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl?.encodedPath ?: ""
                val action = request.requestUrl?.queryParameter("action")
                return (routes["$path?action=$action"] ?: routes[path])?.invoke()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        val base = URI(BuildConfig.API_BASE_URL)
        server.start(InetAddress.getByName(base.host), base.port)
    }

    fun requestsTo(path: String) = requests.filter { it.requestUrl?.encodedPath == path }
    fun shutdown() = server.shutdown()
}
