/*
 * Account fields that are all nullable and default to null, so an instance can carry any subset of
 * them.
 */
package kz.evtedor.onlook.common.models

data class PatchAccount(
        var name: String? = null,
        var photo: String? = null,
        var phone: String? = null,
        var geoShare: Boolean? = null,
        var kidMode: Boolean? = null,
        var showBattery: Boolean? = null
)
