/*
 * Lets Coil load images whose Uri string holds Base64 data instead of a location. The Factory
 * claims a Uri only when Base64ImageUtils recognises it, and otherwise returns null so Coil tries
 * other fetchers. fetch then decodes the payload into an in-memory buffer with the detected MIME
 * type.
 */
package com.example.data

import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okio.Buffer

class Base64ImageFetcher(
    private val rawSource: String,
    private val options: Options
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        val decoded = Base64ImageUtils.decode(rawSource)
            ?: throw IllegalArgumentException("Failed to decode Base64 image")
        val source = Buffer().write(decoded.bytes)
        return SourceResult(
            source = ImageSource(source, options.context),
            mimeType = decoded.mimeType,
            dataSource = DataSource.MEMORY
        )
    }

    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val raw = data.toString()
            if (!Base64ImageUtils.isBase64ImageSource(raw)) return null
            return Base64ImageFetcher(rawSource = raw, options = options)
        }
    }
}
