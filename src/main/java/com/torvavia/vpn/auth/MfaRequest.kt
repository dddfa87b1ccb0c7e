package com.torvavia.vpn.auth

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/login/mfa: the ticket with either a one-time code or a recovery code.
 */
@Serializable
data class MfaRequest(val ticket: String, val code: String?, val recovery_code: String?)
