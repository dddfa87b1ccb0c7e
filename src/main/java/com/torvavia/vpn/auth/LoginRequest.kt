/*
 * Holds an email and password in a kotlinx-serializable data class for encoding.
 */
package com.torvavia.vpn.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
