/*
 * Bus event that makes MainActivity reset navigation to authorization.
 */
package kz.evtedor.onlook.common

import kz.evtedor.onlook.common.models.EventBusItemData

data class AccountNotFound(val msg: String) : EventBusItemData()
