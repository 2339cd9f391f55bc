/*
 * Wraps one Configuration, adding a single level of nesting around it.
 */
package kz.evtedor.onlook.common.models

data class ClientConfiguration(
    val configuration: Configuration
)
