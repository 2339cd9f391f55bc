/*
 * Pairs a required string-resource title with optional id, value and an icon defaulting to
 * transparent.
 */
package kz.evtedor.onlook.common.models

import androidx.annotation.StringRes
import kz.evtedor.onlook.R

data class TitleValue(
    val id: String = "",
    @StringRes val title: Int,
    val value: String = "",
    val icon: Int = R.color.transparent
)
