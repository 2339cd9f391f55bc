/*
 * Generic envelope that pairs a status code and message with a typed payload.
 */
package kz.evtedor.onlook.common.models

data class ResponseWrapper<T>(
    val code: Int,
    val message: String,
    val data: T
)
