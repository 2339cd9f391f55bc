/*
 * Status values carried by Resource for success, error and loading.
 */
package kz.evtedor.onlook.network

enum class Status {
  SUCCESS,
  ERROR,
  LOADING
}
