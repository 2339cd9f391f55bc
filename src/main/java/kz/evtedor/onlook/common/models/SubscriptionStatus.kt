/*
 * Subscription state as a data class, so two instances are equal when isActive matches.
 */
package kz.evtedor.onlook.common.models

data class SubscriptionStatus(val isActive: Boolean)
