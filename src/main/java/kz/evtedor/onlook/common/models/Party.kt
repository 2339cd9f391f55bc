/*
 * Serializable party record holding members, rights and invite data; only title and color can
 * change after construction, and color has a default.
 */
package kz.evtedor.onlook.common.models

import java.io.Serializable

data class Party(
        val id: String,
        val subscription: Boolean,
        var title: String,
        val code: String,
        var color: String = "#E65D72",
        val status: String,
        val qrCode: String,
        val inviteUrl: String,
        val members: ArrayList<Member>,
        val concreteRights: ArrayList<String>
) : Serializable {
    /**
     * True only when status equals Admin exactly, matched case-sensitively.
     */
    fun isAdmin(): Boolean {
        return status == "Admin"
    }
}
