/*
 * Names numeric API error codes so callers need not compare raw numbers.
 */
package kz.evtedor.onlook.utils

object ApiErrorCodes {
    const val MEMBER_HAS_ALREADY_JOINED = 10003
}
