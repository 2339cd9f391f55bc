/*
 * Two flags: whether an update is required and whether one exists.
 */
package kz.evtedor.onlook.common.models

data class VersionStatus(val isNeedUpdate: Boolean, val isUpdateExists: Boolean)
