/*
 * The result of a repository call: either the loaded data or an error message.
 */
package com.example.data

sealed class XtreamResult<out T> {
    data class Success<T>(val data: T) : XtreamResult<T>()
    data class Error(val message: String) : XtreamResult<Nothing>()
}
