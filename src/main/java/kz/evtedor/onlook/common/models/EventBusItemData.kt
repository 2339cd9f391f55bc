/*
 * Open class with no members, declared so other classes can extend it.
 */
package kz.evtedor.onlook.common.models

open class EventBusItemData
