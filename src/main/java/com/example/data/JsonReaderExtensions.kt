/*
 * Helpers that read one JSON value as a string, int or double, returning the caller's default
 * instead of throwing on null, mismatched or unparsable values. Each branch reads or skips the
 * current value, so the reader stays on track.
 */
package com.example.data

import android.util.JsonReader
import android.util.JsonToken

internal fun JsonReader.nextStringSafe(defaultValue: String): String = when (peek()) {
    JsonToken.STRING, JsonToken.NUMBER -> nextString()
    // Booleans become "true" or "false" instead of falling back to the default.
    JsonToken.BOOLEAN -> nextBoolean().toString()
    JsonToken.NULL -> {
        nextNull()
        defaultValue
    }
    else -> {
        // Arrays and objects are skipped whole, so the next name or element is read correctly.
        skipValue()
        defaultValue
    }
}

internal fun JsonReader.nextIntSafe(defaultValue: Int): Int = when (peek()) {
    // A non-integral number such as 3.7 makes nextInt throw. The fallback reads it as a double and
    // truncates it to 3.
    JsonToken.NUMBER -> runCatching { nextInt() }.getOrElse {
        runCatching { nextDouble().toInt() }.getOrDefault(defaultValue)
    }
    JsonToken.STRING -> nextString().trim().toIntOrNull() ?: defaultValue
    JsonToken.NULL -> {
        nextNull()
        defaultValue
    }
    else -> {
        skipValue()
        defaultValue
    }
}

internal fun JsonReader.nextDoubleSafe(defaultValue: Double): Double = when (peek()) {
    JsonToken.NUMBER -> runCatching { nextDouble() }.getOrDefault(defaultValue)
    JsonToken.STRING -> nextString().trim().toDoubleOrNull() ?: defaultValue
    JsonToken.NULL -> {
        nextNull()
        defaultValue
    }
    else -> {
        skipValue()
        defaultValue
    }
}
