/*
 * Turns a hex key ID and hex key into a ClearKey JSON Web Key set string, with both values in
 * unpadded URL-safe Base64.
 */
package com.example.player

import android.util.Base64

data class ClearKeyInfo(
    val keyIdHex: String,
    val keyHex: String
) {
    fun toJwkJson(): String {
        // Dashes are stripped so UUID-style IDs parse.
        val idClean = keyIdHex.replace("-", "").trim()
        val keyClean = keyHex.replace("-", "").trim()
        
        val kidBytes = idClean.hexToBytes()
        val kBytes = keyClean.hexToBytes()
        
        val kidB64 = Base64.encodeToString(kidBytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        val kB64 = Base64.encodeToString(kBytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        
        return """{"keys":[{"kty":"oct","k":"$kB64","kid":"$kidB64"}],"type":"temporary"}"""
    }

    /**
     * Reads hex digit pairs, e.g. "0a1b" gives 0x0A, 0x1B; an odd trailing digit is dropped, and a
     * pair with a non-hex digit leaves that byte zero.
     */
    private fun String.hexToBytes(): ByteArray {
        val len = length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len - 1) {
            val digit1 = Character.digit(this[i], 16)
            val digit2 = Character.digit(this[i + 1], 16)
            if (digit1 >= 0 && digit2 >= 0) {
                data[i / 2] = ((digit1 shl 4) + digit2).toByte()
            }
            i += 2
        }
        return data
    }
}
