/*
 * Serializable update record; each field has a default, so missing JSON keys decode to zero, empty
 * or false.
 */
package com.torvavia.vpn.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String = "",
    val mandatory: Boolean = false,
    val url: String = "",
)
