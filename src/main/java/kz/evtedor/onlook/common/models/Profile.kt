/*
 * User profile with contact details, photo, sharing and mode flags, and a list of rights.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

/**
 * Serializable, so instances can go through Java object serialization.
 */
data class Profile(
    val name: String,
    val phone: String,
    val status: String,
    val createdAt: String,
    val photo: String,
    val showBattery: Boolean,
    val kidMode: Boolean,
    val geoShare: Boolean,
    val id: String,
    val abstractRights: ArrayList<String>
) : Serializable
