/*
 * Wraps one message string as an EventBusItemData subtype with value equality.
 */
package kz.evtedor.onlook.common.models

data class MapAfterUserInterection(val msg: String): EventBusItemData()
