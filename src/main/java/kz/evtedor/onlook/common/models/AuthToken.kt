/*
 * Wraps one token string in an immutable value with data-class equality.
 */
package kz.evtedor.onlook.common.models

data class AuthToken(
    val token:String
)
