/*
 * Timeouts for network connections and reads, each 60000 ms, that is 60 seconds.
 */
package kz.evtedor.onlook.network

object NetworkConstants {
  const val CONNECTION_TIMEOUT_IN_MS = 60000L
  const val READ_TIMEOUT_IN_MS = 60000L
}
