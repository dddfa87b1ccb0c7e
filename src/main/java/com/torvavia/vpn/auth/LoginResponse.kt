/*
 * Serializable login reply; every field has a default, so omitted keys still decode.
 */
package com.torvavia.vpn.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val mfa_required: Boolean = false,
    val ticket: String? = null,
    val error: String? = null,
)
