/*
 * Mutable holder for profile text fields, three feature flags and a rights list; every property
 * has a default, so Account() builds an empty instance.
 */
package kz.evtedor.onlook.common.models

data class Account(
    var name:String? = null,
    var photo:String? = null,
    var phone:String? = null,
    var geoShare:Boolean = false,
    var kidMode:Boolean=false,
    var showBattery:Boolean=false,
    var abstractRights:List<String> = emptyList(),
)
