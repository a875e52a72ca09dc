/*
 * Carries the raw bytes decoded from Base64 together with their normalised MIME type.
 */
package com.example.data

data class DecodedBase64Image(
    val bytes: ByteArray,
    val mimeType: String
)
