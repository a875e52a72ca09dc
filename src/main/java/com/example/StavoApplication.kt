/*
 * Application class that publishes itself through a static instance once created and records
 * startup with the device tracker. By implementing ImageLoaderFactory it lets Coil build its
 * app-wide image loader here. That loader uses a hardened OkHttp client with its own concurrency
 * limits, adds a Base64 fetcher for Uri data, and sets memory and disk caches.
 */
package com.example

import android.app.Application
import android.net.Uri
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.data.Base64ImageFetcher
import com.example.data.DeviceTracker
import com.example.security.NetworkSecurityGuard
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

class StavoApplication : Application(), ImageLoaderFactory {
    companion object {
        /**
         * Stays null until onCreate runs; only this class can set it.
         */
        var instance: StavoApplication? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // Record app startup with the device tracker
        DeviceTracker.trackStartup(this)
    }

    override fun newImageLoader(): ImageLoader {
        // Build the OkHttp client for the Coil image loader
        val imageDispatcher = Dispatcher().apply {
            // Caps concurrent image requests at 40 overall and 12 per host, above OkHttp's
            // defaults of 64 and 5.
            maxRequests = 40
            maxRequestsPerHost = 12
        }

        val baseImageClient = OkHttpClient.Builder()
            .dispatcher(imageDispatcher)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            
        // Hardening is applied to the builder before build(), so its settings end up in the client
        // Coil uses.
        val hardenedImageClient = NetworkSecurityGuard.applyHardening(baseImageClient, this, isVideo = false)
            .build()

        // Construct Coil Image Loader
        return ImageLoader.Builder(this)
            .okHttpClient(hardenedImageClient)
            .components {
                // Registered for Uri data, so this fetcher gets a chance at Uri image requests.
                add(Base64ImageFetcher.Factory(), Uri::class.java)
            }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // Use 25% of the app's available memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(this.cacheDir.resolve("stavo_image_cache"))
                    .maxSizeBytes(64 * 1024 * 1024) // 64 MB cache limit
                    .build()
            }
            .allowRgb565(true) // Allow 16-bit color bitmaps to save memory
            .crossfade(150)
            .build()
    }
}
