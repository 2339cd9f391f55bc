/*
 * Request parameters for fetching trails, with a starting point as a string and a count limit.
 */
package kz.evtedor.onlook.common.models

data class GetTrails(val from: String, val limit: Int)
